/*
 * Produces cu8 test IQ for each radio decoder. Most builders take bits or audio from the decoder's
 * own encoder or modulator, shape them through fm, fmAudio or fsk4, and join them with cat between
 * stretches of steady carrier. Every result is interleaved unsigned I,Q bytes around 127.5 at 100
 * counts amplitude, made by u8. No method keeps state, and the seeded Random streams make the P25
 * and TETRA output repeat exactly.
 */
package com.valbeno.dronehunter.radio;

import com.valbeno.dronehunter.dsp.DmrPhy;
import com.valbeno.dronehunter.dsp.P25Phy;
import com.valbeno.dronehunter.dsp.SameCodec;
import com.valbeno.dronehunter.dsp.TetraPhy;

import java.io.ByteArrayOutputStream;
import java.util.Random;

/**
 * cu8 IQ of each radio job's signal, built from a known message with the decoders' own encoders, at the
 * rate each decoder asks the dongle for; the rtl_tcp stand-in serves it looped.
 */
public final class RadioIq {
    private RadioIq() {}

    /**
     * Offsets a signed level onto the cu8 midpoint and clamps it to 0..255: 100 becomes 228, 0
     * becomes 128 and -100 becomes 28, since Math.round takes 27.5 up.
     */
    private static byte u8(double v) { return (byte) Math.max(0, Math.min(255, Math.round(127.5 + v))); }

    /** FM of a baseband (Hz per sample) at fs, amplitude 100 counts. */
    static byte[] fm(double[] hz, double fs) {
        byte[] out = new byte[2 * hz.length];
        double ph = 0;
        for (int i = 0; i < hz.length; i++) {
            // Phase is the running sum of 2π·f/fs, so each entry of hz is an instantaneous
            // frequency; a steady 1000 Hz at 1 MS/s advances about 0.00628 rad per sample.
            ph += 2 * Math.PI * hz[i] / fs;
            out[2 * i] = u8(100 * Math.cos(ph));
            out[2 * i + 1] = u8(100 * Math.sin(ph));
        }
        return out;
    }

