/*
 * Runs each Tools decoder end to end against an rtl_tcp process started by
 * EngineTestSupport.rtlTcp, which serves IQ synthesised from a known message. engineOn links the
 * HunterEngine singleton to that process and starts the app's feed server on a free port. decodes
 * then starts one job and requires the message on the DetectionBus, then on the log gathered by
 * the bridge, then in the feed's HTTP snapshot, in that order. setUp and tearDown both reset the
 * engine, and tearDown kills every served process, so no job or link carries over into the next
 * test.
 */
package com.valbeno.dronehunter;

import static com.valbeno.dronehunter.EngineTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.dsp.FskBurstAnalyzer;
import com.valbeno.dronehunter.dsp.TpmsDecoder;
import com.valbeno.dronehunter.feed.FeedServer;
import com.valbeno.dronehunter.radio.RadioIq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each Tools decoder as its button runs it: the rtl_tcp stand-in serves IQ of the decoder's signal built from
 * a known message, the engine starts the job, and the message comes back on the bus, the log and the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {
    /**
     * Every rtl_tcp process that EngineTestSupport.rtlTcp starts is added here, so tearDown can
     * destroy all of them, even after a failed assertion.
     */
    private final List<Process> servers = new ArrayList<>();
    /**
     * A StringBuffer, whose appends are synchronized, because the bridge may write to it from the
     * engine's threads while the polling lambdas in decodes read it.
     */
    private final StringBuffer log = new StringBuffer();
    /**
     * Only log text is kept: decodes checks every expected message against it, and status and
     * sensor updates are dropped.
     */
    private final HunterEngine.UiBridge bridge = new HunterEngine.UiBridge() {
        @Override public void log(String text, int color) { log.append(text).append('\n'); }
        @Override public void status(String text, int color) { }
        @Override public void sensor(String key, String text) { }
    };
    private Application app;
    private int feedPort;

    @Before public void setUp() throws Exception {
        // Resetting before the test as well as after it means a test never starts on an engine
        // that an earlier failure left running.
        EngineTestSupport.freshEngine();
        app = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() throws Exception {
        EngineTestSupport.freshEngine();
        for (Process p : servers) p.destroy();
    }

    /** The engine linked to the stand-in serving this IQ. */
    private HunterEngine engineOn(byte[] iq) throws Exception {
        // The rtl_tcp process has to be serving before init, since the engine connects to it when
        // it starts up.
        EngineTestSupport.rtlTcp(iq, servers);
        // The app's feed on a free port: another run on this machine may hold the default one.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { feedPort = s.getLocalPort(); }
        FeedServer.startServer(app, feedPort);
        HunterEngine e = HunterEngine.get();
        e.setBridge(bridge);
        e.init(app);
        // Fails fast when the link never comes up, so a decoder test doesn't spend its 30-second
        // wait on an engine that has no radio.
        assertTrue("rtl_tcp linked", runUntil(e::sdrConnected, 20));
        return e;
    }

    private static String seen(BusDetection.Type type) {
        StringBuilder sb = new StringBuilder();
        // Each post becomes one "label | summary" line, so an expected text may be found in either
        // field, and the assertion message lists everything the bus holds for that type.
        for (BusDetection d : DetectionBus.get().snapshotByType(type)) sb.append(d.getLabel()).append(" | ").append(d.getSummary()).append('\n');
        return sb.toString();
    }

    private String feed() {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://127.0.0.1:" + feedPort + "/api/snapshot").openStream(), "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // response body as one token.
            return in.useDelimiter("\\A").next();
        } catch (Exception e) { return e.toString(); }
    }

    /** Starts the job on the served IQ; every expected text must reach the bus (as this type), the log and the feed. */
    private void decodes(byte[] iq, Runnable start, BusDetection.Type type, String... expect) throws Exception {
        HunterEngine e = engineOn(iq);
        start.run();
        // The job must report an active SDR straight after start; an "idle" result means the
        // button or command didn't start it, and the log is printed to show why.
        assertTrue(log.toString(), !"idle".equals(e.activeSdr()));
        // The bus gets the longest wait, 30, since it covers demodulation. The log and feed should
        // follow soon after, so they get only 10 each.
        assertTrue(type + ": " + seen(type), runUntil(() -> containsAll(seen(type), expect), 30));
        assertTrue(log.toString(), runUntil(() -> containsAll(log.toString(), expect), 10));
        String[] f = new String[1];
        // The one-element array holds the last snapshot fetched inside the lambda, so the failure
        // message shows what the feed really returned.
        boolean shared = runUntil(() -> containsAll(f[0] = feed(), expect), 10);
        assertTrue(f[0], shared);
    }

    private static boolean containsAll(String s, String... parts) {
        // This is true for an empty parts list, and each part is a plain substring, so the order
        // of the parts doesn't matter.
        for (String p : parts) if (!s.contains(p)) return false;
        return true;
    }

    @Test public void rtl433DecodesAToyotaTpmsBurst() throws Exception {
        byte[] frame = TpmsDecoder.buildToyota(0x1A2B3C4DL, 0x94, 0x41, 0);
        // The FSK Toyota burst is modulated from the frame bits and comes first. The two OOK
        // bursts are appended after it in the same IQ stream.
        byte[] iq = FskBurstAnalyzer.modulateBurst(TpmsDecoder.toBits(frame), 6, 1e6, 9615.0, 12000.0, 100_000, 100_000, 4L);
        // Then two OOK tyre bursts, the second with a bad parity byte, which stays a generic OOK device.
        iq = ookTpms(ookTpms(iq, 0), 1);
        // The two TPMS strings come from the FSK frame. "230 kPa, 25 C" comes from the good OOK
        // burst, and "rtl_433 OOK device" comes from the burst with the bad parity byte.
        decodes(iq, () -> HunterEngine.get().toggleRtl433(), BusDetection.Type.RTL433_SIGNAL,
                "TPMS Toyota", "1A2B3C4D 206.8 kPa 25 °C", "rtl_433 TPMS 1A2B3C4D: 230 kPa, 25 C", "rtl_433 OOK device");
    }

    /** Appends an OOK Manchester tyre frame (AA 2D D4, id, kPa, °C + 50, byte sum + bad, AA; 50 µs chips), then quiet. */
    private static byte[] ookTpms(byte[] iq, int bad) {
        // 75 is the temperature plus 50, so 25 °C. Index 9 starts at bad and gets the byte sum
        // added to it.
        int[] f = {0xAA, 0x2D, 0xD4, 0x1A, 0x2B, 0x3C, 0x4D, 230, 75, bad, 0xAA};
        // This sums bytes 3 to 8 into f[9]. With bad = 0 the sum is 26+43+60+77+230+75 = 511, and
        // the low 8 bits are 0xFF. With bad = 1 it is 512, whose low byte 0x00 no longer matches,
        // so the parity is wrong.
        for (int i = 3; i < 9; i++) f[9] += f[i];
        // Each byte is 16 Manchester chips of 50 samples, so 11 × 16 × 50 = 8800 samples carry the
        // frame, followed by 20,000 quiet samples, at 2 bytes per IQ sample.
        byte[] out = java.util.Arrays.copyOf(iq, iq.length + 2 * (f.length * 16 * 50 + 20_000));
        for (int c = 0, p = iq.length; p < out.length; p += 2, c++) {
            // k is the chip index and k % 16 / 2 is the bit within the byte, MSB first. A shift of
            // at most 7 reads only the low 8 bits of f[9]. After the last chip, bit = -1 marks the
            // quiet tail.
            int k = c / 50, bit = k < f.length * 16 ? (f[k / 16] >> (7 - k % 16 / 2)) & 1 : -1;
            // A 1 bit keys the odd (second) chip and a 0 bit keys the even (first) chip. 200 is
            // (200 − 127.5) / 127 ≈ 0.57 of full scale on I, and 127 stays at the midpoint.
            out[p] = (byte) (bit >= 0 && (k & 1) == bit ? 200 : 127);   // a chip on is a 0.57 carrier
            out[p + 1] = 127;
        }
        return out;
    }

    @Test public void pagerCommandLocksOnItsFrequencyDecodesAPageAndReportsStatus() throws Exception {
        decodes(RadioIq.pocsag(1234561, "HELLO"),
                () -> new TestControlReceiver().onReceive(app, new Intent().putExtra("cmd", "pager@466050000")),
                BusDetection.Type.POCSAG_PAGER, "RIC 1234561", "HELLO");
        // The served page repeats: status counts every copy while the bus (and so the log and feed) gets one.
        String[] status = new String[1];
        // The status command is sent again on each poll. Its reply is read as the newest ShadowLog
        // line for the TestControl tag, and the regex asks for at least two messages, through the
        // [2-9] or two-or-more-digit alternatives.
        boolean counted = runUntil(() -> {
            new TestControlReceiver().onReceive(app, new Intent().putExtra("cmd", "status"));
            List<ShadowLog.LogItem> said = ShadowLog.getLogsForTag("TestControl");
            status[0] = said.get(said.size() - 1).msg;
            return status[0].matches("pager: POCSAG 466\\.0500 MHz, \\d+ codewords, ([2-9]|\\d\\d+) messages");
        }, 8);
        assertTrue(status[0], counted);
        // Exactly one bus post shows that the repeated page was counted by the status but merged
        // into a single detection.
        assertEquals(1, DetectionBus.get().snapshotByType(BusDetection.Type.POCSAG_PAGER).size());
    }

    @Test public void pocsagButtonDecodesAPageAndThePagerCommandRestartsIt() throws Exception {
        HunterEngine e = HunterEngine.get();
        decodes(RadioIq.pocsag(1234561, "HELLO"), e::togglePocsag, BusDetection.Type.POCSAG_PAGER, "RIC 1234561", "HELLO");
        // Toggling a second time must stop the job, and "pager" with no frequency must then start
        // POCSAG again.
        e.togglePocsag();
        assertEquals("idle", e.activeSdr());
        new TestControlReceiver().onReceive(app, new Intent().putExtra("cmd", "pager"));
        assertEquals("POCSAG", e.activeSdr());
    }

    @Test public void aprsDecodesAPosition() throws Exception {
        decodes(RadioIq.aprs(38.582, -78.145), () -> HunterEngine.get().toggleAprs(),
                BusDetection.Type.APRS_POSITION, "N0CALL-9");
    }

    @Test public void vhfUhfVoiceHearsAnFmChannel() throws Exception {
        decodes(RadioIq.nfmTone(), () -> HunterEngine.get().toggleVoice(false),
                BusDetection.Type.NFM_VOICE, "Marine 16");
    }

    @Test public void rdsDecodesPiAndPs() throws Exception {
        decodes(RadioIq.rds(0x1234, "CGDH-FM "), () -> HunterEngine.get().toggleRds(),
                BusDetection.Type.RDS_STATION, "RDS PI 1234", "CGDH-FM");
    }

    @Test public void rs41DecodesASonde() throws Exception {
        decodes(RadioIq.rs41("S3210987", 47.25, 11.4, 8000.0), () -> HunterEngine.get().toggleRs41(),
                BusDetection.Type.RADIOSONDE, "S3210987");
    }

    @Test public void flexDecodesAPage() throws Exception {
        decodes(RadioIq.flex(1234567, "HELLO WORLD"), () -> HunterEngine.get().toggleFlex(),
                BusDetection.Type.FLEX_PAGE, "1234567", "HELLO WORLD");
    }

    @Test public void wmbusDecodesAMeter() throws Exception {
        decodes(RadioIq.wmbus("CGD", 12345678), () -> HunterEngine.get().toggleWmbus(),
                BusDetection.Type.WMBUS_METER, "CGD", "12345678");
    }

    @Test public void cwDecodesKeyedText() throws Exception {
        decodes(RadioIq.cw("CQ DE N0CALL"), () -> HunterEngine.get().toggleCw(),
                BusDetection.Type.NFM_VOICE, "CW: CQ DE N0CALL");
    }

    @Test public void rttyDecodesALine() throws Exception {
        decodes(RadioIq.rtty("RYRY DE CGDH 599\r\n"), () -> HunterEngine.get().toggleRtty(),
                BusDetection.Type.NFM_VOICE, "RYRY DE CGDH 599");
    }

    @Test public void sameDecodesATornadoWarning() throws Exception {
        decodes(RadioIq.same("ZCZC-WXR-TOR-048453+0030-1231234-KEWX/NWS-"), () -> HunterEngine.get().toggleSame(),
                BusDetection.Type.SAME_ALERT, "Tornado Warning");
    }

    @Test public void dmrDecodesTheLinkControl() throws Exception {
        decodes(RadioIq.dmr(91, 3100123, 1), () -> HunterEngine.get().toggleDmr(),
                BusDetection.Type.DMR_VOICE, "radio 3100123", "talkgroup 91");
    }

    @Test public void p25DecodesTheNac() throws Exception {
        decodes(RadioIq.p25(0x293), () -> HunterEngine.get().toggleP25(),
                BusDetection.Type.P25_VOICE, "NAC 0x293");
    }

    @Test public void tetraDecodesTheSyncBurst() throws Exception {
        decodes(RadioIq.tetra(222, 1234, 5), () -> HunterEngine.get().toggleTetra(),
                BusDetection.Type.TETRA_BURST, "MCC 222", "MNC 1234");
    }
}
