package com.valbeno.dronehunter;

import static com.valbeno.dronehunter.EngineTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.capability.SurveyFusion;
import com.valbeno.dronehunter.detection.BleDroneDetectorTest;
import com.valbeno.dronehunter.voice.RadioCommandBus;
import com.valbeno.dronehunter.voice.VoiceAssistant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Spoken commands from the 🎤 Voice button to the engine and back out of text-to-speech: the
 * framework's recognizer and TTS shadows stand in for the phone's, the rtl_tcp stand-in for the dongle.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {
    private final List<Process> servers = new ArrayList<>();
    private Application app;
    private LayoutMapFirstActivity screen;
    private HunterEngine engine;

    @Before public void setUp() throws Exception {
        // Starting from a fresh engine keeps state from an earlier test out of this one.
        EngineTestSupport.freshEngine();
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the screen is built, so its startup finds them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        // Bluetooth is enabled so the BLE advert scans in the drone test can run.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The phone has a speech recognition service installed.
        ResolveInfo ri = new ResolveInfo();
        // A resolvable service for `RecognitionService.SERVICE_INTERFACE` is what makes the phone
        // look as if it has speech recognition.
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.example.recognizer";
        ri.serviceInfo.name = "com.example.recognizer.Service";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        // Noise is enough: the commands change the radio, they do not need to decode anything.
        byte[] iq = new byte[2 * 262_144];
        new Random(7).nextBytes(iq);
        EngineTestSupport.rtlTcp(iq, servers);
        // `setup()` takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(LayoutMapFirstActivity.class).setup().get();
        engine = HunterEngine.get();
        // Every test assumes the dongle is linked, so setup fails here if the link does not come
        // up within ten seconds.
        assertTrue("rtl_tcp linked", runUntil(engine::sdrConnected, 10));
    }

    @After public void tearDown() throws Exception {
        // The assistant is a singleton holding its engine: the next test builds a new one.
        Field f = VoiceAssistant.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        VoiceAssistant va = (VoiceAssistant) f.get(null);
        if (va != null) va.destroy();
        if (engine != null) engine.stopAll(screen);   // the acoustic loop would otherwise keep a core busy for the tests after
        EngineTestSupport.freshEngine();
        com.valbeno.dronehunter.service.DetectionLogControl.stop();   // started by the engine's init, on this test's app
        // The bus outlives the test: the discarded engine and assistant would go on logging every detection.
        for (String name : new String[] { "listeners", "legacyListeners" }) {
            Field lf = DetectionBus.class.getDeclaredField(name);
            lf.setAccessible(true);
            ((List<?>) lf.get(DetectionBus.get())).removeIf(l -> l.getClass().getName().startsWith(HunterEngine.class.getName() + "$$")
                    || l.getClass().getName().startsWith(VoiceAssistant.class.getName() + "$$"));
        }
        // The servers are killed only after the engine has stopped using them.
        for (Process p : servers) p.destroy();
    }

    /** Taps 🎤 Voice, lets the recognizer hear the phrase and returns what was spoken in answer. */
    private String say(String phrase) {
        // `clickable` finds the button by its label text anywhere under the decor view.
        EngineTestSupport.clickable(screen.getWindow().getDecorView(), "🎤 Voice").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest TTS instance is the one the assistant made on this tap. Its init callback is
        // fired by hand with SUCCESS, since the shadow binds no real service.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the TTS service has bound
        // The spoken count is recorded first, so only the replies to this phrase are returned.
        int before = tts.getSpokenTextList().size();
        Bundle results = new Bundle();
        // The recognizer reports a single candidate: the phrase itself.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Idling lets the assistant handle the result and queue its reply before the spoken list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> spoken = tts.getSpokenTextList();
        // Several replies are joined with newlines; if nothing was spoken, the result is the empty
        // string, as the field-mode test expects.
        return String.join("\n", spoken.subList(before, spoken.size()));
    }

    private static void assertSays(String reply, String expected) {
        // The check is a substring match, and the full reply goes into the failure message.
        assertTrue("spoken: " + reply, reply.contains(expected));
    }

    @Test public void startAndStopByVoiceDriveEachDecoderAndSaySo() throws Exception {
        assertSays(say("start ADS-B"), "Starting ADS-B.");
        assertTrue(engine.adsbOn());
        // The same reply is also shown as a toast.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Starting ADS-B."));
        assertSays(say("start ADS-B"), "ADS-B is already running.");
        // A `LinkedHashMap` keeps insertion order, so the first receiver started is the one that
        // takes over from ADS-B. Both `LTE` and `cell scan` map to the LTE flag. `FM radio` counts
        // only when voice is on and not in airband mode.
        Map<String, BooleanSupplier> kinds = new LinkedHashMap<>();
        kinds.put("AIS", engine::aisOn);
        kinds.put("aero", engine::aeroOn);
        kinds.put("ACARS", engine::acarsOn);
        kinds.put("UAT", engine::uatOn);
        kinds.put("POCSAG", engine::pocsagOn);
        kinds.put("FLEX", engine::flexOn);
        kinds.put("radiosonde", engine::rs41On);
        kinds.put("wmbus", engine::wmbusOn);
        kinds.put("tpms", engine::rtl433On);
        kinds.put("MAVLink", engine::mavlinkOn);
        kinds.put("crossfire", engine::crossfireOn);
        kinds.put("ELT", engine::eltOn);
        kinds.put("DSC", engine::dscOn);
        kinds.put("APRS", engine::aprsOn);
        kinds.put("RDS", engine::rdsOn);
        kinds.put("Inmarsat", engine::inmarsatOn);
        kinds.put("LTE", engine::lteOn);
        kinds.put("cell scan", engine::lteOn);
        kinds.put("airband", engine::voiceAirband);
        kinds.put("FM radio", () -> engine.voiceOn() && !engine.voiceAirband());
        kinds.put("morse", engine::cwOn);
        kinds.put("RTTY", engine::rttyOn);
        kinds.put("iridium", engine::iridiumOn);
        String prev = "ADS-B";
        for (Map.Entry<String, BooleanSupplier> k : kinds.entrySet()) {
            String reply = say("start " + k.getKey());
            assertTrue(k.getKey() + ": " + reply, reply.startsWith("Starting ") && k.getValue().getAsBoolean());
            // Only the first start takes the dongle from a running receiver, namely ADS-B; every
            // later start begins from idle because the previous receiver was already stopped.
            if (prev != null) assertSays(reply, "Stopped " + prev + ".");   // the one dongle changes hands
            prev = null;
            assertSays(say("stop " + k.getKey()), "Stopped ");
            assertFalse(k.getKey(), k.getValue().getAsBoolean());
            assertEquals("idle", engine.activeSdr());
        }
        // Stopping a receiver that is off gets a refusal rather than a stop.
        assertSays(say("stop AIS"), "AIS isn't running.");
    }

    @Test public void tuneGainStatusScanAndStopAllReachTheRadio() throws Exception {
        assertSays(say("tune to 433.92"), "Tuning to 433.92 megahertz.");
        // 433.92 spoken as megahertz becomes 433,920,000 Hz.
        assertEquals(433_920_000L, engine.sdr().getCenterFrequency());
        assertSays(say("set gain to 30"), "Gain set to 30.");
        assertEquals(30, engine.sdr().getGain());
        // The status reply reflects the frequency and gain set just before.
        assertSays(say("radio status"), "Radio connected. Idle. Tuned to 433.92 megahertz, gain 30.");
        assertSays(say("scan 915 megahertz"), "Sweeping the I S M band at 915 megahertz.");
        assertEquals("ISM sweep", engine.activeSdr());
        assertSays(say("radio status"), "Running ISM sweep.");
        // Each of these commands takes the radio over and changes the active-SDR name.
        assertSays(say("start an rf survey"), "Running an R F survey.");
        assertEquals("RF survey", engine.activeSdr());
        assertSays(say("direction find"), "Starting direction finding.");
        assertEquals("direction", engine.activeSdr());
        assertSays(say("stop everything"), "Stopped all radio receivers");
        assertEquals("idle", engine.activeSdr());
    }

    @Test public void aBusyRadioRefusesHandTuningAndTheDiagnosticByName() throws Exception {
        say("start AIS");
        // While AIS holds the radio, tuning and the diagnostic are both refused with AIS named,
        // and AIS keeps running.
        assertSays(say("tune to 433.92"), "I couldn't tune to 433.92 megahertz. The radio is busy with AIS.");
        assertSays(say("run a diagnostic"), "Stop AIS first");
        assertTrue(engine.aisOn());
        say("stop AIS");
        assertSays(say("run a diagnostic"), "Running the radio diagnostic.");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The diagnostic report is spoken later, so the test polls the last spoken text for up to
        // ten seconds.
        assertTrue(runUntil(() -> String.valueOf(tts.getLastSpokenText()).startsWith("RTL_TCP DIAGNOSTIC"), 10));
    }

    @Test public void whatDoYouSeeListsTheDronesAndMuteSilencesTheirCallouts() throws Exception {
        assertSays(say("what do you see"), "I don't see anything right now.");
        assertSays(say("mute"), "Alerts muted.");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The BLE advert produces a drone detection while alerts are muted.
        BleDroneDetectorTest.scan(BleDroneDetectorTest.advert("0A:C3:00:00:00:01",
                BleDroneDetectorTest.pack("1581F6EK2306000VOX01", 37.5, 15.08)));
        // The test waits for the detection, then idles so any callout would already be queued
        // before the check.
        runUntil(() -> !engine.detections().isEmpty(), 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(String.join("|", tts.getSpokenTextList()), String.join("|", tts.getSpokenTextList()).contains("Drone detected"));
        assertSays(say("how many drones"), "one drone. BLE Remote ID.");
        for (int i = 0; i < 3; i++)   // each aircraft's every report is on the bus
            for (String[] ac : new String[][] { { "A1B2C3", "NET4TST" }, { "D4E5F6", "VOX123" } })
                DetectionBus.get().post(new com.valbeno.dronehunter.bus.BusDetection(com.valbeno.dronehunter.bus.BusDetection.Type.ADSB_CALLSIGN)
                        .identifier(ac[0]).label(ac[1]));
        // Each aircraft was reported three times, yet the reply must count two, so repeated
        // reports of one identifier count once.
        assertSays(say("what aircraft do you see"), "two aircraft. NET4TST, VOX123.");
        assertSays(say("unmute"), "Alerts on.");
        // A new address and serial make this a drone not yet seen. Now that alerts are back on,
        // its callout must be spoken.
        BleDroneDetectorTest.scan(BleDroneDetectorTest.advert("0A:C3:00:00:00:02",
                BleDroneDetectorTest.pack("1581F6EK2306000VOX02", 37.5, 15.08)));
        assertTrue(runUntil(() -> String.join("|", tts.getSpokenTextList()).contains("Drone detected"), 3));
    }

    @Test public void aGeofenceNeedsAFixThenSetsAndClears() throws Exception {
        // Without a location fix the geofence is refused.
        assertSays(say("set a geofence of 300 meters"), "I need your location to set a geofence.");
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // A 5 m accuracy and the current time make this a fresh, usable fix.
        l.setLatitude(38.9); l.setLongitude(-77.0); l.setAccuracy(5); l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        assertTrue(runUntil(engine::hasFix, 3));
        assertSays(say("set a geofence of 300 meters"), "Geofence set, 300 meters around you.");
        // The survey object is private, so its geofence state is read through reflection.
        Field f = HunterEngine.class.getDeclaredField("survey");
        f.setAccessible(true);
        SurveyFusion survey = (SurveyFusion) f.get(engine);
        assertTrue(survey.geofenceActive());
        assertSays(say("clear the geofence"), "Geofence cleared.");
        assertFalse(survey.geofenceActive());
    }

    @Test public void aMissionHelpAndAnUnknownPhrase() throws Exception {
        assertSays(say("start the aviation mission"), "Aviation: ADS-B 1090 MHz");
        assertTrue(engine.adsbOn());
        // Help and the not-understood reply must match the published constants exactly, with
        // nothing else spoken.
        assertEquals(RadioCommandBus.HELP, say("what can you do"));
        assertEquals(RadioCommandBus.DIDNT_CATCH, say("banana smoothie"));
    }

    @Test public void followUpsAskBackAndCarryTheLastReceiver() throws Exception {
        // A bare verb asks back, and the next phrase answers it. `turn it off` then acts on the
        // last receiver named; `162` completes the pending tune as 162 MHz.
        assertSays(say("start"), "Start which receiver?");
        assertSays(say("AIS"), "Starting AIS.");
        assertTrue(engine.aisOn());
        assertSays(say("turn it off"), "Stopped AIS.");
        assertFalse(engine.aisOn());
        assertSays(say("tune"), "To what frequency?");
        assertSays(say("162"), "Tuning to 162 megahertz.");
        assertEquals(162_000_000L, engine.sdr().getCenterFrequency());
        assertSays(say("set the gain"), "What gain");
        // `never mind` cancels the pending gain question, and a negated `stop everything` is
        // declined rather than carried out.
        assertSays(say("never mind"), "Okay, never mind.");
        assertSays(say("don't stop everything"), "Okay, not stopping.");
    }

    @Test public void theRecognizerBorrowsTheMicrophoneAndGivesItBackOnResultsAndOnError() throws Exception {
        // The screen's startup leaves acoustic detection running, so the later steps can see it
        // handed over and back.
        assertTrue("acoustic detection runs after START ALL", engine.acousticOn());
        EngineTestSupport.clickable(screen.getWindow().getDecorView(), "🎤 Voice").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While the recognizer listens it holds the microphone, so acoustic detection is off.
        assertFalse(engine.acousticOn());
        assertEquals("en-US", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A no-match error must return the microphone and tell the user with a toast.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.acousticOn());
        assertEquals("I didn't hear a command.", ShadowToast.getTextOfLatestToast());
        say("radio status");
        // A normal result must return the microphone as well.
        assertTrue(engine.acousticOn());
    }

    @Test public void fieldModeRunsTheCommandButSpeaksNothing() throws Exception {
        OperatingMode.set(app, OperatingMode.Mode.FIELD);
        // In field mode nothing is spoken, so the reply is empty, yet the receiver still starts.
        assertEquals("", say("start ADS-B"));
        assertTrue(engine.adsbOn());
    }
}
