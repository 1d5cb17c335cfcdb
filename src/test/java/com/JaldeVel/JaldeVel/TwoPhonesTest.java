/*
 * Runs a real transfer between two phones. This JVM is the receiving phone, and a second java
 * process on the same class path runs Phone's main as the sender; both share one air folder.
 * startBoth starts the receiver, launches the sender, reads its address from its output, sets
 * knocking on both phones and has the sender pick blob.bin. Each test then asks the sender to
 * send, polls its transfer state until done or trouble while pumping the receiver, and compares
 * the received file with the blob. stopBoth turns knocking off, ends the sender and clears the
 * properties.
 */
package com.JaldeVel.JaldeVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import com.JaldeVel.JaldeVel.stubs.Phone;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** This test is the receiving phone; a second process, started as the README starts one, sends. */
@RunWith(RobolectricTestRunner.class)
public class TwoPhonesTest {

    @Rule public TemporaryFolder folders = new TemporaryFolder();

    /**
     * 200,000 bytes, filled from a seeded Random in startBoth so that every run sends the same
     * content.
     */
    private final byte[] blob = new byte[200_000];
    private File got;
    private ActivityController<MainActivity> receiver;
    private String here;
    private Process sender;
    private String there;

    @Test
    public void aFilePickedOnOnePhoneArrivesWholeOnTheOther() throws Exception {
        // The wifi property is set in this JVM only; the hotspot test leaves it unset.
        System.setProperty("jaldevel.wifi", "0.0.0.0");
        startBoth("{\"on\": false}");
        PageCalls.call(there, "send", "{}");
        JSONObject sent = arrivedWhole(60_000);
        // Both ends report the same fingerprint for the finished transfer.
        assertEquals(sent.getString("fingerprint"), PageCalls.call(here, "transfer", null).getString("fingerprint"));
    }

    @Test
    public void withKnockingRequiredOnBothTheFileGoesOnlyAfterAKnock() throws Exception {
        System.setProperty("jaldevel.wifi", "0.0.0.0");
        startBoth("{\"on\": true}");
        PageCalls.call(there, "send", "{}");
        // With knocking required, three seconds without a knock leave the sender looking and write
        // nothing.
        assertEquals("looking", transferFor(3_000).getString("state"));
        assertFalse(new File(got, "blob.bin").exists());

        // Writes knock to the sender process's standard input, then flushes so the line arrives
        // now.
        sender.getOutputStream().write("knock\n".getBytes(StandardCharsets.UTF_8));
        sender.getOutputStream().flush();
        arrivedWhole(60_000);
        // The receiver records a nonzero peerKnock once the file has gone.
        assertNotEquals(0, PageCalls.call(here, "transfer", null).getLong("peerKnock"));
    }

    @Test
    public void withNoSharedWifiTheFileGoesOverTheSendersHotspot() throws Exception {
        // The sender alone gets the hotspot property, and no wifi property is set here.
        startBoth("{\"on\": false}", "-Djaldevel.hotspot=198.51.100.1");
        PageCalls.call(there, "send", "{}");
        arrivedWhole(90_000);
        String lo = "";
        // Polls the loopback device for up to 5 s until the hotspot address is gone; the assertion
        // message shows the last listing.
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Process ip = new ProcessBuilder("ip", "-4", "addr", "show", "dev", "lo").start();
            lo = new String(ip.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!lo.contains("198.51.100.1")) break;
        }
        assertFalse(lo, lo.contains("198.51.100.1"));
    }

    /** This phone opened to receive, the other started with blob.bin picked; knocking as asked. */
    private void startBoth(String knock, String... senderSettings) throws Exception {
        File air = folders.newFolder("air");
        // Set before Phone.start and passed to the child as -D, so both phones use the same air
        // folder.
        System.setProperty("jaldevel.air", air.getPath());
        got = folders.newFolder("got");
        receiver = Phone.start("Phone B", folders.newFolder("pickB"), got);
        here = Shadows.shadowOf((WebView) receiver.get().findViewById(R.id.view)).getLastLoadedUrl();
        PageCalls.call(here, "knock", knock);
        PageCalls.call(here, "receive", "{\"on\": true}");
        // Gives the receiver 20 ms of pumping so that receiving is on before the sender starts.
        Phone.pump(receiver.get(), Duration.ofMillis(20));

        File pick = folders.newFolder("pickA");
        new Random(7).nextBytes(blob);
        Files.write(new File(pick, "blob.bin").toPath(), blob);
        // The child runs this JVM's java with the same class path and air folder, then any sender
        // settings, then Phone's main with a name, a picker folder and a received folder.
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-Drobolectric.usePreinstrumentedJars=false",
                "-Djaldevel.air=" + air.getPath(), "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(senderSettings));
        command.addAll(List.of("com.JaldeVel.JaldeVel.stubs.Phone", "Phone A", pick.getPath(),
                folders.newFolder("gotA").getPath()));
        sender = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader said = new BufferedReader(new InputStreamReader(sender.getInputStream()));
        // Reads the merged output until the sender prints its address; if the stream ends first,
        // there stays null and the assertion fails.
        for (String line; there == null && (line = said.readLine()) != null; ) {
            if (line.startsWith("JaldeVel is at ")) there = line.substring("JaldeVel is at ".length());
        }
        assertNotNull("the sending phone did not start", there);
        PageCalls.call(there, "knock", knock);
        PageCalls.call(there, "pick", "{\"what\": \"files\"}");
        JSONObject picked;
        // Polls every 100 ms until the sender's picker has answered.
        do {
            Thread.sleep(100);
            picked = PageCalls.call(there, "collect", null);
        } while (picked.getBoolean("waiting"));
    }

    /** The sender's transfer once it is done or in trouble, or when the time is up. */
    private JSONObject transferFor(long millis) throws Exception {
        JSONObject sent = PageCalls.call(there, "transfer", null);
        for (long end = System.currentTimeMillis() + millis;
                System.currentTimeMillis() < end && !sent.getString("state").matches("done|trouble"); ) {
            // Pumps the receiver while waiting, so its main-thread work keeps running.
            Phone.pump(receiver.get(), Duration.ofMillis(20));
            Thread.sleep(20);
            sent = PageCalls.call(there, "transfer", null);
        }
        return sent;
    }

    /** The sender's transfer, once done with the file whole in this phone's folder. */
    private JSONObject arrivedWhole(long millis) throws Exception {
        JSONObject sent = transferFor(millis);
        // The message shows the whole transfer answer when the state is not done.
        assertEquals(sent.toString(), "done", sent.getString("state"));
        assertArrayEquals(blob, Files.readAllBytes(new File(got, "blob.bin").toPath()));
        return sent;
    }

    @After
    public void stopBoth() throws Exception {
        // Knocking is turned off while the receiver's server still answers.
        if (here != null) PageCalls.call(here, "knock", "{\"on\": false}");
        if (sender != null) sender.destroy();
        if (receiver != null) receiver.pause().stop().destroy();
        // Cleared so that the properties do not carry over to later tests in this JVM.
        System.clearProperty("jaldevel.air");
        System.clearProperty("jaldevel.wifi");
    }
}
