/*
 * Feeds each aviation decoder with synthesised IQ and waits for the detection it posts to the bus.
 * Each test builds unsigned 8-bit I/Q pairs, either in its own loop or through a decoder's own
 * modulator reached with call or place. It hands them to serve, whose result starts the job
 * through its toggle method. It then takes from decoded the first detection of the given type that
 * passes the predicate, and checks the fields the decoder filled in: summary text, severity,
 * latitude or bearing.
 */
package com.valbeno.dronehunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.aviation.AcarsDecoder;
import com.valbeno.dronehunter.aviation.EltDecoder;
import com.valbeno.dronehunter.aviation.UatDecoderTest;
import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.dsp.AeroRx;
import com.valbeno.dronehunter.dsp.Vdl2Phy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Each aviation decoder button, fed by the rtl_tcp stand-in serving IQ built from a known message. */
@RunWith(RobolectricTestRunner.class)
public class AviationJobsTest extends SdrJobTestBase {

    /** ACARS: 1.024 MS/s AM whose audio is 2400 Bd MSK (1200/2400 Hz); the carrier is keyed on only for the message. */
    @Test public void acarsTextIsDecoded() throws Exception {
        // The bits come from the decoder's own frame builder, so the receiver is checked against
        // the same encoding it expects.
        int[] bits = (int[]) call(AcarsDecoder.class, "buildAcars", "2", ".N123AB", "H1", "OPS NORMAL ETA 1830");
        // n = fs / 2 is half a second, 512,000 samples.
        int fs = 1_024_000, n = fs / 2;
        byte[] iq = new byte[2 * n];
        // spb = 1,024,000 / 2400 ≈ 426.7 samples per bit. ph accumulates across bits, so switching
        // between 1200 and 2400 Hz never jumps in phase, as MSK requires.
        double ph = 0, spb = fs / 2400.0;
        for (int i = 0; i < n; i++) {
            // The offset of 200 bits leaves about 85,333 silent samples (83 ms) before the frame.
            // Any k past the last bit is silent too.
            int k = (int) (i / spb) - 200;   // silence, then the frame
            boolean on = k >= 0 && k < bits.length;
            if (on) ph += 2 * Math.PI * (bits[k] == 1 ? 2400 : 1200) / fs;
            iq[2 * i] = u8(on ? 0.5 * (1 + 0.6 * Math.cos(ph)) : 0);
            iq[2 * i + 1] = u8(0);
        }
        serve(iq).toggleAcars();
        // The match is on the message text in the notes; the registration and the CRC verdict are
        // expected in the summary.
        BusDetection d = decoded(BusDetection.Type.ACARS_MESSAGE, x -> "OPS NORMAL ETA 1830".equals(x.getNotes()), 20);
        assertTrue(d.getSummary(), d.getSummary().contains(".N123AB") && d.getSummary().contains("CRC OK"));
    }

    /** ELT: one 406 MHz beacon burst (520 ms with its carrier lead) in 1.5 s of noise at 2.048 MS/s. */
    @Test public void elt406HexIdIsDecoded() throws Exception {
        // The boolean false selects the normal frame sync. The elt406TestModeBeaconIsNotADistress
        // test passes true with every other argument the same.
        double[][] burst = (double[][]) call(EltDecoder.class, "modulate", "ADCE7C1D2A5F3B8", 2_048_000.0, false,
                160.0, 40.0, 7L, 300.0);
        // 3,072,000 samples is the 1.5 s at 2.048 MS/s named above.
        serve(place(burst, 2_048_000, 2_048_000, 0.6, 0, 400_000, 3_072_000, 0.012)).toggleElt();
        BusDetection d = decoded(BusDetection.Type.ELT_BURST, x -> "elt:ADCE7C1D2A5F3B8".equals(x.getIdentifier()), 25);
        assertEquals(BusDetection.Severity.CRITICAL, d.getSeverity());
    }

