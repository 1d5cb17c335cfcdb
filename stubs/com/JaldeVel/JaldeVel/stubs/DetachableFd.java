/*
 * Stand-in for what Robolectric lacks of ParcelFileDescriptor.detachFd: Android hands the raw
 * descriptor to the caller, who then owns it; on the JVM, Robolectric's descriptor would fail
 * here, so this takes its number and stops the JVM from closing it when the object is collected.
 * Registered for the tests and the start through robolectric.properties.
 */
package com.JaldeVel.JaldeVel.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/** ParcelFileDescriptor as Robolectric has it, with detachFd. */
@Implements(ParcelFileDescriptor.class)
public class DetachableFd extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() throws Exception {
        FileDescriptor held = getFileDescriptor();
        Method keep = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        keep.setAccessible(true);
        keep.invoke(held);
        Field raw = FileDescriptor.class.getDeclaredField("fd");
        raw.setAccessible(true);
        return raw.getInt(held);
    }
}
