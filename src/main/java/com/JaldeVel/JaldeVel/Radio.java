/*
 * Runs one side of a two-phone Bluetooth LE handshake, picked by setRole. In "send" it scans for
 * the SERVICE advertisement and, once a sighting is fresh, strong enough and, if required, just
 * after an accelerometer knock, connects, raises the MTU, writes a JSON message to KNOCK and reads
 * INBOX. In "get" it advertises and runs a GATT server that records what is written and builds the
 * INBOX reply in inboxFor. All state is static and shared between UI calls and Bluetooth and
 * sensor callbacks, mostly under the class lock. begin must run before any role is set; results
 * and errors are left for status to report.
 */
package com.JaldeVel.JaldeVel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Bluetooth LE link between two phones. The sending phone scans for the
 * receiving one, connects when close enough, writes its key and reads back
 * where to send. The receiving phone advertises a GATT service that answers.
 */
public class Radio {

    /**
     * SERVICE serves as both the scan filter and the advertised UUID, so the sender only reports
     * phones running the get side; the sender writes KNOCK and then reads INBOX.
     */
    private static final UUID SERVICE = UUID.fromString("0000a1e5-0000-1000-8000-00805f9b34fb");
    private static final UUID KNOCK = UUID.fromString("0000a1e6-0000-1000-8000-00805f9b34fb");
    private static final UUID INBOX = UUID.fromString("0000a1e7-0000-1000-8000-00805f9b34fb");

    // What this phone is set up to do
    private static boolean needKnock = false;       // require the physical knock
    /**
     * Only "send" and "get" start anything; any other string is stored but leaves the radio doing
     * nothing.
     */
    private static String role = "idle";            // idle | get | send
    private static boolean open = false;             // is the inbox serving
    /**
     * inboxFor adds key and name to this text, or falls back to other answers when it is empty or
     * "{}".
     */
    private static String inbox = "";                 // what a reader of the inbox is offered
    private static String outbox = "";                // network details sent along with the key
    /**
     * Holds the "net" object from the sender's write, serialised again; while it is non-empty,
     * inboxFor answers with "joining" unless the inbox already names an ssid.
     */
    private static String incoming = "";              // network details the sender wrote in

    // What has been seen of the other phone
    private static int peerStrength = -127;
    /**
     * With peerStrength at -127, a peerSeen of 0 means no sighting: now minus 0 is far over
     * STILL_THERE, so reachOut and status treat the peer as gone.
     */
    private static long peerSeen = 0;
    private static String peerName = "";
    /**
     * Set by FEEL on either side: on the sender it gates reachOut, on the receiver it gates
     * inboxFor.
     */
    private static long knockedAt = 0;               // when this phone was knocked
    /**
     * Set on the receiver when a KNOCK write arrives and read through peerKnock; setRole resets it
     * to 0.
     */
    private static long peerKnockedAt = 0;           // when the other phone was knocked

    // What needs saying
    private static volatile String tapped = "", trouble = "", stage = "";
    /**
     * The GIVE_UP timer checks this so that a tap that got its answer is not reported as stalled.
     */
    private static boolean tapWorked = false;

    // Largest write the link takes: the MTU less 3 bytes of header.
    private static volatile int room = 20;
    private static long lastTapAt = 0;              // one tap at a time
    private static final int CLOSE_ENOUGH = -55;    // dBm
    /**
     * Example: knock at t=1000 ms, so a scan result at 1350 may reach out and one at 1450 may not.
     */
    private static final long TOGETHER = 400;       // ms of grace between knocking and tapping
    private static final long GIVE_UP = 8000;       // ms a tap may take before it is given up
    private static final long STILL_THERE = 2500;   // ms before a sighting goes stale

    private static BluetoothManager manager;
    private static BluetoothAdapter adapter;
    private static BluetoothLeScanner scanner;
    private static BluetoothLeAdvertiser advertiser;
    private static BluetoothGattServer served;
    /**
     * connectGatt runs on the main handler, so this field is assigned there and the GIVE_UP timer
     * that closes it also runs there.
     */
    private static BluetoothGatt talking;           // the tap's connection, touched on main only
    private static Handler main;
    private static Context where;
    private static SensorManager sensors;
    /**
     * Mirrors whether FEEL is registered, so listenForKnocks can skip calls that would not change
     * anything.
     */
    private static boolean listening = false;