    /** A beacon sending the test-mode frame sync is the owner's self-test: reported LOW, never as a distress. */
    @Test public void elt406TestModeBeaconIsNotADistress() throws Exception {
        // Only the sync flag differs from the distress test, so the change to LOW severity can
        // come only from it.
        double[][] burst = (double[][]) call(EltDecoder.class, "modulate", "ADCE7C1D2A5F3B8", 2_048_000.0, true,
                160.0, 40.0, 7L, 300.0);
        serve(place(burst, 2_048_000, 2_048_000, 0.6, 0, 400_000, 3_072_000, 0.012)).toggleElt();
        BusDetection d = decoded(BusDetection.Type.ELT_BURST, x -> "elt:ADCE7C1D2A5F3B8".equals(x.getIdentifier()), 25);
        assertEquals(BusDetection.Severity.LOW, d.getSeverity());
        assertTrue(d.getSummary(), d.getSummary().contains("SELF-TEST") && !d.getSummary().contains("distress beacon"));
    }

    /** Airband voice: an AM carrier with a 1 kHz tone at 1.008 MS/s, heard on the first airband channel. */
    @Test public void airbandVoiceIsHeardOnGuard() throws Exception {
        int fs = 1_008_000;
        // 2 * fs / 2 bytes hold fs / 2 I/Q pairs, half a second.
        byte[] iq = new byte[2 * fs / 2];
        for (int i = 0; i < fs / 2; i++) {
            // The envelope 0.5 * (1 + 0.5 sin) stays between 0.25 and 0.75, so it never reaches
            // zero or full scale.
            iq[2 * i] = u8(0.5 * (1 + 0.5 * Math.sin(2 * Math.PI * 1000.0 * i / fs)));
            iq[2 * i + 1] = u8(0);
        }
        serve(iq).toggleVoice(true);
        decoded(BusDetection.Type.NFM_VOICE, x -> x.getLabel().contains("Guard 121.500") && x.getLabel().contains("AM"), 10);
    }

    /** UAT: a basic frame (RS-coded, A1B2C3) every 250 ms, 2-FSK at 2.083 MS/s, from UatDecoderTest's builder. */
    @Test public void uatAddressAndPositionAreDecoded() throws Exception {
        // The frame bytes come from UatDecoderTest's own builders: basicFrame, then its IQ
        // rendering.
        byte[] frame = (byte[]) call(UatDecoderTest.class, "iq", call(UatDecoderTest.class, "basicFrame"));
        byte[] iq = new byte[2 * 520_000];
        for (int i = 0; i < iq.length; i += 2) { iq[i] = (byte) 254; iq[i + 1] = 127; }
        // The frame goes at the start of 520,000 pairs, which at 2.083 MS/s is about 0.25 s.
        // Serving the buffer in a loop therefore repeats it at the rate described.
        System.arraycopy(frame, 0, iq, 0, frame.length);
        serve(iq).toggleUat();
        BusDetection d = decoded(BusDetection.Type.UAT_ADSB, x -> "A1B2C3".equals(x.getIdentifier()), 10);
        assertEquals(37.5, d.getLat(), 1e-4);
    }

    /** Aero-L: an Aero burst 152 kHz above the first sweep window's centre, once a second. */
    @Test public void aeroLSweepDecodesTheBurstInItsCell() throws Exception {
        // The message text is later matched against the detection's notes, so it must reach the
        // decoder unchanged.
        String msg = "AERO-L TEST .N123AB POS N37E15";
        double[][] burst = AeroRx.modulateBurst(AeroRx.buildCodedBlock(msg), 8);
        // 152,000 is the offset above the sweep window's centre named in the description. The long
        // limit of 150 leaves room for the sweep to reach that cell.
        serve(place(burst, 9600, 2_048_000, 0.5, 152_000, 200_000, 2_048_000, 0.012)).toggleJaero();
        decoded(BusDetection.Type.ACARS_MESSAGE, x -> msg.equals(x.getNotes()), 150);
    }

