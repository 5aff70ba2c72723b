package com.valbeno.dronehunter.detection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Phone radio log: every heard BLE advert, WiFi beacon and GPS fix is one JSON line of
 * {@code rf-{session}.jsonl}, newest last.
 *
 * <p>Append-only, bounded (stops at {@link #MAX_BYTES}), session-keyed and options-aware: its
 * session option is {@code rf}, and nothing is written while {@link #get()} is null.
 */
public final class PhoneRfLog {

    /** File name prefix of the log files. */
    public static final String PREFIX = "rf-";
    /**
     * 512 MiB = 536,870,912. The written count is in chars (line length plus newline), not encoded
     * bytes.
     */
    static final long MAX_BYTES = 512L * 1024 * 1024;             // generous: kbyte-rate text, bounded anyway

    private final File dir;
    private BufferedWriter w;
    private String session;
    /**
     * lastCheck limits the session and option lookup to once per second of t; lastFlush does the
     * same for flushing.
     */
    private long lastCheck, lastFlush, written, lines;
    private boolean enabled;

    public PhoneRfLog(File dir) { this.dir = dir; }

    /**
     * Volatile so an install on one thread is seen by the radio callbacks on others.
     */
    private static volatile PhoneRfLog instance;
    public static void install(PhoneRfLog v) { instance = v; }
    public static PhoneRfLog get() { return instance; }

    /**
     * One BLE advert. adv = the raw advert payload, written as hex.
     */
    public synchronized void ble(long t, String mac, int rssi, int txPower, int primPhy, int secPhy,
                                 boolean legacy, String name, byte[] adv) {
        if (!ready(t)) return;
        line(String.format(Locale.US,
            "{\"t\":%d,\"src\":\"ble\",\"mac\":\"%s\",\"rssi\":%d,\"tx\":%d,\"phy1\":%d,\"phy2\":%d,"
                + "\"legacy\":%b,\"name\":\"%s\",\"adv\":\"%s\"}",
            t, esc(mac), rssi, txPower, primPhy, secPhy, legacy, esc(name), hex(adv)), t);
    }

    /**
     * One WiFi beacon. ies = the raw information elements, written as hex; cf0/cf1 carry the
     * centre-frequency segments.
     */
    public synchronized void wifi(long t, String bssid, String ssid, int freq, int cf0, int cf1,
                                  int widthMhz, int rssi, String caps, byte[] ies) {
        if (!ready(t)) return;
        line(String.format(Locale.US,
            "{\"t\":%d,\"src\":\"wifi\",\"bssid\":\"%s\",\"ssid\":\"%s\",\"freq\":%d,\"cf0\":%d,"
                + "\"cf1\":%d,\"width\":%d,\"rssi\":%d,\"caps\":\"%s\",\"ies\":\"%s\"}",
            t, esc(bssid), esc(ssid), freq, cf0, cf1, widthMhz, rssi, esc(caps), hex(ies)), t);
    }

    /** GPS fix — makes each radio line above pinnable afterwards. */
    public synchronized void position(long t, double lat, double lon) {
        if (!ready(t) || (lat == 0 && lon == 0)) return;   // (0,0) = no fix yet
        line(String.format(Locale.US, "{\"t\":%d,\"src\":\"pos\",\"lat\":%.7f,\"lon\":%.7f}", t, lat, lon), t);
    }

    public synchronized long lines() { return lines; }
    /**
     * A file opens lazily on the first accepted line, so this is false until then even with a
     * session active.
     */
    public synchronized boolean isRecording() { return w != null; }

    public synchronized void close() {
        // The session is kept, so the next accepted line reopens the same file in append mode.
        if (w != null) { try { w.close(); } catch (IOException ignored) {} w = null; }
    }

    private boolean ready(long t) {
        // t going backwards also forces a recheck. Example: lastCheck 4500, t 5000 skips the
        // lookup, and t 5500 does it.
        if (t - lastCheck >= 1000 || t < lastCheck) {
            lastCheck = t;
            String s = FieldSession.current(dir);
            boolean want = s != null && FieldSession.option(dir, "rf", true);
            // A changed session closes the old file and resets the counters; the new file opens
            // below on first use.
            if (!want || !s.equals(session)) {             // off, or a fresh session → rotate/close
                close();
                session = want ? s : null;
                written = 0; lines = 0;
            }
            enabled = want;
        }
        // Once the cap is reached, lines are dropped until the session changes, since only
        // rotation resets written.
        if (!enabled || session == null || written >= MAX_BYTES) return false;
        if (w == null) {
            try {
                // Appends, so reopening after close() or an error continues the same session file.
                // On failure, enabled is restored by the next once-a-second recheck, which
                // retries.
                w = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(dir, PREFIX + session + ".jsonl"), true), StandardCharsets.UTF_8),
                    64 * 1024);
            } catch (IOException e) { enabled = false; return false; }   // cannot open — off quietly
        }
        return true;
    }

    /**
     * Only called after ready() returned true, so w is open. Lines since the last flush stay in
     * the 64 KiB buffer until the next flush or close.
     */
    private void line(String json, long t) {
        try {
            w.write(json); w.write('\n');
            written += json.length() + 1; lines++;
            if (t - lastFlush >= 1000) { w.flush(); lastFlush = t; }     // flush at most once a second
        } catch (IOException e) { close(); enabled = false; }
    }

    static String hex(byte[] b) {
        // Null yields an empty string, the same as an empty array.
        if (b == null) return "";
        final char[] H = "0123456789abcdef".toCharArray();
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // Masking undoes sign extension of negative bytes; two lowercase chars per byte, high
            // nibble first, e.g. {0x0A, 0xFF} → "0aff".
            c[i * 2]     = H[(b[i] >> 4) & 0xf];
            c[i * 2 + 1] = H[b[i] & 0xf];
        }
        return new String(c);
    }

    // Keep the JSONL single-line and JSON-valid.
    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format(Locale.US, "\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.toString();
    }
}
