/*
 * Receives broadcasts with a "cmd" string extra and maps each command onto one HunterEngine, feed
 * or audit-log call, so modes can be driven without the screen. The engine is initialised with the
 * receiving context before dispatch. Every command except droneid-replay runs synchronously inside
 * onReceive. Toggle-style commands check the current state first, so repeating a command does not
 * reverse it, and any exception from a command is logged rather than propagated.
 */
package com.valbeno.dronehunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.valbeno.dronehunter.detection.DetectionAuditLog;
import com.valbeno.dronehunter.feed.FeedIngest;
import com.valbeno.dronehunter.feed.FeedServer;

import java.io.File;
import java.io.IOException;

/** Test control surface driven by a broadcast with a "cmd" extra — starts/stops
 *  every mode without touching the phone's screen.
 *
 *  Commands: adsb, rtl433, rtl433@<hz>, pager, pager@<hz>, mission:<id>,
 *            sweep, stop, status, ingest:<sensors|"">, acoustic-on, acoustic-off,
 *            clear-contacts, audit-mark (optional "note" extra),
 *            droneid, droneid-stop, droneid-replay:<filename> */
public class TestControlReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        String cmd = intent.getStringExtra("cmd");
        HunterEngine engine = HunterEngine.get();
        // A broadcast without a cmd extra, or with no engine instance, is ignored.
        if (cmd == null || engine == null) return;
        engine.init(ctx);   // the broadcast may be the process's first entry point
        Log.i("TestControl", "cmd=" + cmd);
        try {
            if (cmd.equals("adsb")) {
                // Toggles only when off, so sending "adsb" twice leaves ADS-B on.
                if (!engine.adsbOn()) engine.toggleAdsb();
            } else if (cmd.equals("rtl433")) {
                // The plain command passes 0L; the "@" form parses the digits after the
                // 7-character prefix, e.g. "rtl433@433920000" gives 433920000, and non-numeric
                // text throws NumberFormatException, which the final catch logs.
                engine.startRtl433(0L);
            } else if (cmd.startsWith("rtl433@")) {
                engine.startRtl433(Long.parseLong(cmd.substring(7)));
            } else if (cmd.equals("pager")) {
                engine.startPocsag();
            } else if (cmd.startsWith("pager@")) {
                // Skips the 6-character "pager@" prefix before parsing the frequency.
                engine.startPagerLocked(Long.parseLong(cmd.substring(6)));
            } else if (cmd.equals("sweep")) {
                engine.startIsmSweep();
            } else if (cmd.startsWith("mission:")) {
                engine.startMission(cmd.substring(8));
            } else if (cmd.equals("stop")) {
                engine.stopAllSdrConsumers("test-control stop");
            } else if (cmd.equals("status")) {
                Log.i("TestControl", "pager: " + engine.pagerStatus());
            } else if (cmd.startsWith("ingest:")) {
                // An empty value turns ingest off; any other value turns it on and is stored as
                // the sensor list, e.g. "ingest:" disables it.
                String v = cmd.substring(7).trim();
                SharedPreferences p = ctx.getApplicationContext().getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE);
                p.edit().putBoolean("ingest_enabled", !v.isEmpty()).putString("ingest_sensors", v).apply();
                FeedIngest.start(ctx);   // start/stop per the new setting
                Log.i("TestControl", "ingest -> " + (v.isEmpty() ? "off" : v));
            } else if (cmd.equals("acoustic-off")) {
                if (engine.acousticOn()) engine.toggleAcoustic();
                Log.i("TestControl", "acoustic on=" + engine.acousticOn());
            } else if (cmd.equals("acoustic-on")) {
                if (!engine.acousticOn()) engine.toggleAcoustic();
                Log.i("TestControl", "acoustic on=" + engine.acousticOn());
            } else if (cmd.equals("clear-contacts")) {
                // Clears the current contact picture immediately.
                FeedServer.clearPicture();
            } else if (cmd.equals("droneid")) {
                if (!engine.droneIdOn()) engine.toggleDroneId();
            } else if (cmd.equals("droneid-stop")) {
                if (engine.droneIdOn()) engine.toggleDroneId();
            } else if (cmd.startsWith("droneid-replay:")) {
                // Replays a stored capture through HunterEngine.replayDroneId() on a
                // background thread. Path is relative to the app's external files dir.
                File base = ctx.getExternalFilesDir(null);
                File cap = new File(base, cmd.substring("droneid-replay:".length()));
                // When there is no external files directory, the process's current directory is
                // used as the containment root.
                if (!isInside(base != null ? base : new File("").getAbsoluteFile(), cap)) {
                    Log.w("TestControl", "droneid replay: path outside files dir");
                    // Leaves onReceive without starting the replay thread.
                    return;
                }
                // The replay runs off the broadcast thread, and its hit count is logged only when
                // it finishes.
                new Thread(() -> Log.i("TestControl", "droneid replay hits="
                        + engine.replayDroneId(cap, 2_429_500_000L)), "droneid-replay").start();
            } else if (cmd.equals("audit-mark")) {
                // Stamps an optional note into the detection audit log.
                DetectionAuditLog.mark(intent.getStringExtra("note"));
            }
        } catch (Throwable t) { Log.e("TestControl", "cmd " + cmd + " failed: " + t, t); }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first; e.g. "../x"
     * under /data/files resolves to /data/x and fails. The appended separator also rejects a
     * sibling such as /data/files2/x, and the base directory itself never matches.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String root = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return path.startsWith(prefix);
    }
}