    /** VDL2: one D8PSK AVLC burst (ICAO 4CA1B2) in 2 s at 2.4 MS/s; symbols held with a dip at each boundary. */
    @Test public void vdl2IcaoIsDecoded() throws Exception {
        byte[] info = new byte[40];
        Arrays.fill(info, (byte) 'A');
        // The payload is 40 bytes of 'A', framed as AVLC with address 0x4CA1B2.
        double[][] s = Vdl2Phy.modulate(Vdl2Phy.buildAvlc(0x4CA1B2, 1, 3, info));
        // n covers 2 s (4,800,000 samples). The burst starts at fs / 3 = 800,000 samples, a third
        // of a second in.
        int fs = 2_400_000, n = 2 * fs, at = fs / 3, last = s[0].length - 1;
        // sps = 2,400,000 / 10,500 ≈ 228.6 samples per symbol.
        double sps = fs / 10_500.0;
        byte[] iq = new byte[2 * n];
        java.util.Random rng = new java.util.Random(2);
        for (int i = 0; i < n; i++) {
            double re = 0, im = 0, t = (i - at) / sps;
            int k = (int) Math.floor(t);
            // k counts symbols from the burst start, and the span is 8 + (last + 1) + 8 = last +
            // 17 symbols. The first 8 use 1 + 0j; j = k - 8 then indexes the frame and is clamped
            // to last, so the tail repeats the final symbol.
            if (t >= 0 && k < last + 17) {   // 8 reference symbols, the frame, 8 symbols holding its last phase
                // w = 0.6 sin(π · frac) is zero at every symbol boundary and peaks mid-symbol.
                double w = 0.6 * Math.sin(Math.PI * (t - k));
                int j = Math.max(0, Math.min(last, k - 8));
                re = w * (k < 8 ? 1 : s[0][j]);
                im = w * (k < 8 ? 0 : s[1][j]);
            }
            // Gaussian noise with σ 0.012 from a fixed seed, so every run gets the same samples.
            iq[2 * i] = u8(re + 0.012 * rng.nextGaussian());
            iq[2 * i + 1] = u8(im + 0.012 * rng.nextGaussian());
        }
        serve(iq).toggleVdl2();
        decoded(BusDetection.Type.VDL2_FRAME, x -> "4CA1B2".equals(x.getIdentifier()), 30);
    }

    /** VOR: 30 Hz AM, the 9960 Hz subcarrier FM'd by 30 Hz and the ident "AB" keyed on 1020 Hz, 2.5 s at 2.048 MS/s. */
    @Test public void vorIdentIsDecoded() throws Exception {
        // n is 2.5 s (5,120,000 samples); a dit is fs / 20 = 102,400 samples, 50 ms.
        int fs = 2_048_000, n = fs * 5 / 2, dit = fs / 20;
        boolean[] key = new boolean[n];
        // Keying starts 0.2 s in.
        int t = fs / 5;
        for (String code : new String[] { ".-", "-..." }) {
            for (char e : code.toCharArray()) {
                // A dash lasts three dits and every element is followed by a one-dit gap. The two
                // extra dits added after each letter make a three-dit letter gap.
                int len = e == '-' ? 3 * dit : dit;
                Arrays.fill(key, t, t + len, true);
                t += len + dit;
            }
            t += 2 * dit;
        }
        byte[] iq = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            double s = (double) i / fs, ref = 2 * Math.PI * 30 * s;
            // Three terms: 30 Hz AM at depth 0.3; the 9960 Hz subcarrier, phase-modulated with
            // index 16 by the 30 Hz wave shifted by -π/2; and the 1020 Hz ident, added only while
            // keyed. The sum stays between 0.4 · 0.2 = 0.08 and 0.4 · 1.8 = 0.72.
            double env = 0.4 * (1 + 0.3 * Math.cos(ref) + 0.3 * Math.cos(2 * Math.PI * 9960 * s + 16 * Math.sin(ref - Math.PI / 2))
                    + (key[i] ? 0.2 * Math.sin(2 * Math.PI * 1020 * s) : 0));
            iq[2 * i] = u8(env);
            iq[2 * i + 1] = u8(0);
        }
        serve(iq).toggleVor();
        BusDetection d = decoded(BusDetection.Type.VOR_STATION, x -> "AB".equals(x.getIdentifier()), 40);
        assertEquals(270, d.getBearingOrNaN(), 5);   // VAR lags REF by 90 degrees
    }
}
