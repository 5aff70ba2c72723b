package com.valbeno.dronehunter;

import static com.valbeno.dronehunter.EngineTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valbeno.dronehunter.aviation.AdsbDecoderTest;
import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.dsp.FskBurstAnalyzer;
import com.valbeno.dronehunter.dsp.TpmsDecoder;
import com.valbeno.dronehunter.feed.FeedIngest;
import com.valbeno.dronehunter.feed.FeedServer;
import com.valbeno.dronehunter.fusion.FusionEngine;
import com.valbeno.dronehunter.model.Detection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

/** The test broadcast: each command sent as a broadcast to the manifest's receiver, and its effect read back. */
@RunWith(RobolectricTestRunner.class)
public class TestControlTest extends RtlTcpJobRig {

    /**
     * The one-argument form sends no `note` extra.
     */
    private void send(String cmd) { send(cmd, null); }

    private void send(String cmd, String note) {
        // `setPackage` limits delivery to this app's own receivers; the command travels as the
        // `cmd` extra.
        Intent i = new Intent("com.valbeno.dronehunter.TEST_CONTROL").setPackage(app.getPackageName()).putExtra("cmd", cmd);
        // Only `audit-mark` uses the note, so it is added only when given.
        if (note != null) i.putExtra("note", note);
        app.sendBroadcast(i);
        // Robolectric delivers broadcasts on the main looper, so idling it makes the receiver run
        // before the caller asserts; without this the caller would see the state from before the
        // command.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches a substring of any message logged under the tag, not the whole message.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(tag)) if (l.msg.contains(text)) return true;
        return false;
    }

    /**
     * Searches the label and summary joined by a space, so the text may sit in either one.
     */
    private static boolean posted(BusDetection.Type type, String text) {
        for (BusDetection d : DetectionBus.get().snapshotByType(type))
            if ((d.getLabel() + " " + d.getSummary()).contains(text)) return true;
        return false;
    }

    @Test public void adsbDecodesTheServedAircraft() throws Exception {
        ByteArrayOutputStream iq = new ByteArrayOutputStream();
        // Ten copies of the frame, each followed by 20,000 quiet samples, give the decoder several
        // chances to lock on within one serve.
        for (int i = 0; i < 10; i++) iq.write(AdsbDecoderTest.ppm("8D4840D6202CC371C32CE0576098", 20_000));
        serve(iq.toByteArray());
        send("adsb");
        // The active-SDR name is set as soon as the command returns, before any frame is decoded.
        assertEquals("ADS-B", engine.activeSdr());
        assertTrue(log.toString(), runUntil(() -> posted(BusDetection.Type.ADSB_CALLSIGN, "KLM1023"), 10));
    }

    @Test public void rtl433DecodesATyreSensorAndStopFreesTheRadio() throws Exception {
        // The sensor id 0x1A2B3C4D must come back on the bus as the hex text `id=1A2B3C4D` once
        // the frame's bits are modulated into one FSK burst.
        byte[] frame = TpmsDecoder.buildToyota(0x1A2B3C4DL, 0x94, 0x41, 0);
        serve(FskBurstAnalyzer.modulateBurst(TpmsDecoder.toBits(frame), 6, 1_000_000.0, 9615.0, 12000.0, 20_000, 20_000, 4L));
        send("rtl433");
        assertTrue(engine.rtl433On());
        assertTrue(log.toString(), runUntil(() -> posted(BusDetection.Type.RTL433_SIGNAL, "id=1A2B3C4D"), 10));
        // `stop` must release the radio: the active SDR falls back to `idle` and the log names the
        // reason.
        send("stop");
        assertEquals("idle", engine.activeSdr());
        assertTrue(log.toString(), log.toString().contains("SDR stopped (test-control stop)"));
        // The `@` suffix carries a centre frequency in hertz, and rtl433 must start again on a
        // radio that was just stopped.
        send("rtl433@433920000");
        assertTrue(engine.rtl433On());
        assertEquals(433_920_000L, engine.sdr().getCenterFrequency());
    }

