package com.valbeno.dronehunter.dsp;

/**
 * JNI wrapper for the native AIS-catcher library.
 *
 * If the native library failed to load, isAvailable() is false.
 */
public final class AisCatcher {

    /** A decoded AIS message (subset). Position valid when lat <= 90 and lon <= 180. */
    public static final class Msg {
        public long mmsi;
        public double lat;      // degrees
        public double lon;      // degrees
        public int type;        // AIS message type
        public String nmea;     // raw NMEA sentence(s)

        public boolean hasPosition() {
            // Out-of-range values such as AIS's 91/181 "not available" markers, or NaN, make this
            // false.
            return lat <= 90.0 && lon <= 180.0;
        }
    }

    private static final boolean LOADED;

    static {
        // Catching Throwable also covers UnsatisfiedLinkError and SecurityException, so class
        // loading never fails. The native methods must not be called when isAvailable() is false.
        boolean ok = false;
        try {
            System.loadLibrary("aiscatcher");
            ok = true;
        } catch (Throwable ignored) {
        }
        LOADED = ok;
    }

    private AisCatcher() {
    }

    public static boolean isAvailable() {
        return LOADED;
    }

    /** Parse one "type|mmsi|lat|lon|nmea" message string; null if malformed. */
    public static Msg parse(String s) {
        if (s == null) {
            return null;
        }
        // With a limit of 5, the NMEA tail keeps any '|' characters it contains.
        String[] p = s.split("\\|", 5);
        if (p.length < 5) {
            return null;
        }
        try {
            Msg m = new Msg();
            m.type = Integer.parseInt(p[0]);
            m.mmsi = Long.parseLong(p[1]);
            m.lat = Double.parseDouble(p[2]);
            m.lon = Double.parseDouble(p[3]);
            m.nmea = p[4];
            return m;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static native boolean nativeInit(int centerFreqHz);

    public static native void nativePushCU8(byte[] cu8, int len);

    public static native String[] nativePoll();

    public static native void nativeReset();
}
