package com.valbeno.dronehunter.aviation;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ModeAcMilDecoder — passive special-SQUAWK monitoring (Mode A/C, 1090 MHz).
 *
 * <p>The decoder does not demodulate and does not transmit: it subscribes to the
 * {@link DetectionBus} and reads the squawk of the {@code ADSB_SURVEILLANCE} detections
 * already posted there.</p>
 * <ul>
 *   <li>It posts {@code MODE_S_MIL} only for emergency codes (7500/7600/7700) or codes in
 *       the special blocks 4000-4477, 0030-0067, 0100-0177 (octal). Other squawks produce
 *       no detection.</li>
 *   <li>De-duplication: a special squawk is first confirmed (a second sighting within
 *       {@link #CONFIRM_WINDOW_MS}) and then reposted at most once every
 *       {@link #REPOST_MS} per aircraft.</li>
 * </ul>
 */
public class ModeAcMilDecoder {

    private static final String TAG = "ModeAcMilDecoder";

    /** Frequency reported on posted detections (1090 MHz). */
    private static final long ADSB_HZ = 1_090_000_000L;

    // ── Policy de-duplication ─────────────────────────────────────────────

    /** Two sightings of the same (aircraft, squawk) within this window = "confirmed". */
    static final long CONFIRM_WINDOW_MS = 10_000L;
    /** Minimum interval between re-posts of the same (aircraft, squawk) on the map. */
    static final long REPOST_MS = 120_000L;

    // ── Lifecycle ────────────────────────────────────────────────────────

    private final AtomicBoolean                 running = new AtomicBoolean(false);
    private DetectionBus.Listener listener;

    /** key=identifier (ICAO) + "|" + squawk → [firstSeenMs, lastPostedMs] (0=never). */
    private final Map<String, long[]>           seen    = new HashMap<>();

    /** Listens to the ADS-B detections already on the bus; does not tune the SDR. */
    public void start() {
        if (running.getAndSet(true)) return;
        listener = b -> {
            // Only ADS-B surveillance detections with a squawk of at least four characters are
            // classified; this decoder's own MODE_S_MIL posts are ignored here.
            if (b == null || b.getType() != BusDetection.Type.ADSB_SURVEILLANCE) return;
            String sq = b.getSquawk();
            if (sq == null || sq.length() < 4) return;
            handleSurveillanceSquawk(sq, b);
        };
        DetectionBus.get().subscribe(listener);
        Log.i(TAG, "Squawk watch active (passive, alongside ADS-B)");
    }

    /** Equivalent to {@link #start()}; the SDR argument is ignored. */
    public void start(RtlSdrManager mgr) {
        start();
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        // The seen map is kept, so after a restart recent posts are still suppressed.
        if (listener != null) { DetectionBus.get().unsubscribe(listener); listener = null; }
        Log.i(TAG, "Squawk watch stopped");
    }

    public boolean isRunning() { return running.get(); }

    // ── De-duplication ───────────────────────────────────────────────────

    /**
     * Decides whether a sighting must be transmitted on the bus.
     * Policy: a special squawk is first <i>confirmed</i> by a second sighting
     * within {@link #CONFIRM_WINDOW_MS} (at least 50 ms after the first one),
     * then re-posted at most every {@link #REPOST_MS} for the same key.
     * Once the last post is older than {@link #REPOST_MS} the record starts over.
     *
     * @return true = post; false = suppress (already posted in the window, or first sighting).
     */
    synchronized boolean confirm(String key, long now) {
        long[] rec = seen.get(key);
        // A key that was already posted stays silent for REPOST_MS. After that it needs a fresh
        // confirmation: a post at 0 s and a sighting at 130 s gives a new record, and the post
        // comes on the next sighting within 10 s.
        if (rec != null && rec[1] != 0) {
            if ((now - rec[1]) < REPOST_MS) return false; // post recente: silenzio
            rec = null;                                   // post scaduto: si ricomincia
        }
        // A second sighting between 50 ms and 10 s after the first is posted; a later one replaces
        // the record as a new first sighting.
        if (rec != null && (now - rec[0]) <= CONFIRM_WINDOW_MS) {
            if ((now - rec[0]) < 50) return false;    // ignore same-tick duplicates
            rec[1] = now;                              // post (confermata da una 2ª osservazione)
            return true;
        }
        seen.put(key, new long[]{ now, 0L });
        // The whole map is cleared, which also drops posted times, so those keys go through
        // confirmation again.
        if (seen.size() > 2048) seen.clear(); // bounded memory
        return false;                         // prima osservazione: confermo al prossimo ciclo
    }

    // ── Classificazione squawk speciale ──────────────────────────────────

    private void handleSurveillanceSquawk(String sq, BusDetection m) {
        // Emergency codes are checked before the blocks and decide the tag and severity.
        String tag = null;
        BusDetection.Severity sev = null;

        // Exact-match emergency codes.
        if (sq.equals("7500"))      { tag = "hijack (7500)";             sev = BusDetection.Severity.CRITICAL; }
        else if (sq.equals("7600")) { tag = "radio failure (7600)";      sev = BusDetection.Severity.HIGH;     }
        else if (sq.equals("7700")) { tag = "general emergency (7700)";  sev = BusDetection.Severity.CRITICAL; }
        else
        // Military Mode A block.
        if (inRange(sq, 4000, 4477)) { tag = "military block (4000-4477)"; sev = BusDetection.Severity.HIGH; }
        else
        // Reserved blocks.
        if (inRange(sq, 30, 67))
        { tag = "reserved block (0030-0067)"; sev = BusDetection.Severity.MEDIUM; }
        else if (inRange(sq, 100, 177))
        { tag = "reserved block (0100-0177)"; sev = BusDetection.Severity.MEDIUM; }

        if (tag == null) return; // squawk normale: nessuna detection

        // Detections without an identifier share the "?" key for each squawk.
        String key = (m.getIdentifier() != null ? m.getIdentifier() : "?") + "|" + sq;
        if (!confirm(key, System.currentTimeMillis())) return;

        String label   = String.format(Locale.US, "Special-use squawk %s", sq);
        String summary = String.format(Locale.US, "Squawk %s (%s) on aircraft %s",
                sq, tag, m.getIdentifier() != null ? m.getIdentifier() : "?");

        BusDetection s = new BusDetection(BusDetection.Type.MODE_S_MIL)
            .label(label)
            .summary(summary)
            .from(TAG)
            .freq(ADSB_HZ)
            .squawk(sq)
            .identifier(m.getIdentifier())
            .position(m.getLat(), m.getLon())
            .altitude(m.getAltMeters())
            .severity(sev);
        DetectionBus.get().post(s);
        Log.w(TAG, "Special squawk " + sq + " (" + tag + ")");
    }

    /** Octal range check: the squawk and the bounds' decimal digits are parsed as base-8 numbers. */
    static boolean inRange(String sq, int lo, int hi) {
        try {
            // A squawk containing an 8 or 9 fails to parse and is never in range.
            int v = Integer.parseInt(sq, 8);        // squawk is octal
            // The bounds are octal digits written as decimal literals: 4000 becomes 2048, 4477
            // becomes 2367, 30 becomes 24 and 177 becomes 127.
            int l = Integer.parseInt(Integer.toString(lo), 8);
            int h = Integer.parseInt(Integer.toString(hi), 8);
            return v >= l && v <= h;
        } catch (NumberFormatException e) { return false; }
    }
}
