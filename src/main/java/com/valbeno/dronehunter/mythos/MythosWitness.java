package com.valbeno.dronehunter.mythos;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sensor seam for the Mythos witness. Observations are deduplicated per fingerprint (15 s re-emit
 * throttle), fleet rules may promote their severity, and each emitted observation is handed to the
 * {@link Sink} as a signed frame.
 */
public final class MythosWitness {

    /** Per-fingerprint re-emit throttle (15 s). */
    public static final long EMIT_THROTTLE_MS = 15_000;

    /** Window after which a fingerprint's count restarts. */
    public static final long RATE_WINDOW_MS = 60_000L;

    /** The emit target. */
    public interface Sink {
        /**
         * Hand one signed frame + its human detail to the outbox (and best-effort relay).
         *
         * @param frame      the signed wire frame bytes
         * @param kind       the observation category tag
         * @param severity   severity as a 0..3 ordinal
         * @param fp         the fingerprint
         * @param detail     human-readable UI string
         */
        void emit(byte[] frame, int kind, int severity, long fp, String detail);
    }

    /**
     * One active fleet directive: a witness-kind mask, a fingerprint mask/match pair and a severity
     * to promote matching observations to.
     */
    public static final class ActiveRule {
        final int witnessMask;
        final long fpMaskLow;
        final long fpMatch;
        final int sevPromote;

        public ActiveRule(int witnessMask, long fpMask, long fpMatch, int sevPromote) {
            this.witnessMask = witnessMask;
            // Only the low 16 bits of the mask are kept, e.g. 0x1_00FF becomes 0x00FF.
            this.fpMaskLow = fpMask & 0xFFFFL;
            this.fpMatch = fpMatch;
            this.sevPromote = sevPromote;
        }

        boolean matches(int kind, long fp) {
            // Kind selects one bit of the mask: kind 1 needs bit 0x2, kind 2 needs bit 0x4.
            if ((witnessMask & (1 << kind)) == 0) return false;
            // A zero mask means exact equality with the full fpMatch.
            if (fpMaskLow == 0) return (fp == fpMatch);
            return (fp & fpMaskLow) == (fpMatch & fpMaskLow);
        }
    }

    private final Sink sink;
    private final int nodeId;
    private final byte[] dacKey;
    /**
     * Volatile so offer sees a list swapped in by setRules on another thread. The list is kept by
     * reference, not copied.
     */
    private volatile List<ActiveRule> rules = Collections.emptyList();
    private final Map<Long, long[]> seen = new HashMap<>(); // fp -> {count, windowStart, lastEmit, created}
    private long lastPrune;

    public MythosWitness(int nodeId, byte[] dacKey, Sink sink) {
        // Only the low 8 bits are kept, e.g. 0x1234 becomes 0x34.
        this.nodeId = nodeId & 0xFF;
        this.dacKey = dacKey;
        this.sink = sink;
    }

    public void setRules(List<ActiveRule> rules) {
        this.rules = rules == null ? Collections.emptyList() : rules;
    }

    public int ruleCount() {
        return rules.size();
    }

    // ---- detectors ----------------------------------------------------------------------------

    /** Evil-twin SSID observation. */
    public void wifiEvilTwin(String ssid, int rssi, int channel, long now) {
        long fp = MythosEvidence.fingerprintText("evil-twin:" + safe(ssid));
        offer(1, 3, fp, rssi, channel,
                now, "evil-twin SSID \"" + safe(ssid) + "\"");
    }

    /** Deauth frame count in the window. */
    public void wifiDeauth(String apSsid, int deauthCount, int rssi, int channel, long now) {
        long fp = MythosEvidence.fingerprintText("deauth:" + safe(apSsid));
        int sev = (deauthCount >= 30) ? 3 : 2;
        offer(1, sev, fp, rssi, channel, now,
                "deauth activity near " + safe(apSsid));
    }

    /** BLE advertiser address-rotation flood. */
    public void bleFlood(int distinctAddrs, int bucket, long now) {
        // Fingerprints are bucketed per hundred addresses: 250 and 299 share one, 300 gets
        // another.
        long fp = MythosEvidence.fingerprintText("ble-flood:" + (distinctAddrs / 100));
        int sev = (distinctAddrs >= 500) ? 3 : 2;
        offer(2, sev, fp, bucket, 0, now,
                "BLE advert flood ~" + distinctAddrs + " new addr/min");
    }

    /**
     * A probe of one of our own advertised services from another host on the segment.
     */
    public void serviceIntrusion(String clientId, boolean loginWall, long now) {
        long fp = MythosEvidence.fingerprintText("svc-probe:" + safe(clientId));
        int sev = loginWall ? 3 : 2;
        offer(1, sev, fp, 0, 0, now,
                "service probe from " + safe(clientId));
    }

    // ---- emission -----------------------------------------------------------------------------

    private synchronized void offer(int kind, int baseSev, long fp, int dbm, int chan, long now,
            String detail) {
        long[] rec = seen.get(fp);
        boolean fresh = false;
        // A fingerprint starts a new record when unseen or when its window began over 60 s ago.
        // Layout is {count, windowStart, lastEmit, created}.
        if (rec == null || now - rec[1] > RATE_WINDOW_MS) {
            rec = new long[] {0, now, 0, now};
            seen.put(fp, rec);
            fresh = true;
        }
        // The count rises even on throttled calls, so the next emitted frame carries every hit in
        // the window.
        int count = (int) ++rec[0];
        // A lastEmit of 0 means the fingerprint has not been emitted in this window.
        if (rec[2] != 0 && now - rec[2] < EMIT_THROTTLE_MS) return; // throttled (updated above)
        rec[2] = now;

        int sev = baseSev;
        // Provenance bit 4 marks a repeat within an existing window; bit 2 marks a rule match.
        int prov = fresh ? 0 : 4;

        // The first matching fleet rule may promote the severity and flags the provenance.
        for (ActiveRule r : rules) {
            if (r.matches(kind, fp)) {
                // A rule only raises severity, never lowers it.
                if (r.sevPromote > sev) sev = r.sevPromote;
                prov |= 2;
                break;
            }
        }

        // Timestamp is packed in whole seconds.
        byte[] frame = MythosEvidence.signedFrame(MythosEvidence.packBody(kind, sev, nodeId,
                now / 1000, fp, count, dbm, chan, prov), dacKey);
        if (sink != null) sink.emit(frame, kind, sev, fp, detail);
        // Runs only after an emission and at most once a minute. It drops records whose window
        // began over 5 minutes ago.
        pruneEvery(now);
    }

    private void pruneEvery(long now) {
        if (now - lastPrune < 60_000) return;
        lastPrune = now;
        for (Iterator<Map.Entry<Long, long[]>> it = seen.entrySet().iterator(); it.hasNext(); ) {
            if (now - it.next().getValue()[1] > 300_000) it.remove();
        }
    }

    /** Live dedup-table size. */
    public int trackedCount() {
        return seen.size();
    }

    private static String safe(String s) {
        // All null names map to "?", so they share one fingerprint.
        return s == null ? "?" : s;
    }
}