    // The knock
    private static final SensorEventListener FEEL = new SensorEventListener() {
        // A knock needs the reading's magnitude to differ from 9.81 m/s² by more than 24.5. A
        // magnitude cannot fall that far below gravity, so in practice only readings above about
        // 34.3 m/s² count.
        @Override public void onSensorChanged(SensorEvent e) {
            float x = e.values[0], y = e.values[1], z = e.values[2];
            double g = Math.sqrt(x * x + y * y + z * z);
            // A jolt of more than 2.5 g beyond gravity counts as a knock
            if (Math.abs(g - SensorManager.GRAVITY_EARTH) > 2.5 * SensorManager.GRAVITY_EARTH) {
                knockedAt = System.currentTimeMillis();
                // On the sending phone a knock tries to connect at once instead of waiting for the
                // next scan result inside the TOGETHER window.
                if ("send".equals(role)) {
                    reachOut();
                }
            }
        }
        @Override public void onAccuracyChanged(Sensor s, int a) { }
    };

    /**
     * Must run before setRole or refresh. A missing BluetoothManager leaves adapter null, so
     * usable stays false and no role starts.
     */
    static void begin(Context ctx) {
        where = ctx;
        main = new Handler(Looper.getMainLooper());
        manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Clearing role first defeats setRole's same-role early return, so the current role's scanning
     * or advertising is stopped and started again.
     */
    public static void refresh() {
        String was = role;
        role = "idle";
        setRole(was);
    }

    static void permissionsArrived() {
        refresh();
    }

    /**
     * Does nothing when the listener is already in the requested state. If there is no
     * accelerometer, listening stays false and knockedAt is never set.
     */
    private static void listenForKnocks(boolean on) {
        if (sensors == null || on == listening) {
            return;
        }
        if (on) {
            Sensor s = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (s != null) {
                sensors.registerListener(FEEL, s, SensorManager.SENSOR_DELAY_GAME);
                listening = true;
            }
        } else {
            sensors.unregisterListener(FEEL);
            listening = false;
        }
    }

    // --- The commands -----------------------------------------------------

    public static synchronized void setRole(String r) {
        if (r == null) r = "idle";
        if (r.equals(role)) return;

        stopScanning();
        stopAdvertising();

        role = r;
        peer = null;
        peerStrength = -127;
        peerSeen = 0;
        peerKnockedAt = 0;
        trouble = "";

        // The role is still recorded here, so a later refresh can start it once Bluetooth is on
        // and MainActivity.granted returns true.
        if (!usable()) {
            listenForKnocks(false);
            return;
        }
        // Listen for knocks only while a knock is required and a role is active
        listenForKnocks(needKnock && !"idle".equals(role));

        if ("send".equals(role)) {
            startScanning();
        } else if ("get".equals(role)) {
            startAdvertising();
        }
    }

    /**
     * Text that is not a JSON object makes the payload build in onServicesDiscovered throw, and
     * that tap disconnects.
     */
    public static synchronized void setOutbox(String json) {
        outbox = json == null ? "" : json;
    }

    /** Network details the other phone sent, if any. */
    public static synchronized String incoming() {
        return incoming;
    }

    public static synchronized void clearIncoming() {
        incoming = "";
    }

    /**
     * Takes effect at once for the current role without restarting it.
     */
    public static synchronized void setNeedKnock(boolean on) {
        needKnock = on;
        listenForKnocks(on && !"idle".equals(role));
    }

    /**
     * While false, inboxFor refuses every read with a "no:" answer.
     */
    public static synchronized void setOpen(boolean on) {
        open = on;
    }

    public static synchronized void setInbox(String json) {
        inbox = json == null ? "" : json;
    }

    // --- Sending: scanning ------------------------------------------------

    private static BluetoothDevice peer;

    /**
     * setRole calls this before starting a role; status reports the adapter and permission parts
     * separately.
     */
    public static boolean usable() {
        return adapter != null && adapter.isEnabled() && MainActivity.granted();
    }

    /**
     * Only called by setRole after usable passes. The SERVICE filter means WATCHING sees only
     * get-side phones, and low latency with no report delay delivers each advertisement as it
     * comes.
     */
    private static void startScanning() {
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            trouble = "This phone cannot scan for Bluetooth.";
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
        try {
            scanner.startScan(filters, settings, WATCHING);
        } catch (Exception e) {
            trouble = "Bluetooth would not start scanning.";
        }
    }

    /**
     * Errors are swallowed so that setRole's teardown always goes on to stopAdvertising.
     */
    private static void stopScanning() {
        if (scanner != null) {
            try {
                scanner.stopScan(WATCHING);
            } catch (Exception ignore) { }
            scanner = null;
        }
    }

    private static final ScanCallback WATCHING = new ScanCallback() {
        // Each result overwrites the single remembered peer, so with two receiving phones in range
        // the one reported last is the one reached for.
        @Override public void onScanResult(int type, ScanResult r) {
            if (r == null || r.getDevice() == null) return;
            peer = r.getDevice();
            peerStrength = r.getRssi();
            peerSeen = System.currentTimeMillis();
            peerName = r.getScanRecord() == null ? null : r.getScanRecord().getDeviceName();
            if (peerName == null) peerName = "the other phone";

            // Any earlier trouble message is cleared once a sighting is close enough.
            if (peerStrength >= CLOSE_ENOUGH) {
                trouble = "";
            }
            // With a knock required, only reach out right after a knock
            if (!needKnock || (System.currentTimeMillis() - knockedAt) < TOGETHER) {
                // reachOut repeats the knock test along with the freshness, closeness and
                // in-progress checks, so calling it on every result starts at most one tap.
                reachOut();
            }
        }

        @Override public void onScanFailed(int code) {
            trouble = "Bluetooth would not scan (" + code + ").";
        }
    };

    // --- Sending: connecting ----------------------------------------------

    /** Connects to the phone last seen, if it is close, knocked when needed, and no tap is under way. */
    private static synchronized void reachOut() {
        // Called from both the scan and sensor callbacks. The class lock makes the test and set of
        // lastTapAt one step, so two near-simultaneous triggers start one tap. Example: peer at
        // -50 dBm seen 1 s ago with a knock 200 ms ago passes; at -60 dBm it returns.
        long now = System.currentTimeMillis();
        BluetoothDevice device = peer;
        if (device == null || (now - peerSeen) > STILL_THERE) {
            return;
        }
        if (peerStrength < CLOSE_ENOUGH) {
            return; // too far away
        }
        if (needKnock && (now - knockedAt) > TOGETHER) {
            return; // no recent knock
        }
        // This 12000 ms lockout outlasts GIVE_UP, so a new tap starts no sooner than 4 s after the
        // previous one would have been given up.
        if (now - lastTapAt < 12000) {
            return; // a tap is already under way
        }
        lastTapAt = now;
        tapWorked = false;
        stage = "Close enough -- connecting";
        // Reset so an MTU won on an earlier link does not carry over if this one is never raised.
        room = 20;

        main.post(() -> talking = device.connectGatt(where, false, TALK));

        // Give up on this tap if it has not finished in time
        main.postDelayed(() -> {
            synchronized (Radio.class) {
                if (lastTapAt == now && !tapWorked && !stage.isEmpty()) {
                    trouble = "No answer from the other phone at \"" + stage
                            + "\". Hold them together and try again.";
                    stage = "";
                    if (talking != null) {
                        talking.disconnect();
                        talking.close();
                    }
                }
            }
        }, GIVE_UP);
    }

    private static final BluetoothGattCallback TALK = new BluetoothGattCallback() {
        // When requestMtu returns false, no onMtuChanged will follow, so discovery starts here
        // with the default room.
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                stage = "Connected -- making room";
                if (!g.requestMtu(517)) {
                    room = 20;
                    stage = "Connected -- looking for JaldeVel";
                    g.discoverServices();
                }
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                // Only drops during "Close..." or "Connected..." stages are reported here. A drop
                // in a later non-empty stage is left to the GIVE_UP timer, and after success stage
                // no longer matches.
                if (stage.startsWith("Connected") || stage.startsWith("Close")) {
                    stage = "";
                    trouble = "The other phone dropped the connection. Hold them together and try again.";
                }
                // Each disconnect closes the client handle, so every tap uses a fresh connectGatt.
                g.close();
            }
        }

