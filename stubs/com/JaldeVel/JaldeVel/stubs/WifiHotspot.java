/*
 * Stand-in for the phone's Wi-Fi hotspot, a device that Robolectric does not have: WifiManager's
 * local-only hotspot, and the guest's join through ConnectivityManager.requestNetwork, as shadows
 * over Robolectric's own. Raising it makes a name and a WPA2 passphrase for this phone, puts the
 * address of the jaldevel.hotspot setting on this machine's loopback (`ip addr add`, which needs
 * root), where Hotspot finds it as the hotspot's new address, and leaves a card with the
 * passphrase and band in the folder that the phones share as their air (see Air). Closing the
 * reservation, or the phone's exit, takes both back. Without the setting the phone cannot make a
 * hotspot. Another phone's scan lists the cards, and its request for a network with a
 * WifiNetworkSpecifier is answered onAvailable when name and passphrase match a card, with a
 * network whose address is the loopback, or onUnavailable when they do not.
 * Registered for the tests and the start through robolectric.properties.
 */
package com.JaldeVel.JaldeVel.stubs;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

/** WifiManager as Robolectric has it, with the local-only hotspot and the hotspots in the air. */
@Implements(WifiManager.class)
public class WifiHotspot extends ShadowWifiManager {

    private static final String LETTERS = "abcdefghijkmnpqrstuvwxyz23456789";

    /** The folder that the phones share as their air, set by Phone. */
    static File air;

    @RealObject private WifiManager wifi;
    private File card;
    private String address;
    private Thread atExit;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        Handler answer = handler != null ? handler : new Handler(Looper.getMainLooper());
        String wanted = System.getProperty("jaldevel.hotspot", "");
        if (wanted.isEmpty() || !ip("add", wanted)) {
            answer.post(() -> callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC));
            return;
        }
        address = wanted;
        atExit = new Thread(() -> ip("del", wanted));
        Runtime.getRuntime().addShutdownHook(atExit);
        Random random = new SecureRandom();
        String name = "AndroidShare_" + (1000 + random.nextInt(9000));
        StringBuilder passphrase = new StringBuilder();
        for (int i = 0; i < 12; i++) passphrase.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid(name)
                .setPassphrase(passphrase.toString(), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .setBand(SoftApConfiguration.BAND_2GHZ).build();
        card = new File(air, name + ".hotspot");
        card.deleteOnExit();
        try {
            Files.write(card.toPath(), (passphrase + "\n" + config.getBand()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            stopLocalOnlyHotspot();
            answer.post(() -> callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC));
            return;
        }
        WifiManager.LocalOnlyHotspotReservation reservation = wifi.new LocalOnlyHotspotReservation(config);
        answer.post(() -> callback.onStarted(reservation));
    }

    /** Called when the reservation is closed. */
    @Implementation
    protected void stopLocalOnlyHotspot() {
        if (card == null) return;
        card.delete();
        card = null;
        ip("del", address);
        Runtime.getRuntime().removeShutdownHook(atExit);
    }

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        List<ScanResult> seen = new ArrayList<>();
        File[] cards = air == null ? null : air.listFiles((dir, file) -> file.endsWith(".hotspot"));
        for (File other : cards == null ? new File[0] : cards) {
            if (other.equals(card)) continue;
            String name = other.getName().replace(".hotspot", "");
            List<String> lines = cardOf(name);
            if (lines == null) continue;
            int band = Integer.parseInt(lines.get(1));
            seen.add(ShadowScanResult.newInstance(name,
                    "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40,
                    band == SoftApConfiguration.BAND_2GHZ ? 2437 : 5180));
        }
        return seen;
    }

    /** The passphrase and band of the hotspot named, or null when it is not in the air. */
    private static List<String> cardOf(String name) {
        try {
            List<String> lines = Files.readAllLines(new File(air, name + ".hotspot").toPath());
            return lines.size() < 2 ? null : lines;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static boolean ip(String what, String address) {
        try {
            return new ProcessBuilder("ip", "addr", what, address + "/32", "dev", "lo")
                    .inheritIO().start().waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Makes the network a Wi-Fi link with the address given. */
    static void wifiLink(ShadowConnectivityManager links, Network network, LinkAddress address) {
        NetworkCapabilities kind = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(kind).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(address);
        links.setNetworkCapabilities(network, kind);
        links.setLinkProperties(network, link);
    }

    private static String unquoted(String text) {
        return text == null ? "" : text.replace("\"", "");
    }

    /** ConnectivityManager as Robolectric has it, joining the hotspots in the air as a guest. */
    @Implements(ConnectivityManager.class)
    public static class Guest extends ShadowConnectivityManager {

        private static int networks = 1000;
        private final Map<ConnectivityManager.NetworkCallback, Network> joined = new HashMap<>();

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            super.requestNetwork(request, callback);
            if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) return;
            WifiConfiguration asked = ((WifiNetworkSpecifier) request.getNetworkSpecifier()).wifiConfiguration;
            List<String> lines = cardOf(unquoted(asked.SSID));
            Handler answer = new Handler(Looper.getMainLooper());
            if (lines == null || !lines.get(0).equals(unquoted(asked.preSharedKey))) {
                answer.post(callback::onUnavailable);
                return;
            }
            Network network = ShadowNetwork.newInstance(++networks);
            wifiLink(this, network, new LinkAddress(InetAddress.getLoopbackAddress(), 8));
            joined.put(callback, network);
            answer.post(() -> callback.onAvailable(network));
        }

        @Implementation
        @Override
        protected void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
            super.unregisterNetworkCallback(callback);
            Network left = joined.remove(callback);
            if (left != null) {
                setLinkProperties(left, null);
                removeNetwork(left);
            }
        }
    }
}
