/*
 * Stand-in for the Bluetooth LE air between phones on this machine, which Robolectric's shadows
 * keep inside one process. While Radio's GATT server is open (it advertises), this phone leaves a
 * card in a shared folder (the jaldevel.air setting) naming its relay port on the loopback, its
 * name and its services. A phone that scans sees every other card as a scan result, close enough
 * for a tap; when Radio connects to it, its GATT client is joined through Robolectric's
 * BluetoothGatt shadow to the other phone's relay, which hands writes and reads to that phone's
 * GATT server callback and sends back what it answers. The air also carries knocks: a knock
 * leaves a file in the folder, and every phone there feels it once on its accelerometer as a
 * jolt of 5 g, as two phones knocked together both do.
 */
package com.JaldeVel.JaldeVel.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/** This phone's share of the air. */
public class Air {

    private static final int CLOSE = -40;

    private final ServerSocket relay;
    private final File room;
    private final File card;
    private final String name;
    private final Set<String> felt = new HashSet<>();
    private long lastScan;

    public Air(String name, File room) throws IOException {
        this.name = name;
        this.room = room;
        room.mkdirs();
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        card = new File(room, relay.getLocalPort() + ".phone");
        card.deleteOnExit();
        String[] before = room.list((dir, file) -> file.endsWith(".knock"));
        if (before != null) felt.addAll(Arrays.asList(before));
        Thread answering = new Thread(this::answer, "air-relay");
        answering.setDaemon(true);
        answering.start();
    }

    private static String addressOf(int port) {
        return String.format("02:00:00:00:%02X:%02X", (port >> 8) & 0xFF, port & 0xFF);
    }

