/*
 * Brings up a local-only Wi-Fi hotspot on this phone and reports its name, password, security type
 * and this phone's address on it as a JSON string, or joins such a network as a guest and routes
 * this process's traffic over it. All state is static, and begin must store a Context first,
 * because every method that reaches a system service goes through it. The host side records the
 * IPv4 addresses present before starting, waits on a lock for the start callback, then picks out
 * the address that is new. The guest side tries WPA3 and/or WPA2 requests in turn through joinAs,
 * or the add-and-enable route below Android 10, and leave undoes whichever was used. Small helpers
 * report the radio, location and 5 GHz state, answering true when they cannot ask.
 */
package com.JaldeVel.JaldeVel;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Lets this phone make its own local Wi-Fi network for another phone to join
 * ({@link #raise_}), and lets this phone join such a network as a guest ({@link #join}).
 */
public class Hotspot {

    private static final String LOG = "JaldeVel";

    /** The one network we made. Held so the system keeps it alive until we release it. */
    private static WifiManager.LocalOnlyHotspotReservation held = null;

    /** Name, password and security type of our own hotspot. */
    private static String name = "";
    /**
     * Cleared by lower together with name; said hands it out as the "password" field.
     */
    private static String password = "";
    /**
     * Stays -1 unless readNameAndPassword runs on Android 11 or newer; lower does not reset it, so
     * a later hotspot on the same process reports the last value read.
     */
    private static int kind = -1;
    /**
     * Snapshot of "interface=address" strings taken just before startLocalOnlyHotspot;
     * addressOfOurs subtracts it to find the hotspot's own address.
     */
    private static Set<String> before = new HashSet<>();

    /** The network we joined, when we are the guest. */
    private static ConnectivityManager.NetworkCallback joined = null;
    /**
     * Set by onAvailable or bindToWifi, cleared by onUnavailable, onLost and leave; joinAs polls
     * it in its wait loop, and onIt and addressOnIt read it.
     */
    private static Network joinedTo = null;
    /**
     * Null until begin runs; the methods that use it then fail inside their try blocks and return
     * their fallback answers instead.
     */
    private static android.content.Context where = null;

    static void begin(android.content.Context ctx) { where = ctx; }

    /**
     * Make our own Wi-Fi network and wait for it to come up.
     *
     * <p>The result arrives on a callback, so we wait on a plain object until the callback
     * wakes us, the hotspot fails, or the time runs out.</p>
     *
     * @return {"ok": true, "ssid": ..., "password": ..., "ip": ..., "kind": ...} on success.
     *     On failure, {"ok": false, "why": ...}.
     */
    public static String raise_(int waitSeconds) {
        // One object is shared by every return path, filled either by said or by no.
        JSONObject out = new JSONObject();
        try {
            // startLocalOnlyHotspot exists only from API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return no(out, "This phone is too old to make its own Wi-Fi.");
            }
            // Already up: hand back the stored name and password with a fresh address lookup
            // instead of starting a second reservation.
            if (held != null) {
                return said(out, name, password, addressOfOurs());
            }
            WifiManager wm = (WifiManager) where.getApplicationContext()
                    .getSystemService(android.content.Context.WIFI_SERVICE);
            if (wm == null) return no(out, "No Wi-Fi on this phone.");

            // The address that turns up after this is ours. Take note of who is here before.
            before = addressesNow();
            Log.i(LOG, "addresses before the hotspot: " + before);

            // failure is a one-element array so the anonymous callback can write into it while the
            // local stays final; null means no failure has been reported yet.
            final Object lock = new Object();
            final String[] failure = {null};

            // With a null handler the platform runs these callbacks on the main thread, so they
            // can only arrive while this method waits if it was called from another thread.
            wm.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation res) {
                    synchronized (lock) {
                        // readNameAndPassword runs before notifyAll under the same lock, so when
                        // the waiter sees held set, name and password are already filled.
                        held = res;
                        readNameAndPassword(res);
                        lock.notifyAll();
                    }
                }
                @Override
                public void onFailed(int reason) {
                    synchronized (lock) {
                        // The numeric reason is turned into a sentence here, so only text crosses
                        // back to the waiting thread.
                        failure[0] = becauseOf(reason);
                        lock.notifyAll();
                    }
                }
                @Override
                public void onStopped() { held = null; }
            }, null);

            synchronized (lock) {
                // The long multiply keeps large waits from overflowing int; a wait of 30 gives a
                // deadline 30000 ms from now.
                long give_up = System.currentTimeMillis() + waitSeconds * 1000L;
                while (held == null && failure[0] == null && System.currentTimeMillis() < give_up) {
                    // The timed wait rechecks the deadline even if no callback ever comes, and the
                    // loop condition also covers spurious wakeups.
                    lock.wait(400);
                }
            }

            // A reported failure is answered before the timeout case; both leave the response with
            // ok false.
            if (failure[0] != null) return no(out, failure[0]);
            if (held == null)
                return no(out, "The phone did not bring up its Wi-Fi in time.");

            // On top of the wait above, this can poll for about six seconds (24 tries, 250 ms
            // apart).
            String ip = addressOfOurs();
            // The reservation stays held on this path; only lower releases it.
            if (ip.isEmpty())
                return no(out, "The hotspot started but has no address yet.");
            Log.i(LOG, "hotspot up: " + name + " at " + ip);
            return said(out, name, password, ip);
        } catch (Exception e) {
            Log.w(LOG, "could not raise a hotspot", e);
            // String.valueOf turns a null exception message into the text "null" rather than
            // putting a null into the JSON.
            return no(out, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Read the name, password and (on newer phones) the security type the system chose for
     * our hotspot, without surrounding quotes.
     */
    private static void readNameAndPassword(WifiManager.LocalOnlyHotspotReservation res) {
        try {
            // SoftApConfiguration exists from API 30; older phones only offer the
            // WifiConfiguration form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // SoftApConfiguration also tells us the security type; it is logged and
                // handed out with the name so the guest knows how to join.
                SoftApConfiguration cfg = res.getSoftApConfiguration();
                name = String.valueOf(cfg.getSsid());
                password = String.valueOf(cfg.getPassphrase());
                kind = cfg.getSecurityType();
                Log.i(LOG, "hotspot security type: " + kind);
            } else {
                @SuppressWarnings("deprecation")
                WifiConfiguration cfg = res.getWifiConfiguration();
                name = cfg == null ? "" : String.valueOf(cfg.SSID);
                password = cfg == null ? "" : String.valueOf(cfg.preSharedKey);
            }
            // Strips one pair of surrounding quotes, so "\"abc\"" becomes abc; the length check
            // keeps a lone quote from counting as both ends, where substring(1, 0) would throw.
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
                name = name.substring(1, name.length() - 1);
            if (password.length() > 1 && password.startsWith("\"") && password.endsWith("\""))
                password = password.substring(1, password.length() - 1);
        } catch (Exception e) {
            // A failure part-way keeps whatever name, password and kind were set before it.
            Log.w(LOG, "cannot read the hotspot's own name", e);
        }
    }

    /** Every IPv4 address on the phone right now, as "interface=address". */
    private static Set<String> addressesNow() {
        // Keyed by interface name, so an address that moves to a different interface counts as
        // new.
        Set<String> out = new HashSet<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress ad : Collections.list(ni.getInetAddresses())) {
                    // Only non-loopback IPv4 addresses are kept, which is what raise_ hands out as
                    // "ip".
                    if (ad instanceof Inet4Address && !ad.isLoopbackAddress())
                        out.add(ni.getName() + "=" + ad.getHostAddress());
                }
            }
        } catch (Exception e) { /* ignore */ }
        return out;
    }

    /** The address this phone got on its own hotspot: one that was not there before. */
    private static String addressOfOurs() {
        // The address turns up a moment after the callback, so ask a few times.
        for (int i = 0; i < 24; i++) {
            // Each try takes a fresh snapshot and subtracts the one from before the hotspot
            // started, leaving only addresses that appeared since.
            Set<String> now = addressesNow();
            now.removeAll(before);
            String first = "";
            for (String s : now) {
                // Each entry is split at its first '=' back into interface name and address.
                String iface = s.substring(0, s.indexOf('='));
                String ad = s.substring(s.indexOf('=') + 1);
                // first ends up holding the last new address visited; HashSet order is
                // unspecified, so with several new addresses and none on a preferred interface,
                // which one is returned is not fixed.
                first = ad;
                // Interfaces that usually carry a phone's own hotspot win right away.
                if (iface.startsWith("swlan") || iface.startsWith("ap")
                        || iface.startsWith("wlan1") || iface.startsWith("p2p"))
                    return ad;
            }
            // No preferred interface matched, so any new address is taken.
            if (!first.isEmpty()) return first;
            // An interrupt restores the flag and stops polling, so the method returns an empty
            // string.
            try { Thread.sleep(250); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        // Reached after all 24 tries, roughly six seconds, with nothing new.
        Log.w(LOG, "no new address appeared for the hotspot");
        return "";
    }

    /** Take the hotspot down. */
    public static synchronized void lower() {
        // Closing the reservation lets the system tear the network down; held is cleared even if
        // close throws.
        if (held != null) {
            try { held.close(); Log.i(LOG, "hotspot down"); } catch (Exception ignored) {}
            held = null;
        }
        // kind and the address snapshot are left as they were.
        name = password = "";
    }

    /**
     * Reflects only the reservation, not whether an address was found.
     */
    public static boolean up() { return held != null; }

    // ---- and when the other phone comes to pick it up -------------------------------------

    /**
     * Can this phone see the network named?
     *
     * <p>Where we cannot tell (no permission to scan, no scan results at all, or an error),
     * the answer is yes, so the join itself gets to try.</p>
     */
    public static boolean canSee(String name, int seconds) {
        try {
            WifiManager wm = (WifiManager) where.getApplicationContext()
                    .getSystemService(android.content.Context.WIFI_SERVICE);
            // An empty or null name is answered false before the permission check, so it never
            // gets the benefit of the doubt.
            if (wm == null || name == null || name.isEmpty()) return false;

            // Without location permission a scan shows nothing, which says nothing about
            // whether the network is there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && where.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // From API 33 the scan results are empty without fine location, so yes is returned
                // instead of scanning.
                Log.i(LOG, "no scan without location -- letting the picker look for " + name);
                return true;
            }

            // Seconds become a wall-clock deadline; with seconds = 5 the loop below looks about
            // five times, one second apart.
            long give_up = System.currentTimeMillis() + seconds * 1000L;
            boolean allowed_to_scan = true;
            boolean anything_at_all = false; // did the scan return a single network?
            while (System.currentTimeMillis() < give_up) {
                List<ScanResult> all = wm.getScanResults();
                // Records whether any pass saw any networks at all; with none by the deadline,
                // scanning is treated as unavailable rather than the network as absent.
                if (all != null && !all.isEmpty()) anything_at_all = true;
                for (ScanResult r : all) {
                    // Quotes are stripped so the comparison matches the unquoted name raise_
                    // reports.
                    String ssid = String.valueOf(r.SSID).replace("\"", "");
                    if (name.equals(ssid)) {
                        Log.i(LOG, "can see " + name + " at " + r.frequency + " MHz");
                        return true;
                    }
                }
                // Ask for one fresh scan only.
                if (allowed_to_scan) {
                    // Only one fresh scan is requested; later passes read whatever results that
                    // scan or the system's own scans left behind.
                    wm.startScan();
                    allowed_to_scan = false;
                }
                Thread.sleep(1000);
            }
            if (!anything_at_all) {
                Log.w(LOG, "cannot scan from here (no results at all) -- letting the picker look for " + name);
                // Empty results prove nothing, so the join is left to try.
                return true;
            }
            Log.w(LOG, "cannot see " + name + " from here");
            return false;
        } catch (Exception e) {
            // Any error counts as visible, in line with the rule in the method comment.
            return true; // we'd rather try and fail on the join than refuse on a guess
        }
    }

    /** Whether the phone supports the 5 GHz band; true when that cannot be asked. */
    public static boolean fiveGigOk() {
        try {
            WifiManager wm = (WifiManager) where.getApplicationContext()
                    .getSystemService(android.content.Context.WIFI_SERVICE);
            // A missing WifiManager answers false here; only an exception answers true.
            return wm != null && wm.is5GHzBandSupported();
        } catch (Exception e) { return true; }
    }

    /**
     * Connect to the other phone's Wi-Fi network.
     *
     * <p>{@code security} is the hotspot's SoftApConfiguration security type. Each way of
     * joining (WPA3 or WPA2) gets its own attempt, with a share of the time between 25 and
     * 40 seconds.</p>
     *
     * @return the network, if it joined. "" if it did not.
     */
    public static String join(String ssid, String password, int security, int timeoutSeconds) {
        boolean wpa3 = false;
        try {
            WifiManager wm = (WifiManager) where.getApplicationContext()
                    .getSystemService(android.content.Context.WIFI_SERVICE);
            // isWpa3SaeSupported exists from API 29, so older phones and any failure leave wpa3
            // false.
            wpa3 = wm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && wm.isWpa3SaeSupported();
        } catch (Exception ignored) {}
        // 3 is WPA3 only; 2 accepts either, so try WPA3 first where this phone speaks it;
        // anything else is joined as WPA2.
        boolean[] offer;
        // For example, security 2 on a phone with WPA3 gives {true, false}: WPA3 first, then WPA2;
        // security 3 gives only a WPA3 attempt even on a phone without it.
        if (security == SoftApConfiguration.SECURITY_TYPE_WPA3_SAE) offer = new boolean[] {true};
        else if (security == SoftApConfiguration.SECURITY_TYPE_WPA3_SAE_TRANSITION) offer = wpa3 ? new boolean[] {true, false} : new boolean[] {false};
        else offer = new boolean[] {false};
        Log.i(LOG, "joining " + ssid + " (security " + security + "), this phone "
                + (wpa3 ? "has" : "has no") + " WPA3");
        for (int i = 0; i < offer.length; i++) {
            // The share is clamped to 25..40 seconds: 60 over two attempts gives 30 each, 30 over
            // two is raised to 25 each (50 in all), and 100 in one attempt is capped at 40.
            int share = Math.max(25, timeoutSeconds / offer.length);
            share = Math.min(40, share);
            String r = joinAs(ssid, password, offer[i], share);
            // The first non-empty result wins; the later attempts are skipped.
            if (!r.isEmpty()) return r;
        }
        return "";
    }

    /** One attempt, as one kind of Wi-Fi. */
    private static String joinAs(String ssid, String password, boolean wpa3, int timeoutSeconds) {
        try {
            // Below API 29 there is no WifiNetworkSpecifier, so the old path runs and the wpa3
            // flag is not used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return joinTheOldWay(ssid, password, timeoutSeconds);

            // One network at a time: drop any earlier request before making a new one.
            leave();

            ConnectivityManager cm = (ConnectivityManager)
                    where.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // Reached after leave, so any earlier request is already gone even when this attempt
            // gives up here.
            if (cm == null) return "";

            android.net.wifi.WifiNetworkSpecifier.Builder builder =
                    new android.net.wifi.WifiNetworkSpecifier.Builder().setSsid(ssid);
            // The specifier is built for exactly one security kind, which is why join needs
            // separate attempts per kind.
            if (wpa3) builder.setWpa3Passphrase(password);
            else builder.setWpa2Passphrase(password);
            android.net.wifi.WifiNetworkSpecifier spec = builder.build();

            Log.i(LOG, "asking to join " + ssid + " as " + (wpa3 ? "WPA3" : "WPA2"));

            // No internet wanted: the other phone only gives us a local network.
            NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(spec)
                    .build();

            // A new lock per attempt; the callback goes into the static joined field so leave can
            // unregister it later.
            final Object lock = new Object();
            joined = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network net) {
                    synchronized (lock) {
                        // Set before notifyAll, so the waiter sees the network as soon as it
                        // wakes.
                        joinedTo = net;
                        // Pin this process's traffic to the joined network rather than
                        // whatever the phone would pick by default.
                        ConnectivityManager manager = (ConnectivityManager)
                                where.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                        // Binding routes every socket this process opens afterwards over the
                        // joined network, which has no internet capability.
                        if (manager != null) manager.bindProcessToNetwork(net);
                        lock.notifyAll();
                    }
                }
                @Override
                public void onUnavailable() {
                    // The notify wakes the waiter, but its loop ends only on a joined network or
                    // the deadline, so this attempt still runs until its share ends.
                    synchronized (lock) { joinedTo = null; lock.notifyAll(); }
                }
                @Override
                public void onLost(Network net) { joinedTo = null; }
            };

            // For specifier requests the system shows its own prompt to the user, and the callback
            // fires after that.
            cm.requestNetwork(req, joined);
            synchronized (lock) {
                long give_up = System.currentTimeMillis() + timeoutSeconds * 1000L;
                // Same timed-wait pattern as raise_: 400 ms waits rechecked against the deadline.
                while (joinedTo == null && System.currentTimeMillis() < give_up) {
                    lock.wait(400);
                }
            }

            if (joinedTo == null) {
                Log.w(LOG, "did not join " + ssid + " as " + (wpa3 ? "WPA3" : "WPA2") + " within " + timeoutSeconds + "s");
                // Unregisters this attempt's callback and unbinds, so the next offer in join
                // starts fresh.
                leave();
                return "";
            }
            Log.i(LOG, "joined " + ssid);
            // The Network's string form is returned; join treats any non-empty result as success.
            return String.valueOf(joinedTo);
        } catch (Exception e) {
            Log.w(LOG, "cannot join " + ssid, e);
            return "";
        }
    }

    /**
     * -1 means nothing was added the old way; leave removes the network stored here and resets it.
     */
    private static int oldId = -1;

    /**
     * The way for phones below Android 10: add the network by name and password, enable it,
     * and wait until the phone reports being on it.
     */
    private static String joinTheOldWay(String ssid, String password, int timeoutSeconds) {
        try {
            WifiManager wm = (WifiManager) where.getApplicationContext()
                    .getSystemService(android.content.Context.WIFI_SERVICE);
            if (wm == null) return "";
            // Gives the radio 1.5 seconds to come up before the network is added.
            if (!wm.isWifiEnabled()) { wm.setWifiEnabled(true); Thread.sleep(1500); }

            WifiConfiguration cfg = new WifiConfiguration();
            // WifiConfiguration expects the SSID and passphrase in double quotes; setting
            // preSharedKey makes it a WPA-PSK network.
            cfg.SSID = "\"" + ssid + "\"";
            cfg.preSharedKey = "\"" + password + "\"";

            // addNetwork returns -1 on failure, which is taken to mean the network is already
            // saved.
            oldId = wm.addNetwork(cfg);
            if (oldId < 0) {
                // Already known from an earlier join: use the saved one.
                for (WifiConfiguration c : wm.getConfiguredNetworks()) {
                    // Saved SSIDs are quoted, so quotes are stripped before comparing.
                    if (c.SSID != null && c.SSID.replace("\"", "").equals(ssid)) {
                        oldId = c.networkId;
                        break;
                    }
                }
            }
            if (oldId < 0) {
                Log.w(LOG, "could not add " + ssid);
                return "";
            }
            // Disconnect, enable with the other networks disabled, then reconnect, so the phone
            // moves off its current network onto this one.
            wm.disconnect();
            wm.enableNetwork(oldId, true);
            wm.reconnect();

            long give_up = System.currentTimeMillis() + timeoutSeconds * 1000L;
            while (System.currentTimeMillis() < give_up) {
                // getSSID reports a quoted name, stripped before comparing; checked every 500 ms
                // until the deadline.
                String now = String.valueOf(wm.getConnectionInfo().getSSID()).replace("\"", "");
                if (ssid.equals(now)) {
                    // Picks a Wi-Fi network to bind to and sets joinedTo, so onIt and addressOnIt
                    // work on this path too.
                    bindToWifi();
                    Log.i(LOG, "joined " + ssid + " the old way");
                    // The "old:" prefix marks this path's result; what matters to join is only
                    // that it is non-empty.
                    return "old:" + ssid;
                }
                Thread.sleep(500);
            }
            Log.w(LOG, "did not join " + ssid + " the old way");
            return "";
        } catch (Exception e) {
            Log.w(LOG, "cannot join " + ssid + " the old way", e);
            return "";
        }
    }

    /** Send this process's traffic over the first Wi-Fi network found. */
    private static void bindToWifi() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    where.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            // The first Wi-Fi network in getAllNetworks order is used; its name is not compared
            // with the one just joined.
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(net);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    cm.bindProcessToNetwork(net);
                    joinedTo = net;
                    return;
                }
            }
        } catch (Exception e) { Log.w(LOG, "cannot bind to the Wi-Fi", e); }
    }

    /** Is this phone's Wi-Fi radio switched on? True when that cannot be asked. */
    public static boolean wifiRadioOn() {
        try {
            WifiManager wm = (WifiManager) where.getApplicationContext()
                    .getSystemService(android.content.Context.WIFI_SERVICE);
            // A missing WifiManager also answers true.
            return wm == null || wm.isWifiEnabled();
        } catch (Exception e) { return true; }
    }

    /**
     * Is location switched on? Not the permission to use it - on/off.
     *
     * <p>From Android 12 on, and whenever it cannot be asked, the answer is yes.</p>
     */
    public static boolean locationOn() {
        try {
            // From API 31 the answer is yes without asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return true;
            android.location.LocationManager lm = (android.location.LocationManager)
                    where.getSystemService(android.content.Context.LOCATION_SERVICE);
            if (lm == null) return true;
            // isLocationEnabled exists from API 28; older phones count location as on when either
            // the GPS or the network provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
            return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) { return true; }
    }

    /** Release the other network. */
    public static synchronized void leave() {
        // Synchronized on the class, like lower, so the two never interleave.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    where.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Back to the normal road.
                cm.bindProcessToNetwork(null);
                // Unbinding happens even when no callback is registered.
                if (joined != null) cm.unregisterNetworkCallback(joined);
            }
        } catch (Exception ignored) {}
        // Forget a network we added the old way.
        if (oldId >= 0) {
            try {
                WifiManager wm = (WifiManager) where.getApplicationContext()
                        .getSystemService(android.content.Context.WIFI_SERVICE);
                if (wm != null) {
                    // Removes the network added or found the old way, saves the list and
                    // reconnects, so the phone can return to its usual network.
                    wm.removeNetwork(oldId);
                    wm.saveConfiguration();
                    wm.reconnect();
                }
            } catch (Exception e) { Log.w(LOG, "could not remove the network again", e); }
            // Reset even if removal failed, so a later leave does not try again.
            oldId = -1;
        }
        joined = null;
        joinedTo = null;
    }

    /**
     * True between a successful join and leave or a lost network.
     */
    public static boolean onIt() { return joinedTo != null; }

    /** This phone's IPv4 address on the network it joined, or "" if there is none. */
    public static String addressOnIt() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    where.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // Without a joined network there is nothing to look up.
            if (cm == null || joinedTo == null) return "";
            android.net.LinkProperties lp = cm.getLinkProperties(joinedTo);
            if (lp == null) return "";
            // The first IPv4 link address is returned; IPv6 addresses are skipped.
            for (android.net.LinkAddress la : lp.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address) {
                    return la.getAddress().getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return "";
    }


    /**
     * Maps the three known failure codes to sentences; any other code gets the general refusal.
     */
    private static String becauseOf(int reason) {
        if (reason == WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED)
            return "This phone does not allow hotspots.";
        if (reason == WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL)
            return "No free Wi-Fi channel for a hotspot just now.";
        if (reason == WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE)
            return "Another app is already using the Wi-Fi hardware.";
        return "The phone refused to start a hotspot.";
    }

    /**
     * kind comes from the static field, not a parameter, so it is whatever readNameAndPassword
     * last stored.
     */
    private static String said(JSONObject out, String ssid, String pw, String ip) {
        try {
            out.put("ok", true);
            out.put("ssid", ssid);
            out.put("password", pw);
            out.put("ip", ip);
            out.put("kind", kind);
        } catch (Exception e) { return "{\"ok\": false}"; }
        return out.toString();
    }

    /**
     * If put throws, a fixed minimal JSON text still reports the failure.
     */
    private static String no(JSONObject out, String why) {
        try { out.put("ok", false); out.put("why", why); }
        catch (Exception e) { return "{\"ok\": false}"; }
        return out.toString();
    }
}
