package com.valbeno.dronehunter.dsp;

import java.util.Locale;

/**
 * ADS-B Comm-B (Mode S downlink formats DF 20/21) register decode for the
 * airborne-enumeration path: BDS 4,0 (selected altitude, FMS altitude, barometric
 * setting), BDS 5,0 (track, ground speed, TAS, roll), BDS 6,0 (magnetic heading,
 * IAS, Mach, baro/inertial vertical rate).
 *
 * The 56-bit MB field is a bitstring with a status bit that says whether a
 * sub-field is present; BDS detection validates the fields for range and against
 * each other before accepting a register. Each message is decoded as one register
 * type, tried in the order 5,0 / 6,0 / 4,0. Pure Java, no Android dependencies.
 */
public final class ModeSCommB {

    private ModeSCommB() {}

    public enum Bds { BDS40, BDS50, BDS60 }

    public static final class Result {
        public Bds register;
        // BDS 4,0
        public Integer mcpAltFt;
        public Integer fmsAltFt;
        public Double baroSettingMb;
        // BDS 5,0
        public Double rollDeg;
        public Double trueTrackDeg;
        public Double trackRateDegS;
        public Integer groundSpeedKt;
        public Integer tasKt;
        // BDS 6,0
        public Double magHeadingDeg;
        public Integer iasKt;
        public Double mach;
        public Integer baroVsFpm;
        public Integer inertialVsFpm;

        /**
         * Track rate and inertial vertical rate are decoded but not shown here.
         */
        public String summary() {
            StringBuilder s = new StringBuilder();
            if (register == Bds.BDS40) {
                if (mcpAltFt != null) s.append("MCP ").append(mcpAltFt).append("ft ");
                if (fmsAltFt != null) s.append("FMS ").append(fmsAltFt).append("ft ");
                if (baroSettingMb != null) s.append(String.format(Locale.US, "QNH %.1fmb", baroSettingMb));
            } else if (register == Bds.BDS50) {
                if (trueTrackDeg != null) s.append(String.format(Locale.US, "trk %.0f° ", trueTrackDeg));
                if (groundSpeedKt != null) s.append("GS ").append(groundSpeedKt).append("kt ");
                if (tasKt != null) s.append("TAS ").append(tasKt).append("kt ");
                if (rollDeg != null) s.append(String.format(Locale.US, "roll %.1f°", rollDeg));
            } else if (register == Bds.BDS60) {
                if (magHeadingDeg != null) s.append(String.format(Locale.US, "hdg %.0f° ", magHeadingDeg));
                if (iasKt != null) s.append("IAS ").append(iasKt).append("kt ");
                if (mach != null) s.append(String.format(Locale.US, "M%.3f ", mach));
                if (baroVsFpm != null) s.append("VS ").append(baroVsFpm).append("fpm");
            }
            return s.toString().trim();
        }
    }

    /** Decode the Comm-B MB field of a DF20/21; null if it is not a confident BDS 4/5/6. */
    public static Result decode(byte[] df20) {
        // Bytes 0..10 must exist, so shorter arrays return null.
        if (df20 == null || df20.length < 11) return null;
        long mb = mbField(df20);
        Result r;
        // Order matters because the first decoder whose checks pass wins. An MB that passes both
        // the 5,0 and 6,0 checks is reported as 5,0.
        if ((r = decode50(mb)) != null) return r;
        if ((r = decode60(mb)) != null) return r;
        if ((r = decode40(mb)) != null) return r;
        return null;
    }

    /** The 56-bit MB field = bytes 4..10 of the DF20/21 message, big-endian. */
    static long mbField(byte[] b) {
        long mb = 0;
        for (int i = 4; i <= 10; i++) mb = (mb << 8) | (b[i] & 0xFF);
        return mb;
    }

