/*
 * Checks that the linked resources inflate under Robolectric and that MainActivity's permission
 * rules hold. needed() must list four permissions, and granted() must be true only once an
 * activity is showing and every listed permission has been granted to the application.
 * MainActivity.showing is a static that outlives each test, so forget() clears it afterwards.
 */
package com.JaldeVel.JaldeVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The build: resources linked by aapt load under Robolectric, and the permission rules. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @After
    public void forget() {
        MainActivity.showing = null;
    }

    @Test
    public void level35NeedsFourPermissionsAndGrantsThem() {
        assertArrayEquals(new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES,
        }, MainActivity.needed());
        // No activity is showing yet, so granted() must answer false.
        assertFalse(MainActivity.granted());

        MainActivity.showing = Robolectric.buildActivity(MainActivity.class).get();
        // An activity that has been built but granted nothing still answers false; get() only
        // constructs it, without running its lifecycle.
        assertFalse(MainActivity.granted());
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(MainActivity.needed());
        // Once the application holds every permission that needed() lists, granted() turns true.
        assertTrue(MainActivity.granted());
    }

    @Test
    public void layoutInflatesWithItsIds() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_main, null);
        assertTrue(root.getId() == R.id.main);
        assertTrue(root.findViewById(R.id.view) instanceof WebView);
    }
}