    /** An unmodulated carrier at the centre: the FSK decoders' DC trackers settle on it instead of noise. */
    static byte[] carrier(int samples) {
        byte[] out = new byte[2 * samples];
        // I=228 and Q=128 on every sample: one fixed phase, so zero frequency offset.
        for (int i = 0; i < samples; i++) { out[2 * i] = u8(100); out[2 * i + 1] = u8(0); }
        return out;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /** An audio waveform (unit amplitude at audioFs) held up to fs and FM'd at the given deviation. */
    static byte[] fmAudio(double[] audio, int hold, double devHz, double fs) {
        double[] hz = new double[audio.length * hold];
        // Sample-and-hold upsampling with no filtering: each audio sample repeats hold times, so
        // hold must equal fs over the audio rate. For example, 13.2 kHz × 76 = 1,003,200 for APRS
        // and 22.4 kHz × 45 = 1,008,000 for SAME.
        for (int i = 0; i < hz.length; i++) hz[i] = devHz * audio[i / hold];
        return fm(hz, fs);
    }

    /** POCSAG1200 alphanumeric page at 240 kS/s (PocsagDecoderTest's batch). */
    public static byte[] pocsag(int ric, String text) { return PocsagDecoderTest.iq(PocsagDecoderTest.batch(ric, text)); }

    /** APRS position from N0CALL-9, AFSK1200 at 13.2 kHz held x76, FM +-3 kHz at 1.0032 MS/s, between carriers. */
    public static byte[] aprs(double lat, double lon) { return aprs(AprsDecoder.buildUiPositionFrame("N0CALL", 9, lat, lon, '>', "test")); }

    /** An AX.25 frame (FCS included) the same way. */
    static byte[] aprs(byte[] frame) {
        double[] afsk = AprsDecoder.afskModulate(AprsDecoder.hdlcEncode(frame), AprsDecoder.AUDIO_FS);
        // Each 200,000-sample carrier lasts about 0.2 s at 1.0032 MS/s.
        return cat(carrier(200_000), fmAudio(afsk, 76, 3000, 1_003_200), carrier(200_000));
    }

    /**
     * RDS 0A groups (PI, PS) differentially coded as BPSK on 57 kHz, one symbol per 960 samples at 1.14 MS/s,
     * FM +-8 kHz. The decoder's mixer and symbol clock run free from its first sample: the carrier phase and
     * the symbol edges are laid so that sample 0 of the served stream lines up with both.
     */
    public static byte[] rds(int pi, String ps) {
        int[] bits = RdsDecoder.encodePsGroups(pi, ps, 4);
        int sps = 960, fs = 1_140_000;
        double[] hz = new double[bits.length * sps];
        int level = 1;
        for (int k = 0; k < bits.length; k++) {
            // Differential coding: a 1 flips the level and a 0 keeps it, so the data rides on
            // phase changes between symbols.
            if (bits[k] == 1) level = -level;
            for (int j = 0; j < sps; j++) {
                int n = k * sps + j;
                // n counts samples from the stream start, so the subcarrier never jumps phase.
                // 1,140,000 / 57,000 = 20 samples a cycle, and 960 samples hold exactly 48 cycles,
                // so every symbol edge meets the subcarrier at 0.3π, as sample 0 does.
                hz[n] = 8000.0 * level * Math.cos(2 * Math.PI * 57_000.0 * n / fs + 0.3 * Math.PI);
            }
        }
        return fm(hz, fs);
    }

    /** One RS41 frame (serial, position) at 240 kS/s between carriers. */
    public static byte[] rs41(String serial, double lat, double lon, double alt) {
        // 48,000 samples of carrier is 0.2 s at 240 kS/s on each side.
        return cat(carrier(48_000), Rs41Decoder.modulateFrameIq(Rs41Decoder.buildFrame(serial, lat, lon, alt)), carrier(48_000));
    }

    /** One FLEX page at 240 kS/s between carriers. */
    public static byte[] flex(long capcode, String text) {
        return cat(carrier(48_000), FlexDecoder.modulateFrameIq(capcode, text, FlexDecoder.SDR_RATE), carrier(48_000));
    }

    /** One wM-Bus format-A frame at 1 MS/s between carriers. */
    public static byte[] wmbus(String mfr, int id) { return wmbus(wmbusFrame(mfr, id)); }

    static byte[] wmbusFrame(String mfr, int id) {
        byte[] data = new byte[16];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        return WmbusDecoder.buildFormatAFrame(mfr, id, 1, 7, data);
    }

    static byte[] wmbus(byte[] frame) {
        return cat(carrier(100_000), WmbusDecoder.modulateFrameIq(frame, WmbusDecoder.SDR_RATE), carrier(100_000));
    }

    /** CW at 20 wpm on a 600 Hz tone at 250 kS/s, then 1.5 s of key-up. */
    public static byte[] cw(String text) {
        byte[] quiet = new byte[2 * 375_000];
        java.util.Arrays.fill(quiet, u8(0));
        return cat(CwDecoder.modulateIq(text, 20, 250_000, 600), quiet);
    }

    /** An RTTY line (45.45 Bd, 170 Hz shift) at 250 kS/s between carriers. */
    public static byte[] rtty(String line) {
        return cat(carrier(125_000), RttyDecoder.modulateIq(line, 250_000), carrier(125_000));
    }

    /** A SAME header at 22.4 kHz held x45, FM +-4 kHz at 1.008 MS/s, then 0.5 s of carrier. */
    public static byte[] same(String header) {
        return cat(fmAudio(SameCodec.modulate(header), 45, 4000, 1_008_000), carrier(504_000));
    }

    /** Back-to-back DMR data bursts carrying one group-call LC, 4FSK at 240 kS/s. */
    public static byte[] dmr(int talkgroup, int radio, int colourCode) {
        DmrPhy.Lc lc = new DmrPhy.Lc();
        lc.dstId = talkgroup; lc.srcId = radio; lc.group = true; lc.colorCode = colourCode;
        int[] burst = DmrPhy.encodeBurst(lc, DmrPhy.BS_DATA_SYNC);
        int[] bits = new int[burst.length * 40];
        // The one burst is repeated 40 times end to end by index wrap-around.
        for (int i = 0; i < bits.length; i++) bits[i] = burst[i % burst.length];
        return fsk4(bits, 1944);
    }

    /** P25 frames (sync, NID of the NAC as LDU1, random fill to 864 bits), 4FSK at 240 kS/s. */
    public static byte[] p25(int nac) {
        // The fixed seed 5 keeps the random fill the same on every run.
        Random r = new Random(5);
        long nid = P25Phy.nidEncode(nac, P25Phy.DUID_LDU1);
        int[] bits = new int[864 * 40];
        for (int f = 0; f < 40; f++) {
            int o = f * 864;
            // Each 864-bit frame holds 48 sync bits and 64 NID bits, both MSB first, then 752
            // random bits. 40 frames give 34,560 bits, 17,280 symbols and 3.6 s at 240 kS/s.
            for (int k = 0; k < 48; k++) bits[o + k] = (int) ((P25Phy.FRAME_SYNC >>> (47 - k)) & 1);
            for (int k = 0; k < 64; k++) bits[o + 48 + k] = (int) ((nid >>> (63 - k)) & 1);
            for (int k = 112; k < 864; k++) bits[o + k] = r.nextInt(2);
        }
        return fsk4(bits, 1800);
    }

    private static byte[] fsk4(int[] bits, double devHz) {
        // Two bits per 4FSK symbol and 50 samples per symbol at 240 kS/s give 4,800 symbols/s; an
        // odd final bit is lost to the integer halving.
        int n = bits.length / 2 * 50;
        double[] c = new double[n], s = new double[n];
        DmrPhy.modulate(bits, c, s, 240_000, devHz);
        byte[] out = new byte[2 * n];
        for (int i = 0; i < n; i++) { out[2 * i] = u8(100 * c[i]); out[2 * i + 1] = u8(100 * s[i]); }
        return out;
    }

    /** TETRA sync bursts: the coded BSCH of (MCC, MNC, colour code) followed by the Y training, pi/4-DQPSK at 288 kS/s. */
    public static byte[] tetra(int mcc, int mnc, int colourCode) throws Exception {
        // Y_BITS is private in TetraPhy, so it is read by reflection; renaming it there makes this
        // throw NoSuchFieldException.
        java.lang.reflect.Field yf = TetraPhy.class.getDeclaredField("Y_BITS");
        yf.setAccessible(true);
        int[] y = (int[]) yf.get(null);
        int[] bsch = TetraPhy.encodeBsch(TetraPhy.buildSyncPdu(1, colourCode, mcc, mnc));
        Random r = new Random(9);
        int[] bits = new int[510 * 40];
        for (int b = 0; b < 40; b++) {
            int o = b * 510;
            for (int k = 0; k < 510; k++) bits[o + k] = r.nextInt(2);
            // Within each 510-bit burst, the coded BSCH starts at bit 100 and the Y training
            // follows directly after it, overwriting the random fill.
            System.arraycopy(bsch, 0, bits, o + 100, bsch.length);
            System.arraycopy(y, 0, bits, o + 100 + bsch.length, y.length);
        }
        // 16 samples per two-bit symbol at 288 kS/s is 18,000 symbols/s.
        int n = bits.length / 2 * 16;
        double[] c = new double[n], s = new double[n];
        TetraPhy.modulate(bits, c, s, 288_000);
        byte[] out = new byte[2 * n];
        for (int i = 0; i < n; i++) { out[2 * i] = u8(100 * c[i]); out[2 * i + 1] = u8(100 * s[i]); }
        return out;
    }

    /** NFM voice stand-in: a 1 kHz tone at +-3 kHz, 1.008 MS/s. */
    public static byte[] nfmTone() {
        int fs = 1_008_000;
        double[] hz = new double[fs / 2];
        for (int i = 0; i < hz.length; i++) hz[i] = 3000 * Math.sin(2 * Math.PI * 1000.0 * i / fs);
        return fm(hz, fs);
    }
}
