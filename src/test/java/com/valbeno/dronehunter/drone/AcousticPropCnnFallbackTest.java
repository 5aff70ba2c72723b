/*
 * Checks that AcousticPropCnn without a loaded model keeps its v2 detector inactive while its
 * heuristic path still posts one ACOUSTIC_DRONE detection for a synthetic rotor tone. Audio is fed
 * as three consecutive 250 ms hops, and the result is read from DetectionBus, which is cleared
 * first.
 */
package com.valbeno.dronehunter.drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcousticPropCnnFallbackTest {

    /** 250 ms at 48 kHz of a 187.5 Hz rotor tone with harmonics 2-4. */
    static short[] rotorHop(int hop) {
        short[] s = new short[12000];
        for (int i = 0; i < s.length; i++) {
            // Time counts from the start of hop 0, so the tone's phase continues across hops.
            double t = (hop * 12000 + i) / 48000.0, v = 0;
            // Four harmonics of 0.1 each sum to at most 0.4, so the conversion to short never
            // overflows.
            for (int h = 1; h <= 4; h++) v += 0.1 * Math.sin(2 * Math.PI * 187.5 * h * t);
            s[i] = (short) (v * 32767);
        }
        return s;
    }

    @Test public void withNoModelTheV2DetectorStaysInactiveAndTheHeuristicStillReports() throws Exception {
        DetectionBus.get().clear();
        AcousticPropCnn cnn = new AcousticPropCnn();
        cnn.loadModelsForTest(RuntimeEnvironment.getApplication());
        for (int hop = 0; hop < 3; hop++) cnn.onAudio(rotorHop(hop), 12000);
        // The status text serves as the failure message.
        assertTrue(cnn.modelStatus(), cnn.modelStatus().contains("v2 loading"));
        assertFalse(cnn.detectorsReadyForTest());
        List<BusDetection> seen = DetectionBus.get().snapshotByType(BusDetection.Type.ACOUSTIC_DRONE);
        // Exactly one detection is expected across all three hops.
        assertEquals(1, seen.size());
        assertTrue(seen.get(0).getLabel(), seen.get(0).getLabel().contains("possible multirotor"));
    }
}