    // --- BDS 4,0: three sub-fields, each (1 status bit + 12 value bits) -------
    static Result decode40(long mb) {
        int mcpS = bit(mb, 1),  fmsS = bit(mb, 14), baroS = bit(mb, 27);
        int mcpV = bits(mb, 2, 12), fmsV = bits(mb, 15, 12), baroV = bits(mb, 28, 12);
        // consistency: a status bit of 0 implies a zero value
        if (mcpS == 0 && mcpV != 0) return null;
        if (fmsS == 0 && fmsV != 0) return null;
        if (baroS == 0 && baroV != 0) return null;
        if (bits(mb, 40, 8) != 0) return null; // 8 reserved bits, must be zero
        // A register with no sub-field present is rejected, so an all-zero MB never decodes as
        // 4,0.
        if (mcpS == 0 && fmsS == 0 && baroS == 0) return null;

        Result r = new Result(); r.register = Bds.BDS40;
        if (mcpS == 1) {
            // 16 ft per LSB: value 2000 gives 32000 ft.
            int alt = mcpV * 16;
            if (alt > 65520) return null;
            r.mcpAltFt = alt;
        }
        if (fmsS == 1) {
            int alt = fmsV * 16;
            if (alt > 65520) return null;
            r.fmsAltFt = alt;
        }
        if (baroS == 1) {
            // 0.1 mb per LSB above 800: value 2132 gives 1013.2 mb.
            double qnh = 800 + baroV * 0.1;
            if (qnh < 800 || qnh > 1209.5) return null;
            r.baroSettingMb = qnh;
        }
        return r;
    }

    // --- BDS 5,0: roll, track, ground speed, track rate, TAS ------------------
    static Result decode50(long mb) {
        int rollS = bit(mb, 1),  trkS = bit(mb, 12), gsS = bit(mb, 24),
            rateS = bit(mb, 35), tasS = bit(mb, 46);
        // A 5,0 register with no status bit set is rejected.
        if (rollS == 0 && trkS == 0 && gsS == 0 && rateS == 0 && tasS == 0) return null;

        Double roll = null, track = null, trackRate = null;
        Integer gs = null, tas = null;

        if (rollS == 1) {
            int raw = bits(mb, 3, 9);
            // 45/256 degrees per LSB: raw 256 gives 45 degrees, or 45 - 90 = -45 with the sign
            // bit. Rolls beyond +/-50 degrees reject the register.
            double r = raw * 45.0 / 256.0;
            if (bit(mb, 2) == 1) r -= 90;            // sign: negative => subtract 90
            if (r < -50 || r > 50) return null;
            roll = r;
        } else if (bits(mb, 2, 10) != 0) return null;

        if (trkS == 1) {
            int raw = bits(mb, 14, 10);
            // Raw 512 gives 90 degrees, or 270 with the sign bit. The largest raw value plus 180
            // still stays below 360.
            double t = raw * 90.0 / 512.0;
            if (bit(mb, 13) == 1) t += 180;          // sign: negative => add 180
            if (t < 0 || t >= 360) return null;
            track = t;
        } else if (bits(mb, 13, 11) != 0) return null;

        if (gsS == 1) {
            // 2 kt per LSB, so the 10-bit field covers 0..2046 kt.
            int s = bits(mb, 25, 10) * 2;
            if (s > 2046) return null;
            gs = s;
        } else if (bits(mb, 25, 10) != 0) return null;

        if (rateS == 1) {
            int raw = bits(mb, 37, 9);
            // 1/32 deg/s per LSB: raw 64 gives 2 deg/s, or 2 - 16 = -14 deg/s with the sign bit.
            double t = raw / 32.0;
            if (bit(mb, 36) == 1) t -= 16;           // sign
            if (t < -16 || t > 16) return null;
            trackRate = t;
        } else if (bits(mb, 36, 10) != 0) return null;

        if (tasS == 1) {
            int s = bits(mb, 47, 10) * 2;
            if (s < 0 || s > 2046) return null;
            tas = s;
        } else if (bits(mb, 47, 10) != 0) return null;

        if (gs != null && tas != null && Math.abs(gs - tas) > 200) return null; // GS and TAS must agree within 200 kt

        Result r = new Result(); r.register = Bds.BDS50;
        r.rollDeg = roll; r.trueTrackDeg = track; r.trackRateDegS = trackRate;
        r.groundSpeedKt = gs; r.tasKt = tas;
        return r;
    }

