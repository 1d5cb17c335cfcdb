/*
 * Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform, whose runtime exists only
 * on Android. Only the members that the app calls.
 */
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

/** Starts Python for an Android app. */
public class AndroidPlatform implements Python.Platform {

    private final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }
}
