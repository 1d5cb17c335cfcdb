/*
 * Starts a whole phone through Phone.start, which is given a model name, a picker folder and a
 * received folder. It then checks that on such a phone status already reports the permissions as
 * granted, and that a file picked from the picker folder is listed with its name and size.
 * Phone.pump gives the phone 20 ms after pick, so the picker can answer before collect is called.
 */
package com.JaldeVel.JaldeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.webkit.WebView;

import com.JaldeVel.JaldeVel.stubs.Phone;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher's setup, its picker answering from the picker's folder. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    @Rule public TemporaryFolder folders = new TemporaryFolder();

    @Test
    public void aFileOfThePickersFolderIsPickedAndListed() throws Exception {
        File picker = folders.newFolder("pick");
        // 2048 zero bytes, the size that collect must report.
        Files.write(new File(picker, "song.mp3").toPath(), new byte[2048]);
        ActivityController<MainActivity> phone =
                Phone.start("Test phone", picker, folders.newFolder("got"));
        String address = Shadows.shadowOf((WebView) phone.get().findViewById(R.id.view))
                .getLastLoadedUrl();
        // Phone.start has set the device model to the given name.
        assertEquals("Test phone", Build.MODEL);
        assertTrue(PageCalls.call(address, "status", null).getBoolean("permitted"));

        PageCalls.call(address, "pick", "{\"what\": \"files\"}");
        Phone.pump(phone.get(), Duration.ofMillis(20));
        JSONArray files = PageCalls.call(address, "collect", null).getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals("song.mp3", files.getJSONObject(0).getString("name"));
        assertEquals(2048, files.getJSONObject(0).getLong("size"));
        // Runs the full teardown so that the phone's server stops.
        phone.pause().stop().destroy();
    }
}