    @Test public void sweepReportsACarrierInTheFirstIsmBand() throws Exception {
        float[][] t = tone(300_000, 2_048_000, 204_800, 0.3);
        serve(cu8(t[0], t[1], 3, 1));
        send("sweep");
        assertEquals("ISM sweep", engine.activeSdr());
        // 433.92 MHz band centre + 300 kHz; bins are 2 kHz wide.
        assertTrue(log.toString(), runUntil(() -> {
            // 434,220,000 = 433,920,000 + 300,000. The tolerance of 4,000 Hz allows two 2 kHz bins
            // either side.
            for (Detection d : engine.detections()) if (Math.abs(d.getFrequencyHz() - 434_220_000L) < 4_000) return true;
            return false;
        }, 10));
    }

    @Test public void missionAndStatusCommandsReachTheEngine() throws Exception {
        float[][] t = tone(100_000, 2_048_000, 20_480, 0.1);
        serve(cu8(t[0], t[1], 2, 7));
        // The maritime mission is expected to turn AIS on.
        send("mission:maritime");
        assertTrue(engine.aisOn());
        send("status");
        // The expected text comes from the engine's own pager status, so the check holds whatever
        // that status is.
        assertTrue(logged("TestControl", "pager: " + engine.pagerStatus()));
    }

    @Test public void droneIdIsRefusedOnRtlTcp() throws Exception {
        float[][] t = tone(100_000, 2_048_000, 20_480, 0.1);
        serve(cu8(t[0], t[1], 2, 8));
        send("droneid");
        // On rtl_tcp the command is refused: DroneID stays off and the log explains why.
        assertFalse(engine.droneIdOn());
        assertTrue(log.toString(), log.toString().contains("DroneID needs a HackRF"));
    }

    /** One 9-symbol OFDM burst at 15.36 MS/s: 600 subcarriers, 72-sample CP, the 4th symbol the ZC root-600 one. */
    private static void droneIdBurst(float[] re, float[] im, int at, Random rng) {
        // Each of the nine symbols is built in the frequency domain on a 1,024-bin grid, then
        // brought to time by an inverse DFT.
        for (int s = 0; s < 9; s++) {
            double[] fr = new double[1024], fi = new double[1024];
            int k = 0;
            // Skipping n = 300 leaves 600 of the 601 indices; `k` counts only the subcarriers
            // actually used.
            for (int n = 0; n < 601; n++) {
                if (n == 300) continue;
                // Symbol index 3 gets the Zadoff-Chu phase −π·600·n(n+1)/601. The others get
                // random QPSK, π/4 plus a multiple of π/2, drawn from the seeded `rng`.
                double ang = s == 3 ? -Math.PI * 600 * n * (n + 1) / 601 : Math.PI / 2 * rng.nextInt(4) + Math.PI / 4;
                // The first 300 subcarriers go to the negative-frequency bins 724 to 1023, the
                // rest to bins 1 to 300, so bin 0 (DC) stays empty.
                int bin = k < 300 ? 1024 - 300 + k : 1 + k - 300;
                fr[bin] = Math.cos(ang); fi[bin] = Math.sin(ang);
                k++;
            }
            double[] tr = new double[1024], ti = new double[1024];
            // A direct inverse DFT with a positive exponent and no 1/N scale, about a million
            // multiply-adds per symbol.
            for (int t = 0; t < 1024; t++)
                for (int b = 0; b < 1024; b++) {
                    double w = 2 * Math.PI * b * t / 1024, c = Math.cos(w), sn = Math.sin(w);
                    tr[t] += fr[b] * c - fi[b] * sn; ti[t] += fr[b] * sn + fi[b] * c;
                }
            // 1,096 = 72 + 1,024. `src = (t + 952) % 1024` copies samples 952 to 1023 into t = 0
            // to 71 as the cyclic prefix; t = 72 then maps to sample 0.
            for (int t = 0; t < 1096; t++) {
                int src = (t + 1024 - 72) % 1024;
                // Each time sample sums 600 unit phasors, so its RMS is about √600; dividing by
                // that and multiplying by 0.3 gives about 0.3 RMS.
                re[at + s * 1096 + t] = (float) (tr[src] * 0.3 / Math.sqrt(600));
                im[at + s * 1096 + t] = (float) (ti[src] * 0.3 / Math.sqrt(600));
            }
        }
    }