    /** Radio's GATT server, open while it advertises. */
    private static BluetoothGattServer served() {
        try {
            Field served = Class.forName("com.JaldeVel.JaldeVel.Radio").getDeclaredField("served");
            served.setAccessible(true);
            return (BluetoothGattServer) served.get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Knocks this phone against the others in the air. */
    public void knock() throws IOException {
        File knock = new File(room, UUID.randomUUID() + ".knock");
        knock.deleteOnExit();
        Files.write(knock.toPath(), new byte[0]);
    }

    /** Each knock not felt yet, as one jolt to the accelerometer's listeners. */
    private synchronized void feelKnocks() {
        String[] knocks = room.list((dir, file) -> file.endsWith(".knock"));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (String knock : knocks == null ? new String[0] : knocks) {
            if (!felt.add(knock) || accelerometer == null) continue;
            Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[] {0, 0, 5 * SensorManager.GRAVITY_EARTH})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    /** On the main thread: lays out or takes back the card, and shows scanners the others. */
    public void pump() {
        BluetoothGattServer server = served();
        try {
            if (server != null && !card.exists()) {
                StringBuilder text = new StringBuilder(name);
                for (BluetoothGattService s : server.getServices()) text.append('\n').append(s.getUuid());
                Files.write(card.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            } else if (server == null && card.exists()) {
                card.delete();
            }
        } catch (IOException ignored) {
            // Tried again on the next pump.
        }
        feelKnocks();
        long now = SystemClock.uptimeMillis();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null || now - lastScan < 300) return;
        lastScan = now;
        List<ScanCallback> watching = new ArrayList<>(Shadows.shadowOf(scanner).getScanCallbacks());
        File[] cards = room.listFiles((dir, file) -> file.endsWith(".phone"));
        if (watching.isEmpty() || cards == null) return;
        for (File other : cards) {
            if (other.equals(card)) continue;
            try {
                List<String> lines = Files.readAllLines(other.toPath(), StandardCharsets.UTF_8);
                int port = Integer.parseInt(other.getName().replace(".phone", ""));
                BluetoothDevice device = adapter.getRemoteDevice(addressOf(port));
                Shadows.shadowOf(device).setGattConnectionInterceptor(gatt ->
                        new Handler(Looper.getMainLooper()).post(() -> connect(gatt, port)));
                ScanResult seen = new ScanResult(device, record(lines), CLOSE,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : watching) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
                }
            } catch (IOException | RuntimeException e) {
                // A card being written or taken back; seen on the next scan.
            }
        }
    }

    /** An advertisement with the card's services and name. */
    private static ScanRecord record(List<String> lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(2);
        bytes.write(0x01);
        bytes.write(0x06);
        for (String uuid : lines.subList(1, lines.size())) {
            UUID id = UUID.fromString(uuid);
            ByteBuffer le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            le.putLong(id.getLeastSignificantBits()).putLong(id.getMostSignificantBits());
            bytes.write(17);
            bytes.write(0x07);
            bytes.write(le.array(), 0, 16);
        }
        byte[] name = lines.get(0).getBytes(StandardCharsets.UTF_8);
        bytes.write(name.length + 1);
        bytes.write(0x09);
        bytes.write(name, 0, name.length);
        return ScanRecord.parseFromBytes(bytes.toByteArray());
    }

    private String ask(int port, String request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(5000);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(addressOf(relay.getLocalPort()) + " " + request);
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            if (answer == null || answer.equals("GONE")) throw new IOException("the phone is gone");
            return answer;
        }
    }

    /** Joins Radio's new GATT client to the other phone: its services, then the connection. */
    private void connect(BluetoothGatt gatt, int port) {
        ShadowBluetoothGatt shadow = Shadows.shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        try {
            for (String service : ask(port, "SERVICES").split(";")) {
                if (service.isEmpty()) continue;
                String[] parts = service.split("=", 2);
                BluetoothGattService mirror = new BluetoothGattService(UUID.fromString(parts[0]),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (String c : parts.length > 1 ? parts[1].split(",") : new String[0]) {
                    String[] field = c.split(":");
                    mirror.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(field[0]),
                            Integer.parseInt(field[1]), Integer.parseInt(field[2])));
                }
                shadow.addDiscoverableService(mirror);
            }
        } catch (IOException e) {
            app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        shadow.setGattCallback(new Relayed(app, port));
        gatt.connect();
    }

    /** Radio's callback, with each write carried to the other phone and its answers brought back. */
    private class Relayed extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final int port;

        Relayed(BluetoothGattCallback app, int port) {
            this.app = app;
            this.port = port;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            try {
                ask(port, "WRITE " + c.getUuid() + " " + Base64.encodeToString(c.getValue(), Base64.NO_WRAP));
                // What a read would give now, for the reads that follow the write.
                for (BluetoothGattService s : g.getServices()) {
                    for (BluetoothGattCharacteristic r : s.getCharacteristics()) {
                        if ((r.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) continue;
                        String value = ask(port, "READ " + r.getUuid()).substring("VALUE ".length());
                        r.setValue(Base64.decode(value, Base64.NO_WRAP));
                    }
                }
            } catch (IOException e) {
                status = BluetoothGatt.GATT_FAILURE;
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
                byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }
    }

    /** The relay: another phone's GATT client asks this phone's GATT server. */
    private void answer() {
        int request = 0;
        while (true) {
            try (Socket socket = relay.accept()) {
                String[] asked = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8)).readLine().split(" ");
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                BluetoothGattServer server = served();
                if (server == null) {
                    out.println("GONE");
                    continue;
                }
                feelKnocks(); // a knock reaches this phone before the other phone's Bluetooth does
                ShadowBluetoothGattServer shadow = Shadows.shadowOf(server);
                BluetoothGattServerCallback callback = shadow.getGattServerCallback();
                BluetoothDevice who = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(asked[0]);
                if (asked[1].equals("SERVICES")) {
                    StringBuilder all = new StringBuilder();
                    for (BluetoothGattService s : server.getServices()) {
                        all.append(s.getUuid()).append('=');
                        for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                            all.append(c.getUuid()).append(':').append(c.getProperties()).append(':')
                                    .append(c.getPermissions()).append(',');
                        }
                        all.append(';');
                    }
                    out.println(all);
                    continue;
                }
                BluetoothGattCharacteristic c = null;
                for (BluetoothGattService s : server.getServices()) {
                    if (c == null) c = s.getCharacteristic(UUID.fromString(asked[2]));
                }
                if (c == null) {
                    out.println("GONE");
                } else if (asked[1].equals("WRITE")) {
                    byte[] value = Base64.decode(asked[3], Base64.NO_WRAP);
                    try {
                        callback.onCharacteristicWriteRequest(who, ++request, c, false, true, 0, value);
                    } catch (RuntimeException sent) {
                        // The value was taken before the platform's own answer failed.
                    }
                    out.println("OK");
                } else {
                    shadow.clearResponses();
                    try {
                        callback.onCharacteristicReadRequest(who, ++request, 0, c);
                    } catch (RuntimeException sent) {
                        // The answer was taken before the platform's own send failed.
                    }
                    List<byte[]> answers = shadow.getResponses();
                    byte[] value = answers.isEmpty() || answers.get(answers.size() - 1) == null
                            ? new byte[0] : answers.get(answers.size() - 1);
                    out.println("VALUE " + Base64.encodeToString(value, Base64.NO_WRAP));
                }
            } catch (IOException | RuntimeException e) {
                if (relay.isClosed()) return;
            }
        }
    }
}