    // --- BDS 6,0: mag heading, IAS, Mach, baro VS, inertial VS ----------------
    static Result decode60(long mb) {
        int hdgS = bit(mb, 1),  iasS = bit(mb, 13), machS = bit(mb, 24),
            vrS = bit(mb, 35),  irS = bit(mb, 46);
        // A 6,0 register with no status bit set is rejected.
        if (hdgS == 0 && iasS == 0 && machS == 0 && vrS == 0 && irS == 0) return null;

        Double mag = null, mach = null;
        Integer ias = null, baroVr = null, inertialVr = null;

        if (hdgS == 1) {
            int raw = bits(mb, 3, 10);
            // Same scale and sign rule as the 5,0 track angle.
            double h = raw * 90.0 / 512.0;
            if (bit(mb, 2) == 1) h += 180;
            if (h < 0 || h >= 360) return null;
            mag = h;
        } else if (bits(mb, 2, 11) != 0) return null;

        if (iasS == 1) {
            int v = bits(mb, 14, 10);
            if (v > 1023) return null;
            if (v > 500) return null;                 // IAS above 500 kt is implausible
            ias = v;
        } else if (bits(mb, 14, 10) != 0) return null;

        if (machS == 1) {
            // 0.004 Mach per LSB: raw 200 gives M0.800. Any raw value above 250 exceeds M1.0 and
            // is rejected.
            double m = bits(mb, 25, 10) * 2.048 / 512.0;
            if (m > 1.0) return null;
            mach = m;
        } else if (bits(mb, 25, 10) != 0) return null;

        if (vrS == 1) {
            int sign = bit(mb, 36);
            int raw = bits(mb, 37, 9);
            // Two's complement with 32 fpm per LSB: sign 1 with raw 412 gives -3200 fpm.
            int fpm = ((sign == 1) ? raw - 512 : raw) * 32;
            if (fpm < -20000 || fpm > 20000) return null;
            baroVr = fpm;
        } else if (bits(mb, 36, 10) != 0) return null;

        // Inertial rate uses status bit 46, sign bit 47 and magnitude bits 48..56, the last field
        // of the MB.
        if (irS == 1) {
            int sign = bit(mb, 47);
            int raw = bits(mb, 48, 9);
            int fpm = ((sign == 1) ? raw - 512 : raw) * 32;
            if (fpm < -20000 || fpm > 20000) return null;
            inertialVr = fpm;
        } else if (bits(mb, 47, 10) != 0) return null;

        Result r = new Result(); r.register = Bds.BDS60;
        r.magHeadingDeg = mag; r.iasKt = ias; r.mach = mach;
        r.baroVsFpm = baroVr; r.inertialVsFpm = inertialVr;
        return r;
    }

    // --- bitstring helpers ----------------------------------------------------
    /** Value of single bit at MB-field position {@code pos} (1..56). */
    static int bit(long mb, int pos) {
        // Positions are 1-based from the MSB of the 56-bit field, so position 1 is bit 55 of the
        // long.
        return (int) ((mb >>> (56 - pos)) & 1L);
    }
    /** Unsigned integer of {@code len} bits starting at MB-field position {@code start} (1..56). */
    static int bits(long mb, int start, int len) {
        // start 2 with len 12 covers positions 2..13, giving shift 43 and mask 0xFFF.
        int shift = 56 - (start + len - 1);
        long mask = (1L << len) - 1L;
        return (int) ((mb >>> shift) & mask);
    }
}
