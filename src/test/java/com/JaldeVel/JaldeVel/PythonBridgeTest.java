/*
 * Checks two paths between Java and the Python server. First, MainActivity starts the server on a
 * loopback port and loads it in its WebView. Links under that address stay in the view, outside
 * links go to another activity, and onDestroy stops the server. Second, bytes that Crypto seals
 * when called from Python under one key pair open under the other pair with the same number, but
 * not with a different one.
 */
package com.JaldeVel.JaldeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The Chaquopy stand-in runs the real Python server and bridges Python to the Java statics. */
@RunWith(RobolectricTestRunner.class)
public class PythonBridgeTest {

    @Test
    public void activityLoadsTheAddressThatTheServerAnswersOn() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView view = app.get().findViewById(R.id.view);
        String address = Shadows.shadowOf(view).getLastLoadedUrl();
        // The port is chosen at start; the assertion message is the address itself.
        assertTrue(address, address.startsWith("http://127.0.0.1:"));
        HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
        assertEquals(200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            assertTrue(new String(in.readAllBytes()).contains("JaldeVel"));
        }
        WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
        // A link under the server's own address stays in the WebView (false); an outside link is
        // taken over (true) and started as an activity with that URI.
        assertFalse(client.shouldOverrideUrlLoading(view, link(address + "x")));
        assertTrue(client.shouldOverrideUrlLoading(view, link("https://example.org/")));
        assertEquals("https://example.org/",
                Shadows.shadowOf(app.get()).getNextStartedActivity().getDataString());

        app.pause().stop().destroy();
        try {
            new URL(address).openConnection().connect();
            // Reaching this line means a connection was still accepted; a ConnectException is the
            // passing case.
            fail("the server still answers after onDestroy");
        } catch (ConnectException stopped) {
            // onDestroy stopped it.
        }
    }

    /**
     * A minimal main-frame GET with a gesture, enough for shouldOverrideUrlLoading.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void bytesSealedInPythonOpenAsTheSameBytes() throws Exception {
        // Python may already be running from another test in this process, so it is started only
        // once.
        if (!Python.isStarted()) Python.start(null);
        // mine holds Crypto's own key pair; reading and writing it lets the test keep both pairs
        // and switch between them.
        Field mine = Crypto.class.getDeclaredField("mine");
        mine.setAccessible(true);
        Crypto.startFresh();
        KeyPair first = (KeyPair) mine.get(null);
        String firstKey = Crypto.myPublicKey();
        Crypto.startFresh();
        KeyPair second = (KeyPair) mine.get(null);
        String secondKey = Crypto.myPublicKey();

        PyObject builtins = Python.getInstance().getModule("builtins");
        String crypto = "__import__('java').jclass('com.JaldeVel.JaldeVel.Crypto')";
        // Crypto acts as the first pair, peered with the second pair's key, and seals with number
        // 7; hex() carries the result back as text.
        mine.set(null, first);
        assertTrue(Crypto.theirPublicKey(secondKey));
        String sealed = builtins.callAttr("eval", crypto + ".seal(b'\\x00\\xffhello', 7).hex()").toString();
        // Crypto now acts as the second pair, peered with the first. Number 7 opens to the same
        // bytes, including 0x00 and 0xff, while number 8 gives None.
        mine.set(null, second);
        assertTrue(Crypto.theirPublicKey(firstKey));
        assertEquals("b'\\x00\\xffhello'", builtins.callAttr("eval",
                "repr(" + crypto + ".open(bytes.fromhex('" + sealed + "'), 7))").toString());
        assertEquals("None", builtins.callAttr("eval",
                "repr(" + crypto + ".open(bytes.fromhex('" + sealed + "'), 8))").toString());
    }
}
