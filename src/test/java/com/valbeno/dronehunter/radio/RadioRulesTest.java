/*
 * Drives WmbusDecoder, AprsDecoder and SameEasDecoder through their dongle callback with IQ from
 * RadioIq, then checks the detections on the shared DetectionBus. Radio stands in for
 * RtlSdrManager: each decoder's start hands it the callback, and push replays the IQ through it in
 * 16384-byte blocks, so start must come before push. The bus is cleared before every test, so
 * earlier detections cannot leak in.
 */
package com.valbeno.dronehunter.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Rules the radio jobs rest on, through each decoder's live sample callback. */
@RunWith(RobolectricTestRunner.class)
public class RadioRulesTest {

    /** A dongle that hands the decoder whatever IQ the test pushes, in the blocks the real one delivers. */
    static class Radio extends RtlSdrManager {
        /**
         * Holds the callback of the decoder started last; starting a second decoder on the same
         * Radio replaces it.
         */
        RtlSdrCallback cb;
        Radio() { super(RuntimeEnvironment.getApplication()); }
        @Override public void setCallback(RtlSdrCallback c) { cb = c; }
        /**
         * The tuning and streaming calls report success and touch no hardware.
         */
        @Override public boolean setSampleRate(int r) { return true; }
        @Override public boolean setFrequency(long f) { return true; }
        @Override public boolean startStreaming() { return true; }
        @Override public void stopStreaming() { }

        void push(byte[] iq) {
            for (int o = 0; o < iq.length; o += 16384) {
                // The last block may be shorter; n is both the copy's length and the count passed
                // on.
                int n = Math.min(16384, iq.length - o);
                cb.onSamplesReceived(Arrays.copyOfRange(iq, o, o + n), n);
            }
        }
    }

    @Before public void clear() { DetectionBus.get().clear(); }

    private static String labels(BusDetection.Type type) {
        StringBuilder sb = new StringBuilder();
        for (BusDetection d : DetectionBus.get().snapshotByType(type)) sb.append(d.getLabel()).append('\n');
        return sb.toString();
    }

    @Test public void framesFailingTheirChecksumAreRefused() {
        // wM-Bus: one data byte changed after its block CRC was written; the clean meter beside it decodes.
        Radio r = new Radio();
        WmbusDecoder wmbus = new WmbusDecoder();
        wmbus.start(r);
        byte[] bad = RadioIq.wmbusFrame("CGD", 22222222);
        bad[14] ^= 0x01;
        r.push(RadioIq.wmbus(bad));
        // The clean frame follows the bad one on the same decoder, so a refused frame must not
        // stall the ones after it.
        r.push(RadioIq.wmbus(RadioIq.wmbusFrame("CGD", 11111111)));
        wmbus.stop();
        String meters = labels(BusDetection.Type.WMBUS_METER);
        assertTrue(meters, meters.contains("11111111") && !meters.contains("22222222"));

        // APRS: one comment byte changed after the FCS was computed.
        AprsDecoder aprs = new AprsDecoder();
        aprs.start(r);
        byte[] frame = AprsDecoder.buildUiPositionFrame("N0BAD", 1, 38.582, -78.145, '>', "test");
        // The built frame ends with its two FCS bytes, so length - 3 is the last comment byte.
        frame[frame.length - 3] ^= 0x01;
        r.push(RadioIq.aprs(frame));
        r.push(RadioIq.aprs(AprsDecoder.buildUiPositionFrame("N0GOOD", 2, 38.582, -78.145, '>', "test")));
        aprs.stop();
        String positions = labels(BusDetection.Type.APRS_POSITION);
        assertTrue(positions, positions.contains("N0GOOD-2") && !positions.contains("N0BAD"));
    }

    @Test public void sameAlertsAreCriticalOnlyForWarningEvents() {
        Radio r = new Radio();
        SameEasDecoder same = new SameEasDecoder();
        same.start(r);
        // The headers are pushed in order, and the assertions rely on the bus snapshot keeping
        // posting order; each push ends with 0.5 s of carrier between headers.
        r.push(RadioIq.same("ZCZC-WXR-TOR-048453+0030-1231234-KEWX/NWS-"));
        r.push(RadioIq.same("ZCZC-WXR-RWT-048453+0030-1231234-KEWX/NWS-"));
        r.push(RadioIq.same("NNNN"));
        same.stop();
        List<BusDetection> seen = DetectionBus.get().snapshotByType(BusDetection.Type.SAME_ALERT);
        assertEquals(labels(BusDetection.Type.SAME_ALERT), 3, seen.size());
        // TOR is a warning event, so only it is CRITICAL; RWT (a test) and NNNN (end of message)
        // stay MEDIUM.
        assertTrue(seen.get(0).getLabel().contains("Tornado Warning"));
        assertEquals(BusDetection.Severity.CRITICAL, seen.get(0).getSeverity());
        assertTrue(seen.get(1).getLabel().contains("Required Weekly Test"));
        assertEquals(BusDetection.Severity.MEDIUM, seen.get(1).getSeverity());
        assertEquals("SAME end-of-message", seen.get(2).getLabel());
        assertEquals(BusDetection.Severity.MEDIUM, seen.get(2).getSeverity());
    }
}
