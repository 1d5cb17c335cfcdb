/*
 * Hosts a WebView that loads the address returned by the Python "server" module's start call, and
 * offers static methods that ask for permissions, open settings and run document pickers through
 * the static showing reference. Pickers are asynchronous: pick or pickLandingFolder clear a done
 * flag and launch on the UI thread, the result callback fills the shared list or landing string
 * and sets the flag, and collect or landingChosen return null until that flag is set, then clear
 * it so each answer is read once. All picker state is guarded by the lock on picked. Static
 * methods other than needed do nothing, or return false or an empty string, while showing is null.
 */
package com.JaldeVel.JaldeVel;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the page served by the Python server, and asks for the
 * permissions, settings and files the page needs.
 */
public class MainActivity extends AppCompatActivity {

    /** The activity on screen, if there is one. */
    static MainActivity showing;

    /**
     * Python module object: started in onCreate, stopped in onDestroy.
     */
    private PyObject server;
    private WebView view;

    // What the last picker returned, waiting for the page to read.
    private final List<String> picked = new ArrayList<>();
    /**
     * Set once the file picker has answered or failed to open; cleared by pick before launching
     * and by collect after reading, so each answer is handed out once.
     */
    private boolean pickerRan = false;

    // The folder chosen to write into, as a tree link.
    private String landing = "";
    /**
     * Same done flag as pickerRan, for the landing folder picker, read by landingChosen.
     */
    private boolean landingRan = false;

