package com.valbeno.dronehunter.dsp;

/**
 * Phone-independent HackRF protocol helpers — payload encoding, gain/filter/rate selection
 * and device identification. This class has no Android dependencies, so it runs on the
 * plain JVM.
 */
public final class HackRfProtocol {

    private HackRfProtocol() { }

    // bm request types — bit 7 of bmRequestType is the direction.
    public static final int REQ_OUT = 0x40;   // host→device: type=VENDOR(2)<<5 | RECIPIENT_DEVICE(0)
    /**
     * 0xC0 is 0x40 | 0x80, the same vendor/device type with the IN direction bit set.
     */
    public static final int REQ_IN  = 0xC0;   // device→host: REQ_OUT | 0x80

    /** IN-direction bulk endpoint. */
    public static final int BULK_IN_ENDPOINT = 0x81;

    public static final int VID = 0x1D50;
    public static final int PID_HACKRF_ONE = 0x6089;
    public static final int PID_JAWBREAKER = 0x604B;
    public static final int PID_RAD1O      = 0xCC15;

    // Vendor request ids.
    public static final int SET_TRANSCEIVER_MODE = 1;
    public static final int SET_FREQ             = 16;
    public static final int AMP_ENABLE           = 17;
    public static final int BOARD_ID_READ        = 14;
    public static final int VERSION_STRING_READ  = 15;
    public static final int SET_LNA_GAIN         = 19;
    public static final int SET_VGA_GAIN         = 20;
    public static final int SAMPLE_RATE_SET      = 6;
    public static final int BASEBAND_FILTER_BANDWIDTH_SET = 7;
    public static final int ANTENNA_ENABLE       = 23;
    public static final int MODE_OFF             = 0;
    public static final int MODE_RECEIVE         = 1;

    /** SetFreq payload: u32le MHz + u32le Hz-remainder. */
    public static byte[] setFreqPayload(long freqHz) {
        byte[] p = new byte[8];
        // Example: 433,920,000 Hz splits into 433 MHz and 920,000 Hz.
        putLe32(p, 0, freqHz / 1_000_000L);
        putLe32(p, 4, freqHz % 1_000_000L);
        return p;
    }

    /** SampleRateSet payload: u32le freq-hz + u32le divider (always 1). */
    public static byte[] sampleRatePayload(int sampleRateHz) {
        byte[] p = new byte[8];
        putLe32(p, 0, sampleRateHz);
        // The divider sent here is always 1; hwRateFor's divider is not used by this payload.
        putLe32(p, 4, 1);
        return p;
    }

    // The fixed set of baseband-filter bandwidths the hardware supports.
    static final int[] FILTERS = {1_750_000, 2_500_000, 3_500_000, 5_000_000, 5_500_000, 6_000_000,
            7_000_000, 8_000_000, 9_000_000, 10_000_000, 12_000_000, 14_000_000, 15_000_000,
            20_000_000, 24_000_000, 28_000_000};

    /** Largest supported filter step not above {@code sampleRateHz}; the first step if the
     *  value is below all steps, the last step if above all. E.g. 6.5 MHz → 6 MHz. */
    public static int basebandFilter(int sampleRateHz) {
        int i = 0;
        while (i < FILTERS.length - 1 && FILTERS[i] < sampleRateHz) i++;   // first step ≥ rate
        // Example: 6.5 MHz stops at 7 MHz, which is above, so it steps back to 6 MHz. An exact
        // match is kept, and rates below 1.75 MHz stay at index 0.
        if (i > 0 && FILTERS[i] > sampleRateHz) i--;                       // overshot → step below
        return FILTERS[i];
    }

    /** Pick the filter step at or below 0.75×sampleRate. */
    public static int filterForRate(int sampleRateHz) {
        // Example: 10 MHz → 7.5 MHz → 7 MHz filter.
        return basebandFilter((int) (sampleRateHz * 0.75));
    }

    /**
     * Hardware rate for a requested rate: the smallest integer multiple of the rate that is at
     * least {@link #MIN_HW_RATE}. Returns {hw SetSampleRate Hz, divider}.
     */
    public static int[] hwRateFor(int sampleRateHz) {
        if (sampleRateHz <= 0) throw new IllegalArgumentException("rate " + sampleRateHz);
        if (sampleRateHz > MAX_HW_RATE) throw new IllegalArgumentException(
                "HackRF tops out at " + (MAX_HW_RATE / 1_000_000) + " MSPS");
        int div = 1;
        while ((long) sampleRateHz * div < MIN_HW_RATE) div++;   // e.g. 500 kHz → 2 MHz, divider 4
        return new int[]{sampleRateHz * div, div};
    }

    /** Lowest hardware sample rate. */
    public static final int MIN_HW_RATE = 2_000_000;

    /** Highest hardware sample rate. */
    public static final int MAX_HW_RATE = 20_000_000;

    /** Supported tuning range. */
    public static final long MIN_FREQ_HZ = 1_000_000L;
    public static final long MAX_FREQ_HZ = 6_000_000_000L;

    /** LNA gain clamped to 0..40 dB, in 8 dB steps. */
    public static int lnaFor(int db) {
        // After clamping, & ~7 rounds down to a multiple of 8, e.g. 30 → 24 and 40 → 40.
        return Math.max(0, Math.min(40, db)) & ~7;
    }

    /** VGA gain: 0.8× the requested value, clamped to 0..62 dB, in 2 dB steps. */
    public static int vgaFor(int db) {
        // Example: 31 → round(24.8) = 25 → 24 after & ~1.
        return Math.max(0, Math.min(62, (int) Math.round(db * 0.8))) & ~1;
    }

    /** True if {@code freqHz} is within the supported tuning range. */
    public static boolean inRange(long freqHz) {
        return freqHz >= MIN_FREQ_HZ && freqHz <= MAX_FREQ_HZ;
    }

    /** Signed int8 → CU8 (offset-binary uint8) in place: flip the top bit. */
    public static void toCu8(byte[] buf, int len) {
        // XOR 0x80 maps signed -128..127 to 0..255, e.g. -128 → 0 and 0 → 128.
        for (int i = 0; i < len; i++) buf[i] = (byte) (buf[i] ^ 0x80);
    }

    /** Board name for a board id. Unknown ids → "HackRF (board id N)". */
    public static String boardName(int id) {
        switch (id) {
            case 0: return "Jellybean";
            case 1: return "Jawbreaker";
            case 2: return "HackRF One";
            case 3: return "rad1o";
            case 4: return "HackRF One r9";
            default: return "HackRF (board id " + id + ")";
        }
    }

    /** True for the known HackRF-family USB vendor/product ids. */
    public static boolean isHackRf(int vid, int pid) {
        return vid == VID && (pid == PID_HACKRF_ONE || pid == PID_JAWBREAKER || pid == PID_RAD1O);
    }

    static void putLe32(byte[] dst, int off, long v) {
        // Writes little-endian, low byte first; only the low 32 bits of v are kept.
        dst[off]     = (byte) v;
        dst[off + 1] = (byte) (v >>> 8);
        dst[off + 2] = (byte) (v >>> 16);
        dst[off + 3] = (byte) (v >>> 24);
    }
}
