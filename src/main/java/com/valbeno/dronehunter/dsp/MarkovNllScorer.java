package com.valbeno.dronehunter.dsp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-track Markov-chain negative-log-likelihood scorer: flags RF emitters
 * whose event sequence is statistically odd relative to a trained transition
 * matrix.
 *
 * <p>A state is an event class (7 classes) combined with an inter-arrival-time
 * bucket (5 buckets), giving 35 states. The matrix holds a Q15-encoded NLL for
 * every state-to-state transition; a track reports the mean NLL over its last
 * {@link #WINDOW_LEN} events.
 */
public final class MarkovNllScorer {

    public static final int BEACON = 0, HEARTBEAT = 1, TELEMETRY = 2, ID_BROADCAST = 3,
            HANDOFF = 4, LOSS = 5, GAP = 6;
    public static final int EVENT_COUNT = 7;
    public static final int WINDOW_LEN = 32;
    public static final float DEFAULT_ANOMALY_THRESHOLD = 4.0f;

    private static final int IAT_BUCKETS = 5; // <100ms,<500ms,<2s,<10s,>=10s
    private static final long[] IAT_EDGES_MS = {100, 500, 2000, 10000};
    private static final int N_STATES = EVENT_COUNT * IAT_BUCKETS; // 35
    /**
     * Q15 16384 decodes to about 4.0 NLL, so the default threshold sits at half the scale.
     */
    private static final float NLL_SCALE = 8.0f; // NLL represented by the Q15 maximum
    private static final short UNKNOWN_NLL_Q15 = 32767; // unknown event: max possible NLL

    private final short[][] matrix; // [35][35] Q15

    private MarkovNllScorer(short[][] matrix) {
        this.matrix = matrix;
    }

    /** Loads the exported matrix ({@code MKV1} binary). Null on bad file. */
    public static MarkovNllScorer load(byte[] bytes) {
        // The header is a 4-byte magic, two bytes that are not read, then a little-endian state
        // count at bytes 6-7 that must be 35.
        if (bytes == null || bytes.length < 8
                || bytes[0] != 'M' || bytes[1] != 'K' || bytes[2] != 'V' || bytes[3] != '1') return null;
        int nStates = (bytes[6] & 0xFF) | ((bytes[7] & 0xFF) << 8);
        if (nStates != N_STATES) return null;
        // The body is 35x35 little-endian int16 values, with row as the previous state and column
        // as the next. That makes at least 2458 bytes, and any trailing bytes are ignored.
        if (bytes.length < 8 + 2 * nStates * nStates) return null;
        short[][] m = new short[nStates][nStates];
        int o = 8;
        for (int s = 0; s < nStates; s++)
            for (int t = 0; t < nStates; t++) {
                m[s][t] = (short) ((bytes[o] & 0xFF) | ((bytes[o + 1] & 0xFF) << 8));
                o += 2;
            }
        return new MarkovNllScorer(m);
    }

    private static int iatBucket(long gapMs) {
        // Edges are exclusive upper bounds, so a 500 ms gap lands in bucket 2, not 1.
        for (int i = 0; i < IAT_EDGES_MS.length; i++) if (gapMs < IAT_EDGES_MS[i]) return i;
        return IAT_BUCKETS - 1;
    }

    /**
     * Per-(track-key) sequence state. The caller chooses the key. Thread-safe
     * via synchronized observe().
     */
    public final class Track {
        private int lastState = -1;        // -1 = first observation
        private long lastTsMs = -1;
        private final float[] window = new float[WINDOW_LEN];
        private int head, count;
        private float lastEventNll;

        /**
         * Feed one classified event. Returns the rolling-window mean NLL after
         * this event.
         */
        public synchronized float observe(int eventClass, long tsMs) {
            float nll;
            if (eventClass < 0 || eventClass >= EVENT_COUNT) {
                // An out-of-range class costs the full NLL_SCALE (8.0) and leaves lastState
                // unchanged. Its timestamp still becomes the reference for the next gap.
                nll = q15ToNll(UNKNOWN_NLL_Q15);
            } else {
                // A backward timestamp counts as a zero gap.
                long gap = lastState >= 0 ? Math.max(0, tsMs - lastTsMs) : 0;
                int state = stateIndex(eventClass, iatBucket(gap));
                // A track's first event is scored with row 0 (BEACON, under 100 ms) as the
                // previous state.
                short qNll = (lastState < 0) ? matrix[0][state] : matrix[lastState][state];
                nll = q15ToNll(qNll);
                lastState = state;
            }
            lastTsMs = tsMs;
            lastEventNll = nll;
            window[head] = nll;
            head = (head + 1) % WINDOW_LEN;
            if (count < WINDOW_LEN) count++;
            return rollingNll();
        }

        /** Rolling-window mean NLL. */
        public synchronized float rollingNll() {
            if (count == 0) return 0f;
            float sum = 0f;
            // Slots fill from 0 upward before the ring wraps, so the first count slots are always
            // the live ones.
            for (int i = 0; i < count; i++) sum += window[i];
            return sum / count;
        }

        public float lastEventNll() { return lastEventNll; }

        /**
         * The comparison is strict, so a mean exactly at the threshold is not anomalous.
         */
        public boolean isAnomalous(float threshold) { return rollingNll() > threshold; }

        public int eventCount() { return count; }
    }

    private static float q15ToNll(short q) {
        // Zero and negative Q15 values both decode as zero NLL.
        if (q <= 0) return 0f;
        return (q / 32767f) * NLL_SCALE;
    }

    private static int stateIndex(int eventClass, int iatBucket) {
        // TELEMETRY (2) in bucket 3 is state 13.
        return eventClass * IAT_BUCKETS + iatBucket;
    }

    /**
     * This map is access-ordered. Past 128 keys, the least recently looked-up track is dropped. A
     * caller still holding it can keep using it, but track(key) will then hand out a fresh Track.
     */
    private final Map<String, Track> tracks = new LinkedHashMap<String, Track>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Track> e) { return size() > 128; }
    };

    public synchronized Track track(String key) {
        Track t = tracks.get(key);
        if (t == null) { t = new Track(); tracks.put(key, t); }
        return t;
    }

    public synchronized void reset(String key) { tracks.remove(key); }

    public synchronized int trackCount() { return tracks.size(); }
}
