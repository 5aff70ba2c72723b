package com.valbeno.dronehunter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host for a run of the app outside a phone: Robolectric launches the manifest's launcher
 * activity and this class plays the phone's part from the steps in the system property
 * {@code host} (";"-separated, each key=value, run in order):
 * <pre>
 *   rtl-tcp=HOST:PORT   the app's rtl_tcp setting (before launch)
 *   pref=KEY=VALUE      any string setting in cgdh_relay (before launch)
 *   link=URI            open a setup link in ConfigureActivity instead of the launcher
 *   wifi=FILE           Wi-Fi scan results: SSID|BSSID|dBm|MHz|capabilities[|hex of a vendor element body]
 *   ble=FILE            BLE advertisements: MAC|dBm|hex of the advertising data[|sensor PIN: the device
 *                       answers over GATT as a sensor with that operator PIN]
 *   wav=FILE            the microphone plays this 16-bit PCM WAV (looped)
 *   fix=LAT,LON         a location fix
 *   tap=TEXT            click the view (or dialog button, or checkbox) whose text contains TEXT
 *   type=HINT=VALUE     type VALUE into the field whose hint (or current text) contains HINT
 *   pick=FILE           answer the screen's open-document request with this file
 *   cmd=CMD             a TestControlReceiver broadcast with that cmd extra
 *   say=PHRASE          the speech recognizer hears PHRASE
 *   wait=SECONDS        let the app run
 *   shot=FILE.png       screenshot of the top window
 *   print               print the screen
 * </pre>
 * Run: {@code mvn -B -ntp test -Dtest=AppHost -Dhost="rtl-tcp=127.0.0.1:1234;tap=ADS-B;wait=5;print"}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public class AppHost {
    private Application app;
    private Activity activity;
    /** Builds the shown activity; a recreate() (e.g. a mode change) puts a new instance in it. */
    private org.robolectric.android.controller.ActivityController<? extends Activity> controller;
    private int toastsSeen, spokenSeen;

    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.RECORD_AUDIO);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        com.valbeno.dronehunter.aviation.AircraftLookup.setEnabled(false);
        // The phone has a speech recognition service installed.
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.serviceInfo = new android.content.pm.ServiceInfo();
        ri.serviceInfo.packageName = "com.example.recognizer";
        ri.serviceInfo.name = "com.example.recognizer.Service";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.speech.RecognitionService.SERVICE_INTERFACE), ri);
        // The phone's LAN is not this machine's: no sweep of the host's own subnet for sensors.
        prefs().edit().putBoolean("status_autodiscover", false).commit();
        String spec = System.getProperty("host", "print");
        for (String step : spec.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            int eq = step.indexOf('=');
            String key = eq < 0 ? step : step.substring(0, eq), val = eq < 0 ? "" : step.substring(eq + 1);
            System.out.println("\n>>> " + step);
            if (activity == null && !key.equals("rtl-tcp") && !key.equals("pref")) launch(key.equals("link") ? val : null);
            switch (key) {
                case "rtl-tcp": prefs().edit().putString(HunterEngine.PREF_RTL_TCP, val).commit(); break;
                case "pref": { int e2 = val.indexOf('='); prefs().edit().putString(val.substring(0, e2), val.substring(e2 + 1)).commit(); break; }
                case "link": break;
                case "wifi": wifi(val); break;
                case "ble": ble(val); break;
                case "wav": wav(val); break;
                case "fix": fix(val); break;
                case "tap": tap(val); break;
                case "type": type(val); break;
                case "pick": pick(val); break;
                case "cmd": new TestControlReceiver().onReceive(app, new Intent("com.valbeno.dronehunter.TEST_CONTROL").putExtra("cmd", val)); break;
                case "say": say(val); break;
                case "wait": runFor(Double.parseDouble(val)); break;
                case "shot": shot(val); break;
                case "print": break;
                default: System.out.println("unknown step: " + key);
            }
            runFor(0.3);
            printNews();
        }
        runFor(0.5);
        printScreen();
    }

    private android.content.SharedPreferences prefs() { return app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE); }

    /** The launcher activity from the manifest, or ConfigureActivity with a setup link. */
    private void launch(String link) throws Exception {
        Intent i;
        if (link != null) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, ConfigureActivity.class);
        } else {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> r = app.getPackageManager().queryIntentActivities(main, 0);
            i = main.setClassName(app, r.get(0).activityInfo.name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        activity = (controller = Robolectric.buildActivity(cls, i).setup()).get();
    }

    /** Let the app's threads and its main looper run for the given time. */
    private void runFor(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private void wifi(String file) throws Exception {
        List<android.net.wifi.ScanResult> out = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.split("\\|");
            if (f.length < 5) continue;
            android.net.wifi.ScanResult r = new android.net.wifi.ScanResult();
            r.SSID = f[0]; r.BSSID = f[1]; r.level = Integer.parseInt(f[2].trim()); r.frequency = Integer.parseInt(f[3].trim());
            r.capabilities = f[4];
            r.timestamp = SystemClock.elapsedRealtime() * 1000;
            if (f.length > 5) {
                Field ies = android.net.wifi.ScanResult.class.getDeclaredField("informationElements");
                ies.setAccessible(true);
                ies.set(r, new android.net.wifi.ScanResult.InformationElement[] {
                        new android.net.wifi.ScanResult.InformationElement(221, 0, hex(f[5])) });
            }
            out.add(r);
        }
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(out);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
    }

    private void ble(String file) throws Exception {
        BluetoothAdapter ad = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        java.lang.reflect.Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.split("\\|");
            if (f.length < 3) continue;
            ScanRecord rec = (ScanRecord) parse.invoke(null, (Object) hex(f[2]));
            android.bluetooth.BluetoothDevice dev = ad.getRemoteDevice(f[0]);
            // A phone's stack reports the advertised local name through getName().
            shadowOf(dev).setName(rec.getDeviceName());
            // A fourth field makes the device a sensor (the stand-in of stubs/ble) with that operator PIN.
            if (f.length > 3) com.valbeno.dronehunter.stubs.BleSensor.inRange(dev, f[3].trim());
            ScanResult r = new ScanResult(dev, rec, Integer.parseInt(f[1].trim()), SystemClock.elapsedRealtimeNanos());
            for (ScanCallback cb : shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks())
                cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }
    }

    /** The microphone reads the WAV's samples, looped. */
    private void wav(String file) throws Exception {
        byte[] all = Files.readAllBytes(Paths.get(file));
        final short[] pcm = new short[(all.length - 44) / 2];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) ((all[44 + 2 * i] & 0xFF) | (all[45 + 2 * i] << 8));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int pos;
            @Override public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++) { buf[off + i] = pcm[pos]; pos = (pos + 1) % pcm.length; }
                return n;
            }
        });
    }

    private void fix(String latLon) {
        String[] f = latLon.split(",");
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(Double.parseDouble(f[0])); l.setLongitude(Double.parseDouble(f[1]));
        l.setAccuracy(5); l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    private void say(String phrase) {
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (sr == null) { System.out.println("no speech recognizer is listening"); return; }
        if (ShadowTextToSpeech.getLastTextToSpeechInstance() != null)   // the phone's speech engine has bound
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        shadowOf(sr).triggerOnResults(b);
    }

    /** Every window that shows: the activity's and a showing dialog's. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) roots.add(d.getWindow().getDecorView());
        Activity top = current();
        if (top != null) roots.add(top.getWindow().getDecorView());
        return roots;
    }

    /** The activity on top: the last one started, if any, else the launched one. */
    private Activity current() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                activity = (controller = Robolectric.buildActivity(cls, next).setup()).get();
            } catch (ClassNotFoundException e) {
                System.out.println("(opens outside the app: " + next + ")");
            }
        }
        if (controller != null) activity = controller.get();
        return activity;
    }

    private void tap(String text) {
        for (View root : roots()) {
            View v = find(root, text, false);
            if (v != null) { v.performClick(); return; }
        }
        System.out.println("nothing to tap with text: " + text);
    }

    /** The document picker hands back this file, as the system picker would. */
    private void pick(String file) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null) { System.out.println("nothing asked for a file"); return; }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new java.io.File(file).getAbsoluteFile())));
    }

    private void type(String spec) {
        int eq = spec.indexOf('=');
        String hint = spec.substring(0, eq), value = spec.substring(eq + 1);
        for (View root : roots()) {
            View v = find(root, hint, true);
            if (v instanceof EditText) { ((EditText) v).setText(value); return; }
        }
        System.out.println("no field with hint or text: " + hint);
    }

    private static View find(View v, String text, boolean fieldsOnly) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (!fieldsOnly || v instanceof EditText)) {
            TextView t = (TextView) v;
            if (String.valueOf(t.getText()).contains(text) || (t.getHint() != null && String.valueOf(t.getHint()).contains(text))) {
                if (fieldsOnly) return v;
                // A card's title sits inside the clickable card.
                for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
                    if (c.hasOnClickListeners() || c instanceof android.widget.CompoundButton) return c;
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, fieldsOnly);
                if (f != null) return f;
            }
        return null;
    }

    private void shot(String file) throws Exception {
        View root = roots().get(0);
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + file);
    }

    /** Toasts, a showing dialog and speech since the last step. */
    private void printNews() {
        List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        toastsSeen = toasts.size();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            StringBuilder sb = new StringBuilder();
            texts(d.getWindow().getDecorView(), sb);
            System.out.println("[dialog] " + sb.toString().trim().replace("\n", "\n         "));
        }
        ShadowTextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance() == null ? null
                : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        List<String> spoken = tts == null ? new ArrayList<>() : tts.getSpokenTextList();
        for (int i = Math.min(spokenSeen, spoken.size()); i < spoken.size(); i++) System.out.println("[spoken] " + spoken.get(i));
        spokenSeen = spoken.size();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The status bar, the strips and the log of the main screen, or the whole text of another. */
    private void printScreen() {
        Activity a = current();
        System.out.println("\n===== screen: " + a.getClass().getSimpleName());
        if (a instanceof LayoutMapFirstActivity) {
            for (String f : new String[] { "statusBar", "sensorStrip", "threatStrip", "linkStrip", "fusionChip" }) {
                TextView t = (TextView) field(a, f);
                if (t != null && t.getVisibility() == View.VISIBLE) System.out.println("[" + f + "] " + t.getText());
            }
            ViewGroup logView = (ViewGroup) field(a, "logView");
            for (int i = 0; logView != null && i < logView.getChildCount(); i++)
                System.out.println("[log] " + ((TextView) logView.getChildAt(i)).getText());
        } else {
            StringBuilder sb = new StringBuilder();
            texts(a.getWindow().getDecorView(), sb);
            System.out.println(sb);
        }
    }

    private static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); }
            catch (NoSuchFieldException ignored) { } catch (IllegalAccessException e) { return null; }
        }
        return null;
    }

    private static byte[] hex(String s) {
        s = s.replaceAll("[^0-9A-Fa-f]", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
