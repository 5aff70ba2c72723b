/*
 * Decodes a fixed-layout frame of at least 53 bytes into an Info record. parse checks the length,
 * then reads each field at a fixed offset through little-endian helpers. Coordinates are signed
 * 32-bit integers scaled by 1e-7 degrees, and altitude and height are signed 16-bit integers
 * scaled by 0.1 m.
 */
package com.valbeno.dronehunter.dsp;

/**
 * Pure-Java parser for the DJI DroneID frame.
 * Kept free of Android types so it can be exercised under a
 * host JVM. Feed it the 53-byte payload, get a location struct back.
 */
public final class DjiDroneIdParser {

    private DjiDroneIdParser() {}

    /** Minimum frame length in bytes. */
    public static final int FRAME_LEN = 53;

    public static final class Info {
        public int version;
        public String serial;
        public double droneLatDeg;
        public double droneLonDeg;
        public double droneAltM;
        public double heightM;
        public double pilotLatDeg;
        public double pilotLonDeg;
        public double homeLatDeg;
        public double homeLonDeg;
        public long uuid;
        public boolean hasPilotLocation;
    }

    public static Info parse(byte[] f) {
        // Checking up front keeps every fixed offset in bounds; the last read, le64 at 45, ends at
        // byte 52.
        if (f == null || f.length < FRAME_LEN) throw new IllegalArgumentException("DroneID frame must be >= 53 bytes");
        Info i = new Info();
        i.version = f[0] & 0x0F;
        i.serial = ascii(f, 1, 16);
        i.droneLonDeg = le32(f, 17) * 1e-7;
        i.droneLatDeg = le32(f, 21) * 1e-7;
        // Example: bytes 0x18, 0xFC give 0xFC18, which becomes -1000 as a short, so -100.0 m.
        i.droneAltM = le16s(f, 25) * 0.1;
        i.heightM = le16s(f, 27) * 0.1;
        i.pilotLatDeg = le32(f, 29) * 1e-7;
        i.pilotLonDeg = le32(f, 33) * 1e-7;
        i.homeLatDeg = le32(f, 37) * 1e-7;
        i.homeLonDeg = le32(f, 41) * 1e-7;
        i.uuid = le64(f, 45);
        // A pilot position of exactly 0,0 counts as absent.
        i.hasPilotLocation = !(i.pilotLatDeg == 0 && i.pilotLonDeg == 0);
        return i;
    }

    private static int le32(byte[] f, int o) {
        return (f[o] & 0xFF) | ((f[o+1] & 0xFF) << 8) | ((f[o+2] & 0xFF) << 16) | ((f[o+3] & 0xFF) << 24);
    }
    private static long le64(byte[] f, int o) {
        long v = 0;
        // Casting to long before shifting keeps the shifts up to 56 bits from wrapping as int.
        for (int k = 0; k < 8; k++) v |= (long)(f[o+k] & 0xFF) << (8 * k);
        return v;
    }
    // 16-bit signed value, little-endian.
    private static int le16s(byte[] f, int o) {
        int v = (f[o] & 0xFF) | ((f[o+1] & 0xFF) << 8);
        return (short) v;
    }
    private static String ascii(byte[] f, int o, int n) {
        StringBuilder sb = new StringBuilder();
        // Reading stops at the first zero byte or after n bytes.
        for (int i = 0; i < n && o + i < f.length; i++) {
            int c = f[o + i] & 0xFF;
            if (c == 0) break;
            sb.append((char) c);
        }
        return sb.toString();
    }
}