    @Test public void droneIdReplayCountsTheBurstsOfACapture() throws Exception {
        // per = 9 × 1,096 + 15,000 = 24,864 samples. Burst b starts at gap + b·per, so each burst
        // is preceded by 15,000 samples of silence. The last burst ends at 99,456, leaving 15,000
        // trailing samples.
        int gap = 15_000, per = 9 * 1096 + gap;
        float[] re = new float[4 * per + gap], im = new float[re.length];
        // A fixed seed makes the QPSK symbols, and so the capture, the same on every run.
        Random rng = new Random(9);
        for (int b = 0; b < 4; b++) droneIdBurst(re, im, gap + b * per, rng);
        // The replay command takes a file name relative to the app's external files directory, so
        // the capture is written there.
        File cap = new File(app.getExternalFilesDir(null), "droneid.cu8");
        Files.write(cap.toPath(), cu8(re, im, 2, 10));
        send("droneid-replay:droneid.cu8");
        // The test waits for any result line first, then requires the count to be exactly the four
        // bursts written.
        assertTrue(runUntil(() -> logged("TestControl", "droneid replay hits="), 30));
        assertTrue(logged("TestControl", "droneid replay hits=4"));
        // A name that climbs out of the files directory with `..` is refused and logged.
        send("droneid-replay:../outside.cu8");
        assertTrue(logged("TestControl", "path outside files dir"));
    }

    /** Sent before any screen ran: the receiver itself readies the engine. */
    @Test public void acousticOnAndOffTurnTheMicrophoneDetectorOnAndOff() {
        // The permission is granted before the command so the microphone detector can start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        HunterEngine e = HunterEngine.get();
        send("acoustic-on");
        assertTrue(e.acousticOn());
        send("acoustic-off");
        assertFalse(e.acousticOn());
    }

    @Test public void clearContactsEmptiesTheFeedPicture() throws Exception {
        int port;
        // Binding port 0 picks a free port; the socket is closed so the feed server can bind that
        // port itself.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        FeedServer.startServer(app, port);
        Detection d = new Detection(Detection.Type.WIFI_DRONE).name("CGDH-CONTACT-1").manufacturer("DJI");
        // The contact is offered together with its fusion evaluation so that it appears in the
        // feed snapshot.
        FeedServer.offerLegacy(d, FusionEngine.get().evaluateLegacy(d));
        String url = "http://127.0.0.1:" + port + "/api/snapshot";
        // The test polls until the contact is visible. Only then is the clear sent, and the test
        // polls again until the contact is gone.
        assertTrue(runUntil(() -> fetch(url).contains("CGDH-CONTACT-1"), 5));
        send("clear-contacts");
        assertTrue(runUntil(() -> !fetch(url).contains("CGDH-CONTACT-1"), 5));
    }

    private static String fetch(String url) {
        // The `\A` delimiter makes the whole response body a single token.
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        } catch (Exception e) { return e.toString(); }
    }

    @Test public void auditMarkStampsTheNoteIntoTheAuditLog() throws Exception {
        send("audit-mark", "bench run 7");
        File[] days = new File(app.getExternalFilesDir(null), "audit").listFiles();
        // Exactly one file is expected in the audit directory.
        assertTrue(days != null && days.length == 1);
        String text = new String(Files.readAllBytes(days[0].toPath()), "UTF-8");
        // The mark must be stored as a JSON record of type `MARK` that carries the note text.
        assertTrue(text, text.contains("\"type\":\"MARK\"") && text.contains("bench run 7"));
    }

    @Test public void ingestLinksThePeerSensorsGivenAndAnEmptyListUnlinksThem() {
        // The `ingest:` payload lists peers as host:port; giving one must save the enabled flag
        // and link exactly one peer.
        send("ingest:127.0.0.1:9");
        assertTrue(app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE).getBoolean("ingest_enabled", false));
        assertEquals(1, FeedIngest.linkedCount());
        // An empty list unlinks every peer.
        send("ingest:");
        assertEquals(0, FeedIngest.linkedCount());
    }
}
