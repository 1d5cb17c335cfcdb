/*
 * The start: runs one instance of the app under Robolectric, its host here, as one phone.
 * Arguments: the device name that Build.MODEL shows, a folder whose files its document pickers
 * offer, and a folder where received files land (the phone's Download/JaldeVel). It grants what
 * MainActivity.needed() asks for, serves the two folders through the stand-in documents provider
 * and media store, keeps the main looper running in step with the clock, answers the pickers
 * from the picker's folder, prints the page's address, and prints what else the app opens.
 * Settings (system properties): jaldevel.air, the folder that phones on this machine share as
 * their Bluetooth LE air (see Air); jaldevel.wifi, the address that this phone's Wi-Fi link
 * reports, which must reach this machine (0.0.0.0 does); without it the phone has no Wi-Fi.
 * jaldevel.hotspot, the address that this phone's hotspot takes on this machine's loopback (see
 * WifiHotspot); without it the phone cannot make a hotspot.
 * The phone has an accelerometer; a line "knock" on standard input knocks it against the other
 * phones in the air.
 */
package com.JaldeVel.JaldeVel.stubs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.JaldeVel.JaldeVel.MainActivity;
import com.JaldeVel.JaldeVel.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

/** One phone. */
public class Phone {

    private static Air air;

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: Phone <device name> <folder to pick from> <folder to receive into>");
            System.exit(2);
        }
        System.setProperty("jaldevel.name", args[0]);
        System.setProperty("jaldevel.picker", new File(args[1]).getAbsolutePath());
        System.setProperty("jaldevel.received", new File(args[2]).getAbsolutePath());
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(1);
    }

    /** Robolectric runs the phone as a test that never ends. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {DetachableFd.class, WifiHotspot.class, WifiHotspot.Guest.class})
    public static class Host {
        @Test
        public void run() throws Exception {
            Activity app = start(System.getProperty("jaldevel.name"),
                    new File(System.getProperty("jaldevel.picker")),
                    new File(System.getProperty("jaldevel.received"))).get();
            WebView view = app.findViewById(R.id.view);
            System.out.println("JaldeVel is at " + Shadows.shadowOf(view).getLastLoadedUrl());
            Thread typing = new Thread(() -> {
                BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
                try {
                    for (String line; (line = typed.readLine()) != null; ) {
                        if (line.trim().equals("knock")) air.knock();
                    }
                } catch (IOException ignored) {
                    // No more typing.
                }
            }, "typing");
            typing.setDaemon(true);
            typing.start();
            long wall = System.currentTimeMillis();
            while (true) {
                Thread.sleep(20);
                long now = System.currentTimeMillis();
                pump(app, Duration.ofMillis(now - wall));
                wall = now;
            }
        }
    }

    /** Sets the phone up and starts the app on it. */
    public static ActivityController<MainActivity> start(String name, File picker, File received)
            throws IOException {
        ShadowBuild.setModel(name);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        WifiHotspot.air = new File(System.getProperty("jaldevel.air",
                new File(System.getProperty("java.io.tmpdir"), "jaldevel-air").getPath()));
        air = new Air(name, WifiHotspot.air);
        String wifi = System.getProperty("jaldevel.wifi", "");
        if (!wifi.isEmpty()) {
            ConnectivityManager links = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiHotspot.wifiLink(Shadows.shadowOf(links), links.getActiveNetwork(),
                    new LinkAddress(InetAddress.getByName(wifi), 24));
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(needed());
        picker.mkdirs();
        FolderDocuments.register(picker);
        DownloadsStore.register(received);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String[] needed() {
        try {
            java.lang.reflect.Method needed = MainActivity.class.getDeclaredMethod("needed");
            needed.setAccessible(true);
            return (String[]) needed.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper, then answers what the app opened. */
    public static void pump(Activity app, Duration passed) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(passed);
        air.pump();
        ShadowActivity screen = Shadows.shadowOf(app);
        ShadowActivity.IntentForResult asked;
        while ((asked = screen.getNextStartedActivityForResult()) != null) {
            screen.receiveResult(asked.intent, Activity.RESULT_OK, pickerAnswer(asked.intent));
        }
        Intent opened;
        while ((opened = screen.getNextStartedActivity()) != null) {
            System.out.println("The app opens: " + opened);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every file of the picker's folder (or its photos and videos), or the folder itself. */
    private static Intent pickerAnswer(Intent asked) {
        Intent answer = new Intent();
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.getAction())) {
            return answer.setData(FolderDocuments.tree());
        }
        String[] types = asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        boolean mediaOnly = types != null && types.length > 0 && !"*/*".equals(types[0]);
        File[] files = new File(FolderDocuments.top().getPath()).listFiles(File::isFile);
        android.content.ClipData chosen = null;
        for (File file : files == null ? new File[0] : files) {
            String mime = FolderDocuments.mimeOf(file);
            if (mediaOnly && !mime.startsWith("image/") && !mime.startsWith("video/")) continue;
            Uri uri = FolderDocuments.document(file);
            if (chosen == null) chosen = android.content.ClipData.newRawUri(file.getName(), uri);
            else chosen.addItem(new android.content.ClipData.Item(uri));
        }
        if (chosen != null) answer.setClipData(chosen);
        return answer;
    }
}
