/*
 * Tests the receiving end of a transfer. Setup opens the app to receive, keeps the receiver's key
 * pair, makes a fresh pair for the sender, and reads the token and piece port from the Python
 * server. Each piece is sealed by switching Crypto to the sender, sealing a kind byte plus a body
 * under a number, then switching back to the receiver before posting with X-Token and X-Number
 * headers. The tests cover a whole file landing, refusals with 403 that remove the partial file,
 * fingerprints, and knocking.
 */
package com.JaldeVel.JaldeVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.JaldeVel.JaldeVel.stubs.DownloadsStore;
import com.JaldeVel.JaldeVel.stubs.FolderDocuments;
import com.chaquo.python.Python;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;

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

/**
 * The receiving side of a transfer, with this test sealing as the other phone: both phones' key
 * pairs live in this one process, and Crypto is switched between them.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Rule public TemporaryFolder folders = new TemporaryFolder();

    private ActivityController<MainActivity> app;
    private String address;
    private File received;
    private KeyPair receiver;
    private KeyPair sender;
    private String receiverKey;
    private String senderKey;
    private String token;
    private String pieces;

    @Before
    public void openToReceive() throws Exception {
        FolderDocuments.register(folders.newFolder("Phone"));
        received = folders.newFolder("JaldeVel");
        DownloadsStore.register(received);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        address = shadowOf((WebView) app.get().findViewById(R.id.view)).getLastLoadedUrl();
        // After receiving is turned on, mine holds the receiver's pair and the server holds a
        // token.
        api("receive", "{\"on\": true}");
        receiver = (KeyPair) field(Crypto.class, "mine").get(null);
        receiverKey = Crypto.myPublicKey();
        // startFresh replaces mine with a new pair, used as the sender's; the receiver's pair
        // stays kept in its field.
        Crypto.startFresh();
        sender = (KeyPair) field(Crypto.class, "mine").get(null);
        senderKey = Crypto.myPublicKey();
        token = python("__import__('server').receiving['token']");
        // Pieces go straight to the transfer port, not through the page's API address.
        pieces = "http://127.0.0.1:" + python("__import__('server').transfer_port()") + "/piece";
    }

    @After
    public void stopApp() {
        app.pause().stop().destroy();
        // Clears any code a test has set, such as the 4321 in the refusal test.
        Crypto.setCode("");
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field found = owner.getDeclaredField(name);
        found.setAccessible(true);
        return found;
    }

    private static String python(String expression) {
        return Python.getInstance().getModule("builtins").callAttr("eval", expression).toString();
    }

    /** Makes Crypto this phone, given the other phone's public key. */
    private static void be(KeyPair pair, String theirKey) throws Exception {
        // theirs is emptied first, and theirPublicKey must then accept the other side's key.
        field(Crypto.class, "mine").set(null, pair);
        field(Crypto.class, "theirs").set(null, "");
        assertTrue(Crypto.theirPublicKey(theirKey));
    }

    private byte[] sealAsSender(String kind, byte[] body, long number) throws Exception {
        be(sender, receiverKey);
        // The plain bytes are one kind letter followed by the body: 'D' with 5 bytes of data gives
        // 6 bytes, starting with 'D'.
        byte[] plain = new byte[body.length + 1];
        plain[0] = (byte) kind.charAt(0);
        System.arraycopy(body, 0, plain, 1, body.length);
        byte[] sealed = Crypto.seal(plain, number);
        // Switches back so that the server opens what arrives as the receiver.
        be(receiver, senderKey);
        return sealed;
    }

    /**
     * Returns only the response code; the body is not read.
     */
    private int post(String tokenGiven, long number, byte[] sealed) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(pieces).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("X-Token", tokenGiven);
        http.setRequestProperty("X-Number", String.valueOf(number));
        try (OutputStream out = http.getOutputStream()) {
            out.write(sealed);
        }
        return http.getResponseCode();
    }

    private JSONObject api(String path, String body) throws Exception {
        JSONObject answer = PageCalls.call(address, path, body);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private byte[] header(String name, int size) {
        return ("{\"name\": \"" + name + "\", \"size\": " + size + ", \"mime\": \"text/plain\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void aSealedFileLandsWithItsNameAndBytes() throws Exception {
        byte[] text = "hello, phone".getBytes(StandardCharsets.UTF_8);
        // Numbers run 0, 1, 2 in order: a header naming note.txt with 12 bytes, the 12 bytes of
        // text, then an empty end piece.
        assertEquals(200, post(token, 0, sealAsSender("H", header("note.txt", text.length), 0)));
        assertEquals(200, post(token, 1, sealAsSender("D", text, 1)));
        assertEquals(200, post(token, 2, sealAsSender("E", new byte[0], 2)));

        // The file is saved under the header's name with exactly the data bytes.
        assertArrayEquals(text, Files.readAllBytes(new File(received, "note.txt").toPath()));
        JSONObject listed = api("downloads", null).getJSONArray("files").getJSONObject(0);
        assertEquals("note.txt", listed.getString("name"));
        assertEquals(text.length, listed.getLong("size"));
        assertEquals("done", api("transfer", null).getString("state"));
    }

    @Test
    public void aWrongTokenNumberOrKeyIsRefusedAndThePartialFileDiscarded() throws Exception {
        assertEquals(200, post(token, 0, sealAsSender("H", header("a.txt", 10), 0)));
        assertEquals(200, post(token, 1, sealAsSender("D", "12345".getBytes(), 1)));
        assertTrue(new File(received, "a.txt").exists());
        // A wrong token is refused, and the half-written a.txt is deleted even though only 5 of
        // its 10 bytes arrived.
        assertEquals(403, post("not the token", 2, sealAsSender("D", "67890".getBytes(), 2)));
        assertFalse(new File(received, "a.txt").exists());

        // A new header is accepted with the next number, 2.
        assertEquals(200, post(token, 2, sealAsSender("H", header("b.txt", 10), 2)));
        // Skipping to 4 is refused, and so is a piece posted as 3 but sealed as 4; b.txt is then
        // gone.
        assertEquals(403, post(token, 4, sealAsSender("D", "12345".getBytes(), 4)));
        assertEquals(403, post(token, 3, sealAsSender("D", "12345".getBytes(), 4)));
        assertFalse(new File(received, "b.txt").exists());

        // Sealed before the code changes, so after setCode("4321") the receiver refuses it.
        byte[] otherCode = sealAsSender("H", header("c.txt", 1), 3);
        Crypto.setCode("4321");
        assertEquals(403, post(token, 3, otherCode));
        // No file is left, and the transfer reports trouble.
        assertEquals(0, api("downloads", null).getJSONArray("files").length());
        assertEquals("trouble", api("transfer", null).getString("state"));
    }

    @Test
    public void fingerprintsMatchOnlyWhenTheSharedCodesMatch() throws Exception {
        be(receiver, senderKey);
        // The receiver's fingerprint for code 2468 is 32 characters long; the assertion message
        // gives the reason.
        String receiverSees = api("code", "{\"code\": \"2468\"}").getString("fingerprint");
        assertEquals("128 bits, too many to match by trying keys", 32, receiverSees.length());
        // Acting as the sender with the same code gives the same fingerprint; code 1357 gives a
        // different one.
        be(sender, receiverKey);
        assertEquals(receiverSees, api("transfer", null).getString("fingerprint"));
        assertNotEquals(receiverSees, api("code", "{\"code\": \"1357\"}").getString("fingerprint"));
    }

    @Test
    public void withKnockingTheInboxWaitsForAKnock() throws Exception {
        // inboxFor is private, so it is reached by reflection.
        Method inbox = Radio.class.getDeclaredMethod("inboxFor");
        inbox.setAccessible(true);
        assertFalse(((String) inbox.invoke(null)).startsWith("no:Knock"));
        api("knock", "{\"on\": true}");
        assertTrue(((String) inbox.invoke(null)).startsWith("no:Knock"));
        // Connecting, making room, discovery and the key's write come between knock and read.
        field(Radio.class, "knockedAt").set(null, System.currentTimeMillis() - 2000);
        assertFalse(((String) inbox.invoke(null)).startsWith("no:Knock"));
        // Knocking is turned back off because Radio's fields are static and outlive this test.
        api("knock", "{\"on\": false}");
    }
}