        // Example: a negotiated MTU of 517 gives room 514; a failed request falls back to 20.
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            room = status == BluetoothGatt.GATT_SUCCESS ? (mtu - 3) : 20;
            stage = "Connected -- looking for JaldeVel";
            g.discoverServices();
        }

        // Builds one JSON message with the knock flag, the value Crypto.myPublicKey returns, the
        // model and any outbox network. It is sent only if its UTF-8 size fits in room.
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService s = g.getService(SERVICE);
            if (s == null) {
                stage = "";
                trouble = "That phone is not running JaldeVel's Get.";
                g.disconnect();
                return;
            }
            BluetoothGattCharacteristic c = s.getCharacteristic(KNOCK);
            if (c == null) {
                stage = "";
                trouble = "That phone is running a different version of JaldeVel.";
                g.disconnect();
                return;
            }
            stage = "Swapping keys";
            String payload;
            try {
                JSONObject message = new JSONObject();
                message.put("knocked", true);
                message.put("key", Crypto.myPublicKey());
                message.put("name", Build.MODEL);
                // outbox is read under the lock because setOutbox writes it under the same lock.
                synchronized (Radio.class) {
                    if (!outbox.isEmpty()) {
                        message.put("net", new JSONObject(outbox));
                    }
                }
                payload = message.toString();
            } catch (Exception e) {
                g.disconnect();
                return;
            }
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            // Example: a 300-byte message is refused at room 20 but goes at room 514.
            if (bytes.length > room) {
                stage = "";
                trouble = "This link is too small to carry the key ("
                        + bytes.length + " bytes, room for " + room + ").";
                g.disconnect();
                return;
            }
            c.setValue(bytes);
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (!g.writeCharacteristic(c)) {
                stage = "";
                trouble = "The other phone would not take the key. Hold them together and try again.";
                g.disconnect();
            }
        }

        // Only a successful write leads on to reading INBOX, which the receiver fills in after it
        // has seen the key.
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                stage = "";
                trouble = "The key did not get across (" + status + ").";
                g.disconnect();
                return;
            }
            BluetoothGattService s = g.getService(SERVICE);
            BluetoothGattCharacteristic inbox = s == null ? null : s.getCharacteristic(INBOX);
            if (inbox == null) {
                stage = "";
                g.disconnect();
                return;
            }
            stage = "Asking where to send";
            g.readCharacteristic(inbox);
        }

        // The reply is sorted by prefix. The receiver's own "not on Wi-Fi" fallback becomes a
        // no_wifi JSON built by hand, with quotes stripped from peerName so the text stays valid.
        // Other "no:" replies become trouble without the prefix. An empty reply means the other
        // phone is not open. Anything else is taken as the answer.
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] bytes = c.getValue();
            String body = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
            synchronized (Radio.class) {
                if (body.startsWith("no:Their phone is not on Wi-Fi")) {
                    tapped = "{\"no_wifi\":true,\"name\":\"" + peerName.replace("\"", "") + "\"}";
                    trouble = "";
                    tapWorked = true;
                    stage = "Not on the same Wi-Fi -- bringing up JaldeVel's own";
                } else if (body.isEmpty() || body.startsWith("no:")) {
                    trouble = body.startsWith("no:") ? body.substring(3) : "The other phone is not open yet.";
                    stage = "";
                } else {
                    tapped = body;
                    trouble = "";
                    tapWorked = true;
                    stage = "Starting the transfer over Wi-Fi";
                }
            }
            // Every outcome disconnects, and the STATE_DISCONNECTED branch then closes the handle.
            g.disconnect();
        }
    };

    // --- Getting: advertising and answering -------------------------------

    private static void startAdvertising() {
        // The GATT server opens before advertising starts, so a sender that connects on the first
        // advertisement finds the service. Low transmit power shortens the range at which this
        // phone is seen.
        advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            trouble = "This phone cannot be found over Bluetooth.";
            return;
        }
        openTheDesk();

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW)
                .setConnectable(true)
                .build();

        // Without the device name, the sender's getDeviceName gives null and it calls this phone
        // "the other phone".
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(SERVICE))
                .build();
        try {
            advertiser.startAdvertising(settings, data, SHOUTING);
        } catch (Exception e) {
            trouble = "Bluetooth would not start advertising.";
        }
    }

    /**
     * Closing the server as well means leaving the get role drops the service; openTheDesk builds
     * it again on the next start.
     */
    private static void stopAdvertising() {
        if (advertiser != null) {
            try {
                advertiser.stopAdvertising(SHOUTING);
            } catch (Exception ignore) { }
            advertiser = null;
        }
        if (served != null) {
            try {
                served.close();
            } catch (Exception ignore) { }
            served = null;
        }
    }

    /**
     * Advertising failures arrive here asynchronously, after startAdvertising has returned.
     */
    private static final AdvertiseCallback SHOUTING = new AdvertiseCallback() {
        @Override public void onStartFailure(int code) {
            trouble = code == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED
                    ? "This phone cannot be found over Bluetooth."
                    : "Bluetooth would not advertise (" + code + ").";
        }
    };

    /**
     * Does nothing while a server exists. KNOCK can only be written and INBOX only read, matching
     * the sender's single write then single read.
     */
    private static void openTheDesk() {
        if (served != null || manager == null) {
            return;
        }
        served = manager.openGattServer(where, ANSWERING);
        if (served == null) {
            trouble = "Bluetooth would not open.";
            return;
        }
        BluetoothGattService s = new BluetoothGattService(
                SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic k = new BluetoothGattCharacteristic(
                KNOCK,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        s.addCharacteristic(k);

        BluetoothGattCharacteristic i = new BluetoothGattCharacteristic(
                INBOX,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        s.addCharacteristic(i);

        served.addService(s);
    }

    private static final BluetoothGattServerCallback ANSWERING = new BluetoothGattServerCallback() {
        // A write to KNOCK with a value is parsed as JSON to record the knock time, name, peer key
        // and network. Malformed text is ignored, and the response below still reports success.
        @Override public void onCharacteristicWriteRequest(BluetoothDevice who, int id,
                BluetoothGattCharacteristic c, boolean prep, boolean respond, int offset, byte[] value) {
            if (KNOCK.equals(c.getUuid()) && value != null) {
                synchronized (Radio.class) {
                    try {
                        JSONObject message = new JSONObject(new String(value, StandardCharsets.UTF_8));
                        peerKnockedAt = System.currentTimeMillis();
                        peerName = message.optString("name", "the other phone");
                        Crypto.theirPublicKey(message.optString("key", ""));

                        JSONObject net = message.optJSONObject("net");
                        incoming = net == null ? "" : net.toString();
                    } catch (Exception ignore) { }
                }
            }
            // A response is sent only when the client asked for one; the sender's
            // WRITE_TYPE_DEFAULT write asks for it.
            if (respond && served != null) {
                served.sendResponse(who, id, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
        }

        // The answer is rebuilt on every request and sliced at the requested offset for long
        // reads. Example: a 30-byte answer read at offset 22 returns 8 bytes, offset 30 returns
        // none, and offset 31 is rejected.
        @Override public void onCharacteristicReadRequest(BluetoothDevice who, int id, int offset,
                BluetoothGattCharacteristic c) {
            if (served == null) return;
            byte[] all = inboxFor().getBytes(StandardCharsets.UTF_8);
            if (offset > all.length) {
                served.sendResponse(who, id, BluetoothGatt.GATT_INVALID_OFFSET, 0, null);
                return;
            }
            byte[] part = new byte[all.length - offset];
            System.arraycopy(all, offset, part, 0, part.length);
            served.sendResponse(who, id, BluetoothGatt.GATT_SUCCESS, offset, part);
        }
    };

    /**
     * Answers in order of precedence: closed, no recent local knock, inbox naming an ssid,
     * sender's own network, any other inbox, then a no_wifi offer. The knock window is TOGETHER
     * plus GIVE_UP, 8400 ms.
     */
    private static synchronized String inboxFor() {
        long now = System.currentTimeMillis();
        if (!open) {
            return "no:Their phone is not open yet -- swipe to open it.";
        }
        // The sender reaches out within TOGETHER of the knock, and connecting, making room,
        // discovery and the key's write all come before this read, for up to GIVE_UP.
        if (needKnock && (now - knockedAt) > TOGETHER + GIVE_UP) {
            return "no:Knock the phones together, both at once.";
        }
        
        // The inbox already names a Wi-Fi network
        if (inbox.contains("\"ssid\"")) {
            // The ssid test is a plain text search; if the inbox then fails to parse, it is
            // offered unchanged, without key or name.
            try {
                JSONObject answer = new JSONObject(inbox);
                answer.put("key", Crypto.myPublicKey());
                answer.put("name", Build.MODEL);
                return answer.toString();
            } catch (Exception ignore) {
                return inbox;
            }
        }

        // The sender brought its own network; answer that this phone joins it
        if (!incoming.isEmpty()) {
            try {
                JSONObject answer = new JSONObject();
                answer.put("joining", true);
                answer.put("key", Crypto.myPublicKey());
                answer.put("name", Build.MODEL);
                return answer.toString();
            } catch (Exception ignore) {
                return "no:Could not answer.";
            }
        }
        
        // An inbox of "{}" counts as empty and falls through to the no_wifi answer.
        if (!inbox.isEmpty() && !"{}".equals(inbox)) {
            try {
                JSONObject answer = new JSONObject(inbox);
                answer.put("key", Crypto.myPublicKey());
                answer.put("name", Build.MODEL);
                return answer.toString();
            } catch (Exception ignore) {
                return inbox;
            }
        }
        
        // The catch string matches the prefix that onCharacteristicRead on the sender turns into a
        // no_wifi result.
        try {
            JSONObject answer = new JSONObject();
            answer.put("no_wifi", true);
            answer.put("key", Crypto.myPublicKey());
            answer.put("name", Build.MODEL);
            return answer.toString();
        } catch (Exception ignore) {
            return "no:Their phone is not on Wi-Fi.";
        }
    }

    // --- Status -----------------------------------------------------------

    public static synchronized String status() {
        // Takes one snapshot under the class lock. "close" needs a fresh sighting as well as
        // enough strength, and "knocked" stays true for 1200 ms after a knock on this phone.
        JSONObject s = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            s.put("role", role);
            s.put("open", open);
            s.put("bluetooth", adapter != null && adapter.isEnabled());
            s.put("permitted", MainActivity.granted());
            s.put("close", peer != null && (now - peerSeen) < STILL_THERE && peerStrength >= CLOSE_ENOUGH);
            s.put("seen", peer != null && (now - peerSeen) < STILL_THERE);
            s.put("strength", peerStrength);
            s.put("name", peerName);
            s.put("knocked", (now - knockedAt) < 1200);
            s.put("tapped", tapped);
            s.put("trouble", trouble);
            s.put("stage", stage);
            s.put("incoming", incoming);
            s.put("outbox", !outbox.isEmpty());
        } catch (Exception e) {
            return "{}";
        }
        return s.toString();
    }

    /**
     * Resets the answer so status stops reporting the last tap's result.
     */
    public static synchronized void clearTap() {
        tapped = "";
    }

    /**
     * Clearing stage also keeps a pending GIVE_UP timer from reporting the current tap.
     */
    public static synchronized void clearStage() {
        stage = "";
    }

    public static synchronized void clearTrouble() {
        trouble = "";
    }

    /**
     * Stays 0 until a KNOCK write arrives in the current role, since setRole resets it.
     */
    public static synchronized long peerKnock() {
        return peerKnockedAt;
    }

    /**
     * The explicit call is needed because setRole returns early when the role is already "idle"
     * and would then leave the knock listener as it was.
     */
    static void stop() {
        setRole("idle");
        listenForKnocks(false);
    }
}
