/*
 * Checks Rtl433Passthrough's self-test, and checks that FskBurstAnalyzer refuses a Toyota TPMS
 * frame with one flipped bit. runSelfTest's result reaches DetectionBus later, so the first test
 * polls for an RTL433_SIGNAL summary for up to 30 s.
 */
package com.valbeno.dronehunter.drone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.dsp.FskBurstAnalyzer;
import com.valbeno.dronehunter.dsp.TpmsDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Rtl433PassthroughTest {

    @Test public void selfTestDecodesItsToyotaTpmsBurst() throws Exception {
        DetectionBus.get().clear();
        new Rtl433Passthrough().runSelfTest();
        String summary = "";
        // Polls every 100 ms, at most 300 times, stopping at the first summary.
        for (int i = 0; i < 300 && summary.isEmpty(); i++) {
            List<BusDetection> seen = DetectionBus.get().snapshotByType(BusDetection.Type.RTL433_SIGNAL);
            if (!seen.isEmpty()) summary = seen.get(0).getSummary(); else Thread.sleep(100);
        }
        // The summary must mark a decoded frame and show the self-test burst's ID, pressure and
        // temperature; the next line also requires the OOK census result.
        assertTrue(summary, summary.contains("*** DECODED ***") && summary.contains("id=1A2B3C4D 206.8 kPa 25 °C"));
        assertTrue(summary, summary.contains("OOK census OK"));
    }

    @Test public void corruptedTpmsFrameIsRefused() {
        byte[] frame = TpmsDecoder.buildToyota(0x1A2B3C4DL, 0x94, 0x41, 0);
        // Flips one bit of byte 15 before modulation.
        frame[15] ^= 0x10;
        byte[] iq = FskBurstAnalyzer.modulateBurst(TpmsDecoder.toBits(frame), 6, 250000.0, 9615.0, 12000.0, 900, 900, 4L);
        List<FskBurstAnalyzer.Burst> bursts = FskBurstAnalyzer.analyze(iq, iq.length, 250000.0).bursts;
        // A burst must still be found, so the refusal comes from decoding rather than from missing
        // the signal.
        assertFalse(bursts.isEmpty());
        for (FskBurstAnalyzer.Burst b : bursts) assertNotEquals("TPMS Toyota", b.protocol);
    }
}
