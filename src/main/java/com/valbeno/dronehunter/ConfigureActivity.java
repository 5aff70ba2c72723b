package com.valbeno.dronehunter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valbeno.dronehunter.config.ConfigureLink;

import java.util.Map;

/**
 * Handles setup links opened on the phone. Parses the link via
 * ConfigureLink.parse, shows a plain-language consent summary of what the
 * link will configure, and only writes to SharedPreferences after the user
 * taps "Set up".
 *
 * On accept: writes the settings, then, if a server and operator session are
 * saved, makes one verification request (GET /api/operator/me) and shows the
 * result. Navigates to LayoutMapFirstActivity either way.
 *
 * An open without usable settings shows a plain dialog with a Start button only.
 */
public class ConfigureActivity extends AppCompatActivity {

    /**
     * Kept so showResult can dismiss the "Checking your sign-in…" dialog once the background check
     * returns.
     */
    private AlertDialog checking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // Re-launched from the recents list rather than a fresh link:
            // go straight to LayoutMapFirstActivity instead of replaying the prompt.
            goLive();
            return;
        }
        // A missing link or data string becomes "", so ConfigureLink.parse never receives null.
        String payload = intent != null && intent.getDataString() != null ? intent.getDataString() : "";
        ConfigureLink.Config config = ConfigureLink.parse(payload);

        // No usable settings means nothing is written; warnings only change the wording of the
        // Start dialog.
        if (!config.any) {
            String msg = config.warnings.isEmpty()
                ? "The app is ready. Tap Start."
                : "That setup link didn't carry any usable settings, but the app still works. Tap Start.";
            new AlertDialog.Builder(this)
                .setTitle("Open CG Drone Hunter")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Start", (d, w) -> goLive())
                .show();
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle("Set up CG Drone Hunter?")
            .setMessage(consentText(config))
            .setCancelable(false)
            .setPositiveButton("Set up", (d, w) -> {
                applyAndVerify(config);
                // Runs after applyAndVerify has used config; from then on a recreate finds no link
                // and cannot re-prompt or re-write.
                clearIntent();
            })
            .setNegativeButton("Cancel", (d, w) -> goLive())
            .show();
    }

    /** Plain-language, specific-to-this-link summary — shown BEFORE anything is written. */
    private static String consentText(ConfigureLink.Config config) {
        StringBuilder msg = new StringBuilder("This link will set up the app:\n");
        String host = hostOf(config.toWrite.get("c2_base"));
        if (host != null) msg.append("\n• Command server: ").append(host);
        if (config.toWrite.containsKey("c2_op_session")) {
            msg.append("\n• Sign in as ").append(config.toWrite.getOrDefault("c2_op_callsign", "your operator account"));
        }
        if (config.toWrite.containsKey("status_token")) msg.append("\n• Sensor access key");
        if (config.toWrite.containsKey("ble_pin")) msg.append("\n• Sensor PIN");
        if (config.toWrite.containsKey("status_sensors")) {
            msg.append("\n• Your sensors: ").append(config.toWrite.get("status_sensors"));
        }
        msg.append("\n\nTap Set up only if you got this link from Jordan.");
        return msg.toString();
    }

    /** Host part of the base URL; the raw value if it can't be parsed. */
    private static String hostOf(String base) {
        if (base == null) return null;
        try { return Uri.parse(base).getHost(); } catch (Throwable ignored) { return base; }
    }

    private void applyAndVerify(ConfigureLink.Config config) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("cgdh_relay", MODE_PRIVATE);
        String oldBase = prefs.getString("c2_base", "https://c2.relay.example");
        String newBase = config.toWrite.get("c2_base");
        boolean baseChanged = newBase != null && !newBase.equalsIgnoreCase(oldBase);
        boolean sessionIncoming = config.toWrite.containsKey("c2_op_session");

        SharedPreferences.Editor ed = prefs.edit();
        // The old session is dropped only when the link brings none of its own; an incoming
        // session replaces it through the loop below.
        if (baseChanged && !sessionIncoming) {
            // A session from the old server is not valid for the new one.
            ed.remove("c2_op_session").remove("c2_op_callsign");
        }
        for (Map.Entry<String, String> e : config.toWrite.entrySet()) {
            ed.putString(e.getKey(), e.getValue());
        }
        // apply() updates the in-memory values at once and saves to disk later, so the reads below
        // already see this link's values.
        ed.apply();

        // Re-read rather than taken from the link, so a session saved earlier is still checked
        // when the link left it unchanged.
        String base = prefs.getString("c2_base", "https://c2.relay.example");
        String session = prefs.getString("c2_op_session", "");
        if (base.isEmpty() || session.isEmpty()) {
            showResult("Setup saved. Tap Start.", config);
            return;
        }

        checking = new AlertDialog.Builder(this)
            .setTitle("Setting up…").setMessage("Checking your sign-in…").setCancelable(false).show();
        // Network I/O cannot run on the main thread. Each timeout is 6 s, so the check gives up
        // after about 12 s at most.
        new Thread(() -> {
            String message;
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(base + "/api/operator/me").openConnection();
                conn.setConnectTimeout(6000); conn.setReadTimeout(6000);
                conn.setRequestProperty("Authorization", "Bearer " + session);
                // Only the status code is used; the response body is never read.
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code == 200) message = "You're signed in and connected. Tap Start.";
                else if (code == 401) message = "Saved, but the sign-in key was not accepted (it may be old). Tap Start — ask Jordan for a fresh link if sensors don't respond.";
                else message = "Saved. The server answered " + code + ". Tap Start.";
            } catch (Throwable t) {
                message = "Saved. Couldn't reach the server to confirm sign-in (check Wi-Fi). Tap Start.";
            }
            // Effectively final copy for the lambda.
            String msg = message;
            runOnUiThread(() -> showResult(msg, config));
        }).start();
    }

    private void showResult(String message, ConfigureLink.Config config) {
        // Dismissing can fail once the window is gone; that is ignored, and the field is cleared
        // either way.
        if (checking != null) { try { checking.dismiss(); } catch (Throwable ignored) {} checking = null; }
        // The check may finish after the user has left; showing a dialog on a finishing or
        // destroyed activity would fail.
        if (isFinishing() || isDestroyed()) return;
        StringBuilder msg = new StringBuilder(message);
        if (!config.warnings.isEmpty()) {
            msg.append("\n\nNote:");
            for (String w : config.warnings) msg.append("\n• ").append(w);
        }
        new AlertDialog.Builder(this)
            .setTitle("CG Drone Hunter is set up")
            .setMessage(msg.toString())
            .setCancelable(false)
            .setPositiveButton("Start", (d, w) -> goLive())
            .show();
    }

    /** Replace the delivered link intent with a plain one so the setup flow is not re-run. */
    private void clearIntent() {
        setIntent(new Intent());
    }

    /** Goes to LayoutMapFirstActivity (FLAG_ACTIVITY_CLEAR_TOP + FLAG_ACTIVITY_SINGLE_TOP) and closes this screen. */
    private void goLive() {
        Intent i = new Intent(this, LayoutMapFirstActivity.class);
        // An existing LayoutMapFirstActivity is brought forward and receives onNewIntent instead of a second
        // copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new link delivered while this is already on screen —
        // re-run the same flow against the new payload.
        super.onNewIntent(intent);
        // Must come before recreate(), or the new onCreate would read the old link.
        setIntent(intent);
        recreate();
    }
}
