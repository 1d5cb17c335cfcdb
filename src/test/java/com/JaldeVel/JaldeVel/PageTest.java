/*
 * Drives the app the way its page does. Each test writes a picker folder and a received folder,
 * registers them with the document and downloads stubs, and starts MainActivity. It then reads the
 * server address from the WebView's last loaded URL and calls the API over HTTP, checking both the
 * answers and the intents the activity starts. api() idles the main looper after every call, so
 * work posted to the UI thread has run before the next assertion. Picker answers are fed back by
 * answering the activity's last started-for-result intent.
 */
package com.JaldeVel.JaldeVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.JaldeVel.JaldeVel.stubs.DownloadsStore;
import com.JaldeVel.JaldeVel.stubs.FolderDocuments;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The page's calls, through the Python server, to the real Java classes. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * A fresh folder for each test, so each test starts from only what startApp writes.
     */
    @Rule public TemporaryFolder folders = new TemporaryFolder();

    private ActivityController<MainActivity> app;
    private String address;
    private File picker;
    private File received;

    @Before
    public void startApp() throws Exception {
        picker = folders.newFolder("Phone");
        // a.txt holds 5 bytes and sub/b.bin holds 300; these are the sizes the listing tests
        // expect.
        Files.write(new File(picker, "a.txt").toPath(), "hello".getBytes());
        new File(picker, "sub").mkdir();
        Files.write(new File(picker, "sub/b.bin").toPath(), new byte[300]);
        received = folders.newFolder("JaldeVel");
        // old.txt, 4 bytes, is the only file the downloads listing should show.
        Files.write(new File(received, "old.txt").toPath(), "kept".getBytes());
        FolderDocuments.register(picker);
        DownloadsStore.register(received);
        // setup() runs create, start and resume, and the activity loads the server's page into its
        // WebView during these.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView view = app.get().findViewById(R.id.view);
        // The address the page came from; PageCalls appends "api/" and the path to it.
        address = shadowOf(view).getLastLoadedUrl();
    }

    @After
    public void stopApp() {
        // Runs the full teardown so that onDestroy happens before the next test builds another
        // activity.
        app.pause().stop().destroy();
        // The Python process outlives the test: forget the landing folder chosen here.
        com.chaquo.python.Python.getInstance().getModule("builtins")
                .callAttr("exec", "__import__('server').landing = ''");
    }

    private JSONObject api(String path, String body) throws Exception {
        JSONObject answer = PageCalls.call(address, path, body);
        // Lets queued main-thread work, such as started intents or permission requests, run before
        // the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private ShadowActivity screen() {
        return shadowOf(app.get());
    }

    private void answerPicker(Uri chosen) {
        // Takes the pending started-for-result intent and answers it with RESULT_OK and the chosen
        // URI, as a system picker would.
        Intent asked = screen().getNextStartedActivityForResult().intent;
        screen().receiveResult(asked, Activity.RESULT_OK, new Intent().setData(chosen));
    }

    @Test
    public void statusShowsWhatIsMissingAndFixesOpenIt() throws Exception {
        JSONObject status = api("status", null);
        // On a fresh start nothing has been granted, so permitted and bluetooth are false; wifi
        // and location only need to be present.
        assertFalse(status.getBoolean("permitted"));
        assertFalse(status.getBoolean("bluetooth"));
        assertTrue(status.has("wifi") && status.has("location"));

        // Each fix opens what is missing: a request for exactly the needed permissions, then the
        // wifi settings panel.
        api("fix", "{\"which\": \"permission\"}");
        assertArrayEquals(MainActivity.needed(), screen().getLastRequestedPermission().requestedPermissions);
        api("fix", "{\"which\": \"wifi\"}");
        assertEquals(Settings.Panel.ACTION_WIFI, screen().getNextStartedActivity().getAction());

        // Coming back to the app after the panel makes the activity run the page's cameBack,
        // guarded so that a page without it is not affected.
        app.pause().resume();
        assertEquals("window.cameBack && cameBack()",
                shadowOf((WebView) app.get().findViewById(R.id.view)).getLastEvaluatedJavascript());
    }

    @Test
    public void pickedFilesAndFoldersAreListedWithNamesAndSizes() throws Exception {
        api("pick", "{\"what\": \"files\"}");
        // Until the picker answers, collect reports waiting rather than files.
        assertTrue(api("collect", null).getBoolean("waiting"));
        answerPicker(FolderDocuments.document(new File(picker, "a.txt")));
        JSONArray files = api("collect", null).getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals("a.txt", files.getJSONObject(0).getString("name"));
        // 5 is the byte length of "hello".
        assertEquals(5, files.getJSONObject(0).getLong("size"));

        api("pick", "{\"what\": \"folder\"}");
        answerPicker(FolderDocuments.tree());
        files = api("collect", null).getJSONArray("files");
        // Two files, a.txt and sub/b.bin; their order is not fixed, so b.bin is found by name.
        assertEquals(2, files.length());
        JSONObject inside = files.getJSONObject(0).getString("name").equals("b.bin")
                ? files.getJSONObject(0) : files.getJSONObject(1);
        // The path starts with the picked folder's name, giving Phone/sub/b.bin.
        assertEquals("Phone/sub/b.bin", inside.getString("path"));
        assertEquals(300, inside.getLong("size"));

        api("pick", "{\"what\": \"media\"}");
        Intent asked = screen().getNextStartedActivityForResult().intent;
        // A cancelled picker with no data leaves an empty list and a message.
        screen().receiveResult(asked, Activity.RESULT_CANCELED, null);
        JSONObject none = api("collect", null);
        assertEquals(0, none.getJSONArray("files").length());
        assertEquals("Nothing was picked.", none.getString("message"));
    }

    @Test
    public void receivedFilesAreListedAndOpened() throws Exception {
        // The received folder holds only old.txt, 4 bytes.
        JSONObject file = api("downloads", null).getJSONArray("files").getJSONObject(0);
        assertEquals("old.txt", file.getString("name"));
        assertEquals(4, file.getLong("size"));

        // open-file starts an ACTION_VIEW intent that carries the listed uri.
        api("open-file", "{\"uri\": \"" + file.getString("uri") + "\", \"mime\": \"text/plain\"}");
        Intent view = screen().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file.getString("uri"), view.getDataString());

        // Before API 29 the file lies in the app's own folder, and a viewer gets it from the provider.
        File own = new File(app.get().getExternalFilesDir(null), "JaldeVel");
        own.mkdirs();
        Files.write(new File(own, "early.txt").toPath(), "early".getBytes());
        int level = Build.VERSION.SDK_INT;
        // SDK_INT is 28 only around these two calls and is restored in finally, so later code sees
        // the real level again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // At level 28 the first listed file is early.txt from the app's own folder.
            file = api("downloads", null).getJSONArray("files").getJSONObject(0);
            api("open-file", "{\"uri\": \"" + file.getString("uri") + "\", \"mime\": \"text/plain\"}");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        }
        Uri handed = screen().getNextStartedActivity().getData();
        // The viewer is handed a content URI, and reading it through the resolver gives the file's
        // bytes.
        assertEquals("content", handed.getScheme());
        try (InputStream in = app.get().getContentResolver().openInputStream(handed)) {
            assertArrayEquals("early".getBytes(), in.readAllBytes());
        }

        // With pickerOnly false, a file manager is opened at Download/JaldeVel and the answer
        // names where.
        assertEquals("My Files, at Download/JaldeVel",
                api("open-downloads", "{\"pickerOnly\": false}").getString("where"));
        assertEquals("/storage/emulated/0/Download/JaldeVel", screen().getNextStartedActivity()
                .getStringExtra("samsung.myfiles.intent.extra.START_PATH"));
        // With pickerOnly true, the answer names the file picker instead.
        assertEquals("the file picker",
                api("open-downloads", "{\"pickerOnly\": true}").getString("where"));
    }

    @Test
    public void aChosenLandingFolderIsNamedListedAndOpened() throws Exception {
        // No landing folder is chosen at the start; stopApp resets it because the Python process
        // keeps it between tests.
        assertFalse(api("landing", null).getBoolean("chosen"));
        api("landing/pick", "{}");
        assertTrue(api("landing/chosen", null).getBoolean("waiting"));
        answerPicker(FolderDocuments.tree());
        JSONObject chosen = api("landing/chosen", null);
        // The chosen tree takes the picker folder's name, Phone.
        assertEquals("Phone", chosen.getString("name"));
        assertTrue(chosen.getBoolean("chosen"));

        JSONArray files = api("landing/list", null).getJSONArray("files");
        // One entry, a.txt: neither the sub folder nor the b.bin inside it appears.
        assertEquals(1, files.length());
        assertEquals("a.txt", files.getJSONObject(0).getString("name"));

        // Opening the landing folder answers opened and starts an ACTION_VIEW intent.
        assertTrue(api("landing/open", "{}").getBoolean("opened"));
        assertEquals(Intent.ACTION_VIEW, screen().getNextStartedActivity().getAction());
    }
}