    /**
     * All launchers are registered in onCreate through registerPickers, since AndroidX requires
     * registration before the activity is started.
     */
    private ActivityResultLauncher<String[]> askPermissions;
    private ActivityResultLauncher<Intent> turnOnBluetooth;
    private ActivityResultLauncher<String[]> pickFiles;
    private ActivityResultLauncher<Uri> pickFolder;
    private ActivityResultLauncher<Uri> pickLanding;
    private ActivityResultLauncher<String[]> pickMedia;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);

        // Keep the screen on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set before the pickers and the Python server start, so static calls made during startup
        // find this instance.
        showing = this;
        registerPickers();

        view = findViewById(R.id.view);
        WebSettings set = view.getSettings();
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        set.setSupportZoom(false);
        set.setBuiltInZoomControls(false);
        set.setDisplayZoomControls(false);
        set.setAllowFileAccess(false);
        set.setAllowContentAccess(false);

        // Never cache pages.
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Background shown before the page draws.
        view.setBackgroundColor(0xFF0B0D11);

        // Swallow long presses.
        view.setOnLongClickListener(v -> true);
        // The listener returning true consumes long presses, so no selection or context menu
        // appears.
        view.setLongClickable(false);
        view.setHapticFeedbackEnabled(false);

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest req) {
                Uri link = req.getUrl();
                if ("127.0.0.1".equals(link.getHost())) return false;
                try {
                    // An exception here, such as no app handling the link, becomes a short message
                    // instead of a crash.
                    startActivity(new Intent(Intent.ACTION_VIEW, link));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this,
                            "Nothing here can open that.", Toast.LENGTH_SHORT).show();
                }
                // Returned for every non-loopback link, so the WebView itself never leaves the
                // local page.
                return true;
            }
        });

        Radio.begin(getApplicationContext());
        FileBridge.begin(getApplicationContext());
        Hotspot.begin(getApplicationContext());

        // Python.start may run only once per process; a recreated activity reuses the running
        // interpreter.
        if (!Python.isStarted()) Python.start(new AndroidPlatform(this));
        server = Python.getInstance().getModule("server");

        // Whatever start returns is turned into a string and loaded as the page address.
        String address = server.callAttr("start").toString();
        view.loadUrl(address);

        askForWhatIsMissing();
    }

    /** Which permissions this phone needs to be asked for. */
    static String[] needed() {
        // Level 37 adds local network access by literal name; 33 to 36 use nearby Wi-Fi instead of
        // location; 31 and 32 pair the Bluetooth permissions with fine location; older phones need
        // only fine location. A level 32 phone gets four entries.
        if (Build.VERSION.SDK_INT >= 37) {
            return new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES,
                "android.permission.ACCESS_LOCAL_NETWORK",
            };
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES,
            };
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
            };
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /** Whether every needed permission is granted. */
    public static boolean granted() {
        // Read once into a local so the loop cannot see showing become null halfway.
        MainActivity app = showing;
        // With no activity there is no context to check, so this counts as not granted.
        if (app == null) return false;
        for (String p : needed()) {
            if (ContextCompat.checkSelfPermission(app, p) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /** Asks again for whatever permission is still missing. */
    public static void askAgain() {
        MainActivity app = showing;
        // Launchers must be used on the UI thread, so the prompt is posted there.
        if (app != null) app.runOnUiThread(app::askForWhatIsMissing);
    }

    private void askForWhatIsMissing() {
        if (granted()) {
            // With everything granted no prompt opens, so Radio is told directly; after a prompt
            // Radio.refresh runs instead.
            Radio.permissionsArrived();
            return;
        }
        askPermissions.launch(needed());
    }

    /** Open what the named problem needs: a permission prompt or a setting. */
    public static void fix(String which) {
        MainActivity app = showing;
        if (app == null) return;
        app.runOnUiThread(() -> {
            try {
                // Values other than the four names do nothing.
                if ("permission".equals(which)) {
                    app.askForWhatIsMissing();
                } else if ("bluetooth".equals(which)) {
                    // Missing permissions are asked for first instead of the Bluetooth request;
                    // fix must then be called again.
                    if (!granted()) { app.askForWhatIsMissing(); return; }
                    app.turnOnBluetooth.launch(
                            new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                } else if ("location".equals(which)) {
                    app.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else if ("wifi".equals(which)) {
                    // On level 29 and up a settings panel opens over the app; older phones get the
                    // full Wi-Fi screen.
                    app.startActivity(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? Settings.Panel.ACTION_WIFI
                            : Settings.ACTION_WIFI_SETTINGS));
                }
            } catch (Exception e) {
                Toast.makeText(app, "This phone would not open that setting.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void registerPickers() {
        askPermissions = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                states -> Radio.refresh());
        turnOnBluetooth = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                r -> Radio.refresh());

        pickFiles = registerForActivityResult(
                new ActivityResultContracts.OpenMultipleDocuments(), this::keep);
        pickFolder = registerForActivityResult(
                new ActivityResultContracts.OpenDocumentTree(), tree -> {
                    // The tree is wrapped as a one-item list so keep treats it like files; a
                    // cancelled picker gives an empty list and collect returns "".
                    List<Uri> one = new ArrayList<>();
                    if (tree != null) one.add(tree);
                    keep(one);
                });
        pickMedia = registerForActivityResult(
                new ActivityResultContracts.OpenMultipleDocuments(), this::keep);

        // The folder to write into; read and write access is kept.
        pickLanding = registerForActivityResult(
                new ActivityResultContracts.OpenDocumentTree(), tree -> {
            // Uses the picked lock so landingChosen never reads landing and landingRan out of
            // step.
            synchronized (picked) {
                landing = "";
                if (tree != null) {
                    try {
                        // If the write grant fails, landing stays "" but landingRan is still set,
                        // so the reader gets "" for no usable folder.
                        getContentResolver().takePersistableUriPermission(tree,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        landing = tree.toString();
                    } catch (SecurityException e) {
                        landing = "";
                    }
                }
                landingRan = true;
            }
        });
    }

    private void keep(List<Uri> chosen) {
        synchronized (picked) {
            // Cleared first so a cancelled picker, which gives null, yields an empty answer.
            picked.clear();
            if (chosen != null) {
                for (Uri u : chosen) {
                    try {
                        getContentResolver().takePersistableUriPermission(u,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException ignored) {
                        // Not every provider grants persistable access.
                    }
                    // Added even when the persistable grant failed, so access may last only for
                    // this session.
                    picked.add(u.toString());
                }
            }
            pickerRan = true;
        }
    }

    /** Open "folder", "media" or else the file picker, and keep the answer for collect(). */
    public static void pick(String what) {
        MainActivity app = showing;
        if (app == null) return;
        // Reset on the caller's thread before the launch is posted, so an immediate collect
        // returns null instead of the previous answer.
        synchronized (app.picked) { app.picked.clear(); app.pickerRan = false; }
        app.runOnUiThread(() -> {
            try {
                if ("folder".equals(what)) app.pickFolder.launch(null);
                else if ("media".equals(what)) app.pickMedia.launch(new String[]{"image/*", "video/*"});
                else app.pickFiles.launch(new String[]{"*/*"});
            } catch (Exception e) {
                Toast.makeText(app, "This phone has no file picker.",
                        Toast.LENGTH_SHORT).show();
                // Marked done on failure so collect returns "" instead of null forever.
                synchronized (app.picked) { app.pickerRan = true; }
            }
        });
    }

    /** Keeps the screen on when asked to. */
    public static void keepAwake(boolean on) {
        MainActivity app = showing;
        if (app == null) return;
        app.runOnUiThread(() -> {
            // Only adds the flag; false leaves the screen-on flag from onCreate in place.
            if (on) app.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /** Opens the picker for a folder to write into. */
    public static void pickLandingFolder() {
        MainActivity app = showing;
        if (app == null) return;
        synchronized (app.picked) { app.landing = ""; app.landingRan = false; }
        app.runOnUiThread(() -> {
            try {
                app.pickLanding.launch(null);
            } catch (Exception e) {
                synchronized (app.picked) { app.landingRan = true; }
            }
        });
    }

    /** What the folder picker returned, or null if it is still open. */
    public static String landingChosen() {
        MainActivity app = showing;
        // "" means no activity, while null means the picker is still open.
        if (app == null) return "";
        synchronized (app.picked) {
            if (!app.landingRan) return null;
            app.landingRan = false;
            return app.landing;
        }
    }

    /** What the last picker returned, or null while it is still open. */
    public static String collect() {
        MainActivity app = showing;
        if (app == null) return "";
        synchronized (app.picked) {
            if (!app.pickerRan) return null;
            app.pickerRan = false;
            // URIs are joined by newlines, so two picks give "uriA\nuriB" and a cancel gives "".
            return String.join("\n", app.picked);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tell the page the user came back, e.g. from a settings screen.
        if (view != null) view.evaluateJavascript("window.cameBack && cameBack()", null);
    }

    @Override
    protected void onDestroy() {
        Radio.stop();
        if (server != null) {
            // Errors from stop are ignored so the rest of the teardown still runs.
            try { server.callAttr("stop"); } catch (Exception ignored) { }
        }
        // Cleared only if no newer activity has replaced this one, so that newer reference stays.
        if (showing == this) showing = null;
        super.onDestroy();
    }
}
