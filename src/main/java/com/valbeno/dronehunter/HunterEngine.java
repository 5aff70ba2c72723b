/*
 * Holds one lazily created engine that connects the phone's Wi-Fi, BLE, microphone and location to
 * their detectors and shares the single SDR among several dozen jobs registered as named slots.
 * Each slot bundles start, stop and an is-running test; startSlot stops whatever slot reports
 * running before starting the requested one, and every toggle and on-query resolves through the
 * same map. Detections from the older detectors all funnel into publish, which fans them out to
 * fusion, the feed, the bus mirror, the audit log and the survey tracker and keeps the newest 500
 * in memory. Screen output goes only through a weakly held UiBridge.
 */
package com.valbeno.dronehunter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valbeno.dronehunter.aviation.AcarsDecoder;
import com.valbeno.dronehunter.aviation.AdsbDecoder;
import com.valbeno.dronehunter.aviation.AeroDecoder;
import com.valbeno.dronehunter.aviation.EltDecoder;
import com.valbeno.dronehunter.aviation.JaeroDecoder;
import com.valbeno.dronehunter.aviation.UatDecoder;
import com.valbeno.dronehunter.aviation.Vdl2Decoder;
import com.valbeno.dronehunter.aviation.VorDecoder;
import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.bus.LegacyBridge;
import com.valbeno.dronehunter.capability.CapabilitySuite;
import com.valbeno.dronehunter.capability.SurveyFusion;
import com.valbeno.dronehunter.detection.AcousticDroneDetector;
import com.valbeno.dronehunter.detection.BleDroneDetector;
import com.valbeno.dronehunter.detection.DetectionAuditLog;
import com.valbeno.dronehunter.detection.DroneIdScanner;
import com.valbeno.dronehunter.detection.ESCRFDetector;
import com.valbeno.dronehunter.detection.IqSessionRecorder;
import com.valbeno.dronehunter.detection.IsmBandScanner;
import com.valbeno.dronehunter.detection.PhoneRfLog;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.detection.WifiDroneDetector;
import com.valbeno.dronehunter.drone.AcousticFallback;
import com.valbeno.dronehunter.drone.AcousticPropCnn;
import com.valbeno.dronehunter.drone.CrossfireFhssDetector;
import com.valbeno.dronehunter.drone.MavlinkDecoder;
import com.valbeno.dronehunter.drone.Rtl433Native;
import com.valbeno.dronehunter.drone.Rtl433Passthrough;
import com.valbeno.dronehunter.dsp.AssociationGraph;
import com.valbeno.dronehunter.dsp.CognitiveScanner;
import com.valbeno.dronehunter.dsp.Dsp;
import com.valbeno.dronehunter.dsp.DroneIdDetector;
import com.valbeno.dronehunter.dsp.LteCellScanner;
import com.valbeno.dronehunter.dsp.RfAnalyzerCore;
import com.valbeno.dronehunter.dsp.RfSignalDetector;
import com.valbeno.dronehunter.dsp.SelfOrganizingTaxonomy;
import com.valbeno.dronehunter.dsp.SignalCaptureLog;
import com.valbeno.dronehunter.dsp.UnknownSignalDiscovery;
import com.valbeno.dronehunter.dsp.WeakSignalDetector;
import com.valbeno.dronehunter.dsp.iridium.IridiumScanner;
import com.valbeno.dronehunter.feed.C2Ingest;
import com.valbeno.dronehunter.feed.C2Publisher;
import com.valbeno.dronehunter.feed.C2SensorBeacon;
import com.valbeno.dronehunter.feed.FeedIngest;
import com.valbeno.dronehunter.feed.FeedServer;
import com.valbeno.dronehunter.feed.RemoteAlerter;
import com.valbeno.dronehunter.feed.SensorStatusIngest;
import com.valbeno.dronehunter.feed.TakUplink;
import com.valbeno.dronehunter.feed.Watchdog;
import com.valbeno.dronehunter.fusion.FusionEngine;
import com.valbeno.dronehunter.gnss.GnssIntegrityMonitor;
import com.valbeno.dronehunter.maritime.AisDecoder;
import com.valbeno.dronehunter.maritime.StdcDecoder;
import com.valbeno.dronehunter.model.Detection;
import com.valbeno.dronehunter.model.OperatingRegion;
import com.valbeno.dronehunter.net.BleCompanyDatabase;
import com.valbeno.dronehunter.net.OuiDatabase;
import com.valbeno.dronehunter.net.RfSnapshotOutbox;
import com.valbeno.dronehunter.radio.AnalogVoiceScanner;
import com.valbeno.dronehunter.radio.AprsDecoder;
import com.valbeno.dronehunter.radio.CwDecoder;
import com.valbeno.dronehunter.radio.DmrDecoder;
import com.valbeno.dronehunter.radio.DscDecoder;
import com.valbeno.dronehunter.radio.FlexDecoder;
import com.valbeno.dronehunter.radio.P25Decoder;
import com.valbeno.dronehunter.radio.PocsagDecoder;
import com.valbeno.dronehunter.radio.RdsDecoder;
import com.valbeno.dronehunter.radio.Rs41Decoder;
import com.valbeno.dronehunter.radio.RttyDecoder;
import com.valbeno.dronehunter.radio.SameEasDecoder;
import com.valbeno.dronehunter.radio.TetraDecoder;
import com.valbeno.dronehunter.radio.WmbusDecoder;
import com.valbeno.dronehunter.service.DetectionLogControl;
import com.valbeno.dronehunter.tuning.FieldCalibrator;
import com.valbeno.dronehunter.voice.Missions;
import com.valbeno.dronehunter.weather.AptImageDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The hub every button, mission card, voice command and test broadcast drives. It owns the one
 * SDR (USB, or an rtl_tcp server named by the {@code rtl_tcp} setting), the phone's sensors
 * (Wi-Fi, BLE, microphone, location) and the feed services, and joins each to the existing class
 * that does the work. The dongle serves one consumer at a time: every SDR start stops the others
 * first.
 *
 * Members may be called before {@link #init} (RfAnalyzerActivity, TestControlReceiver), so each
 * one tolerates a missing context and SDR.
 */
public final class HunterEngine {
    private static final String TAG = "HunterEngine";
    /** Setting (in cgdh_relay) naming an rtl_tcp server as host:port. */
    public static final String PREF_RTL_TCP = "rtl_tcp";
    /**
     * Request code passed with the permission request in startAll; nothing in this class reads the
     * result back.
     */
    private static final int REQ_SENSORS = 4711;
    /**
     * Upper bound on the in-memory detection list; publish drops the oldest entry as soon as a
     * 501st is added.
     */
    private static final int MAX_DETECTIONS = 500;

    /** Where engine output goes: the foreground activity. */
    public interface UiBridge {
        void log(String text, int color);
        void status(String text, int color);
        void sensor(String key, String text);
    }

    /** One analyzer frame: the dB spectrum, its centre, its sample rate and the signals found in it. */
    public interface AnalyzerListener {
        void onFrame(float[] spectrumDb, long centerHz, double sampleRate, List<RfSignalDetector.Signal> signals);
    }

    private static HunterEngine INSTANCE;

    /**
     * Synchronized so two threads asking at once cannot each create an engine; the constructor
     * only registers slots and needs no context.
     */
    public static synchronized HunterEngine get() {
        if (INSTANCE == null) INSTANCE = new HunterEngine();
        return INSTANCE;
    }

    /** True between START ALL and STOP. */
    public volatile boolean running;

    /**
     * Application context, null until init runs. Public entries that need it check for null and
     * return quietly, which is what lets callers reach the engine before init.
     */
    private Context app;
    private RtlSdrManager sdr;
    /**
     * Held weakly so the engine never keeps a finished activity alive; log and status drop UI
     * output while it is empty but log still writes to logcat.
     */
    private volatile WeakReference<UiBridge> bridge = new WeakReference<>(null);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write so the UI can iterate while publish adds and trims; readers see a snapshot and
     * never get ConcurrentModificationException.
     */
    private final List<Detection> detections = new CopyOnWriteArrayList<>();

    // Phone sensors.
    private WifiDroneDetector wifi;
    private BleDroneDetector ble;
    private AcousticPropCnn cnn;
    private AcousticDroneDetector heuristic;
    /**
     * Label holder of the last acoustic start; null means off for acousticSource, though
     * acousticOn asks the backends themselves.
     */
    private AcousticFallback.Result acoustic;
    /**
     * Remembers whether voice recognition took the microphone from a running backend, so resume
     * restarts only what was stopped.
     */
    private boolean micPausedForVoice;
    private LocationManager locations;
    /**
     * Last location; null until the first fix. publish falls back to 0,0 and voiceGeofence refuses
     * while it is null.
     */
    private volatile Location fix;
    /**
     * Kept as one instance so stopAll can pass removeUpdates the same listener that startLocation
     * registered.
     */
    private final LocationListener locationListener = this::onLocation;

    // SDR consumers, by the human name activeSdr() reports.
    private final AdsbDecoder adsb = new AdsbDecoder();
    private final AcarsDecoder acars = new AcarsDecoder();
    private final EltDecoder elt = new EltDecoder();
    private final UatDecoder uat = new UatDecoder();
    private final AnalogVoiceScanner voice = new AnalogVoiceScanner();
    /**
     * Read by the voice slot's start lambda at start time, so it must be set before
     * startSlot("voice").
     */
    private boolean voiceAirband;
    private final AisDecoder ais = new AisDecoder();
    private final AeroDecoder aero = new AeroDecoder();
    private final JaeroDecoder jaero = new JaeroDecoder();
    private final DscDecoder dsc = new DscDecoder();
    private final StdcDecoder inmarsat = new StdcDecoder();
    /**
     * Created in init because it needs the context; the rtl_433 slot lambdas check for null and
     * fall back to the passthrough decoder.
     */
    private Rtl433Native rtl433Native;
    private final Rtl433Passthrough rtl433 = new Rtl433Passthrough();
    private final PocsagDecoder pocsag = new PocsagDecoder();
    private final AprsDecoder aprs = new AprsDecoder();
    private final RdsDecoder rds = new RdsDecoder();
    private final Rs41Decoder rs41 = new Rs41Decoder();
    private final FlexDecoder flex = new FlexDecoder();
    private final WmbusDecoder wmbus = new WmbusDecoder();
    private final CwDecoder cw = new CwDecoder();
    private final RttyDecoder rtty = new RttyDecoder();
    private final SameEasDecoder same = new SameEasDecoder();
    private final Vdl2Decoder vdl2 = new Vdl2Decoder();
    private final VorDecoder vor = new VorDecoder();
    private final DmrDecoder dmr = new DmrDecoder();
    private final P25Decoder p25 = new P25Decoder();
    private final TetraDecoder tetra = new TetraDecoder();
    private final LteCellScanner lte = new LteCellScanner();
    /**
     * Both need a context and are built in init; their slots treat null as not running and make
     * start and stop no-ops.
     */
    private AptImageDecoder apt;
    private GnssIntegrityMonitor gnss;
    private final IridiumScanner iridium = new IridiumScanner();
    private final MavlinkDecoder mavlink = new MavlinkDecoder();
    private final CrossfireFhssDetector crossfire = new CrossfireFhssDetector();
    private final DroneIdScanner droneId = new DroneIdScanner();
    /**
     * Rebuilt on every ismStart; the previous instance is read only for its last band.
     */
    private IsmBandScanner ism;
    private final FieldCalibrator calibrator = new FieldCalibrator();
    /**
     * Insertion-ordered, so activeSdr reports the first running slot in registration order and
     * stopAllSdrConsumers stops them in that order.
     */
    private final Map<String, Slot> slots = new LinkedHashMap<>();

    // RF survey and analyzer.
    private final SurveyFusion survey = new SurveyFusion(120_000L);
    private final ESCRFDetector esc = new ESCRFDetector();
    private final RfAnalyzerCore analyzer = new RfAnalyzerCore();
    /**
     * Volatile because the SDR callback thread reads these while UI calls change them.
     */
    private volatile boolean analyzerOn;
    private volatile boolean autoScan;
    /**
     * Default centre until startAnalyzer or setAnalyzerFrequency sets one; kept across analyzer
     * restarts.
     */
    private volatile long analyzerHz = 433_920_000L;
    private final CognitiveScanner scanner = new CognitiveScanner();
    /**
     * Cell the auto-scan is currently on; rewarded when the scan moves on, null before the first
     * move.
     */
    private CognitiveScanner.Cell scanCell;
    private int scanFrames;
    private final UnknownSignalDiscovery discovery = new UnknownSignalDiscovery();
    private final SelfOrganizingTaxonomy taxonomy = new SelfOrganizingTaxonomy();
    private final AssociationGraph association = new AssociationGraph();
    private final SignalCaptureLog captures = new SignalCaptureLog();
    /**
     * Replaced whole on each analyzer frame, never mutated, so weakSignals hands out a stable
     * list.
     */
    private volatile List<RfSignalDetector.Signal> weak = Collections.emptyList();

    /** An SDR consumer: how to start, stop and ask it. */
    private static final class Slot {
        /**
         * The three functions are bound once in the constructor; `on` is the only source of truth
         * for whether a slot runs.
         */
        final String name; final Consumer<RtlSdrManager> start; final Runnable stop; final BooleanSupplier on;
        Slot(String name, Consumer<RtlSdrManager> start, Runnable stop, BooleanSupplier on) {
            this.name = name; this.start = start; this.stop = stop; this.on = on;
        }
    }

    private HunterEngine() {
        // The names given here are the keys every toggle, on and startSlot call must use exactly.
        slot("ADS-B", adsb::start, adsb::stop, adsb::isRunning);
        slot("ACARS", acars::start, acars::stop, acars::isRunning);
        slot("ELT", elt::start, elt::stop, elt::isRunning);
        slot("UAT", uat::start, uat::stop, uat::isRunning);
        // The band plan is chosen when the slot starts, from voiceAirband.
        slot("voice", r -> voice.start(r, voiceAirband ? AnalogVoiceScanner.AIRBAND : AnalogVoiceScanner.VHF_UHF),
                voice::stop, voice::isRunning);
        slot("AIS", ais::start, ais::stop, ais::isRunning);
        slot("Aero", aero::start, aero::stop, aero::isRunning);
        slot("Aero-L", jaero::start, jaero::stop, jaero::isRunning);
        slot("DSC", dsc::start, dsc::stop, dsc::isRunning);
        slot("Inmarsat", inmarsat::start, inmarsat::stop, inmarsat::isRunning);
        // The native rtl_433 is used when present and available, otherwise the passthrough; stop
        // stops both, and the slot counts as on if either runs.
        slot("rtl_433", r -> { if (rtl433Native != null && rtl433Native.available()) rtl433Native.start(r); else rtl433.start(r); },
                () -> { if (rtl433Native != null) rtl433Native.stop(); rtl433.stop(); },
                () -> rtl433.isRunning() || (rtl433Native != null && rtl433Native.isRunning()));
        slot("POCSAG", pocsag::start, pocsag::stop, pocsag::isRunning);
        // The APRS channel is picked from the operating region at every start, so a region change
        // applies at the next start.
        slot("APRS", r -> { aprs.setChannel(OperatingRegion.americas() ? AprsDecoder.FREQ_US_HZ : AprsDecoder.FREQ_EU_HZ); aprs.start(r); },
                aprs::stop, aprs::isRunning);
        slot("RDS", rds::start, rds::stop, rds::isRunning);
        slot("RS41", rs41::start, rs41::stop, rs41::isRunning);
        slot("FLEX", flex::start, flex::stop, flex::isRunning);
        slot("wM-Bus", wmbus::start, wmbus::stop, wmbus::isRunning);
        slot("CW", cw::start, cw::stop, cw::isRunning);
        slot("RTTY", rtty::start, rtty::stop, rtty::isRunning);
        slot("NWR/EAS", same::start, same::stop, same::isRunning);
        slot("VDL2", vdl2::start, vdl2::stop, vdl2::isRunning);
        slot("VOR", vor::start, vor::stop, vor::isRunning);
        slot("DMR", dmr::start, dmr::stop, dmr::isRunning);
        slot("P25", p25::start, p25::stop, p25::isRunning);
        slot("TETRA", tetra::start, tetra::stop, tetra::isRunning);
        slot("LTE", lte::start, lte::stop, lte::isRunning);
        slot("NOAA APT", r -> { if (apt != null) apt.start(r); }, () -> { if (apt != null) apt.stop(); },
                () -> apt != null && apt.isRunning());
        slot("GNSS integrity", r -> { if (gnss != null) gnss.start(r); }, () -> { if (gnss != null) gnss.stop(); },
                () -> gnss != null && gnss.isRunning());
        slot("Iridium", iridium::start, iridium::stop, iridium::isRunning);
        slot("MAVLink", mavlink::start, mavlink::stop, mavlink::isRunning);
        slot("FPV link", crossfire::start, crossfire::stop, crossfire::isRunning);
        slot("DroneID", r -> droneId.start(r, droneIdListener), droneId::stop, droneId::isRunning);
        // Both ISM slots share one scanner; the on-test also checks its mode, so only the slot
        // matching the current mode reports running.
        slot("ISM sweep", r -> ismStart(r, IsmBandScanner.ScanMode.SWEEP), this::ismStop,
                () -> ism != null && ism.isScanning() && ism.getMode() == IsmBandScanner.ScanMode.SWEEP);
        slot("direction", r -> ismStart(r, IsmBandScanner.ScanMode.DIRECTION_FIND), this::ismStop,
                () -> ism != null && ism.isScanning() && ism.getMode() == IsmBandScanner.ScanMode.DIRECTION_FIND);
        // RF survey and Meshtastic share the one dwell thread; dwelling() tells them apart by the
        // stored owner name.
        slot("RF survey", this::surveyStart, this::dwellStop, () -> dwelling("RF survey"));
        slot("Meshtastic", this::meshStart, this::dwellStop, () -> dwelling("Meshtastic"));
        // The calibration result is applied to the passthrough decoder's OOK margin and logged;
        // the stop action does nothing, so a stop-all leaves a running calibration to finish.
        slot("field calibration", r -> calibrator.run(app, r, p -> {
                    rtl433.setOokMarginDb(p.ookMarginDb);
                    log("📏 Field calibration done: OOK margin " + p.ookMarginDb + " dB", Color.GREEN);
                }), () -> { }, calibrator::isRunning);
        slot("RF analyzer", r -> analyzerStart(r), this::analyzerStop, () -> analyzerOn);
        esc.setListener(new ESCRFDetector.DetectionListener() {
            @Override public void onDetection(ESCRFDetector.Detection e) {
                // Confidence of 0.7 or more maps to HIGH and anything lower to MEDIUM; for example
                // 0.65 is MEDIUM. The detection then takes the normal publish path.
                onLegacy(new Detection(Detection.Type.SDR_SIGNAL).name("ESC motor noise: " + e.profile)
                        .manufacturer(e.droneClass).signalPower((float) e.signalDb).modulation(e.band)
                        .threat(e.confidence >= 0.7 ? Detection.ThreatLevel.HIGH : Detection.ThreatLevel.MEDIUM));
            }
            @Override public void onScanUpdate(String band, int peaks, double noiseFloorDb) { }
            @Override public void onError(String message) { log("🛰 ESC: " + message, Color.YELLOW); }
        });
    }

    private void slot(String name, Consumer<RtlSdrManager> start, Runnable stop, BooleanSupplier on) {
        // Map put: a repeated name would replace the earlier slot while keeping its original
        // position.
        slots.put(name, new Slot(name, start, stop, on));
    }

    // ============================ lifecycle ============================

    /** Runs on every onCreate; the first call sets up the SDR, databases, logs and feed services. */
    public synchronized void init(Context ctx) {
        // Returns at once after the first call, so repeated onCreate calls from any activity keep
        // the objects built here; synchronized so two first calls cannot both build.
        if (app != null) return;
        app = ctx.getApplicationContext();
        rtl433Native = new Rtl433Native(app);
        // Outside the Americas the native decoder gets the two-hop EU plan below; elsewhere its
        // own plan stays.
        if (!OperatingRegion.americas()) rtl433Native.setPlan(EU_433_PLAN);
        // The OOK margin saved by an earlier field calibration is restored on every start.
        rtl433.setOokMarginDb(FieldCalibrator.savedOokMarginDb(app));
        apt = new AptImageDecoder(app);
        gnss = new GnssIntegrityMonitor(app);
        OuiDatabase.get().init(app);
        BleCompanyDatabase.get().init(app);
        DetectionAuditLog.install(app);
        File acousticDir = new File(app.getExternalFilesDir(null), "acoustic");
        PhoneRfLog.install(new PhoneRfLog(acousticDir));
        RfSnapshotOutbox.get(app);
        DetectionLogControl.start(app);

        sdr = new RtlSdrManager(app);
        // The IQ recorder is started and the tap and attach listener are installed before
        // initialize and connectRtlTcp, so any device those calls bring up already has them.
        IqSessionRecorder rec = new IqSessionRecorder(acousticDir, "sdr");
        rec.start();
        sdr.setIqTap(rec::tap);
        sdr.setAttachListener(new RtlSdrManager.AttachListener() {
            @Override public void onReady(RtlSdrManager s) { log("🛰 SDR ready: " + s.deviceLabel(), Color.GREEN); }
            // A detach stops every running consumer, so no slot still counts as on without a
            // radio.
            @Override public void onDetached() { log("🛰 SDR detached", Color.YELLOW); stopAllSdrConsumers("SDR detached"); }
        });
        sdr.initialize();
        // Runs after the USB initialize; it returns early if a device is already connected.
        connectRtlTcp();

        FeedServer.startServer(app);
        FeedIngest.start(app);
        C2Ingest.start(app);
        C2Publisher.start(app);
        C2SensorBeacon.start(app);
        SensorStatusIngest.start(app);
        TakUplink.start(app);
        Watchdog.start(app);
        RemoteAlerter.init(app);
        // Lets the analyzer pass what it hears into the ADS-B decoder; analyzerVerifiedCount reads
        // the result.
        analyzer.setAdsbSink(adsb::decodeChunk);
        DetectionBus.get().subscribe(this::onBus);
    }

    /** EU ISM plan for rtl_433 where the built-in US plan does not apply. */
    private static final Rtl433Native.Hop[] EU_433_PLAN = {
            new Rtl433Native.Hop(433_920_000L, 20_000, "433 MHz ISM"),
            new Rtl433Native.Hop(868_300_000L, 20_000, "868 MHz SRD"),
    };

    public void setBridge(UiBridge b) { bridge = new WeakReference<>(b); }

    private void log(String text, int color) {
        Log.i(TAG, text);
        UiBridge b = bridge.get();
        if (b != null) b.log(text, color);
    }

    private void status(String text, int color) {
        UiBridge b = bridge.get();
        if (b != null) b.status(text, color);
    }

    /** Each bus detection goes on the log; HIGH and above raise the field-mode alert. */
    private void onBus(BusDetection d) {
        // A null severity counts as 0, so it logs in light grey and never raises the alert; MEDIUM
        // logs yellow, HIGH and above log red and call FieldModeController.
        int sev = d.getSeverity() == null ? 0 : d.getSeverity().value;
        log("● " + d.getType() + ": " + d.getSummary(),
                sev >= BusDetection.Severity.HIGH.value ? Color.RED
                        : sev >= BusDetection.Severity.MEDIUM.value ? Color.YELLOW : Color.LTGRAY);
        // Needs the context, so before init a HIGH detection is logged but raises no alert.
        if (sev >= BusDetection.Severity.HIGH.value && app != null) FieldModeController.onThreat(app, true);
    }

    /** Connects to the rtl_tcp server the setting names (host:port), off the main thread. */
    private void connectRtlTcp() {
        // Nothing to do before init, or when a radio (USB or network) is already connected.
        if (app == null || sdr == null || sdr.isConnected()) return;
        String hp = prefs().getString(PREF_RTL_TCP, "").trim();
        // Splits at the last colon: "name:1234" gives host "name" and port 1234. An empty setting
        // or a leading colon gives colon ≤ 0 and returns silently; a bad port logs a warning.
        int colon = hp.lastIndexOf(':');
        if (colon <= 0) return;
        final String host = hp.substring(0, colon);
        final int port;
        try { port = Integer.parseInt(hp.substring(colon + 1)); } catch (NumberFormatException e) {
            log("rtl_tcp setting is not host:port: " + hp, Color.YELLOW);
            return;
        }
        // The connection attempt runs on its own thread so a slow or unreachable host does not
        // block the calling thread.
        new Thread(() -> {
            if (!sdr.connectNetwork(host, port)) log("🛰 rtl_tcp " + hp + " unreachable", Color.YELLOW);
        }, "rtl-tcp-connect").start();
    }

    public void rescanSdrIfNeeded() {
        if (sdr == null || sdr.isConnected()) return;
        // A USB device is looked for first; the rtl_tcp server is tried only when none is found.
        if (!sdr.scanForDevice()) connectRtlTcp();
    }

    private SharedPreferences prefs() { return app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE); }

    // ============================ phone sensors ============================

    /** WiFi + BLE + acoustic drone detection and location; asks for what is not yet granted. */
    public void startAll(Activity a) {
        init(a);
        List<String> missing = new ArrayList<>();
        for (String p : new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO })
            if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        // Permissions are requested but startup does not wait: sensors that lack them fail to
        // start and log through their own error paths.
        if (!missing.isEmpty()) a.requestPermissions(missing.toArray(new String[0]), REQ_SENSORS);
        running = true;
        // The LAN setting of the feed is read at server start, so a restart applies a changed one.
        FeedServer.stopServer();
        FeedServer.startServer(app);
        startLocation();
        ensureWifi();
        ensureBle();
        // toggleAcoustic would switch a running backend off, so it is called only when neither
        // backend runs.
        if (!acousticOn()) toggleAcoustic();
        status("🎯 CG Drone Hunter — scanning", Color.parseColor("#388E3C"));
    }

    public void stopAll(Activity a) {
        // Stops sensors and SDR consumers only; the feed services started in init keep running.
        running = false;
        if (wifi != null) wifi.stop();
        if (ble != null) ble.stop();
        stopAcoustic();
        stopAllSdrConsumers("STOP");
        if (locations != null) locations.removeUpdates(locationListener);
        status("■ Stopped", Color.parseColor("#616161"));
        log("■ All sensors stopped", Color.LTGRAY);
    }

    public void ensureWifi() {
        if (app == null) return;
        // The detector is built and wired once; later calls only restart scanning if it stopped,
        // so calling this repeatedly is harmless.
        if (wifi == null) {
            wifi = new WifiDroneDetector(app);
            wifi.setCallback(new WifiDroneDetector.WifiDetectionCallback() {
                @Override public void onDroneDetected(Detection d) { onLegacy(d); }
                @Override public void onError(String error) { log("📡 WiFi: " + error, Color.YELLOW); }
                @Override public void onScanComplete(int networks, int drones) { }
            });
        }
        if (!wifi.isScanning() && !wifi.start()) log("📡 WiFi scan did not start (WiFi off?)", Color.YELLOW);
    }

    public void ensureBle() {
        if (app == null) return;
        // Same pattern as ensureWifi: build once, then start only when not scanning. Remote ID and
        // plain detections both go through onLegacy.
        if (ble == null) {
            ble = new BleDroneDetector(app);
            ble.setCallback(new BleDroneDetector.BleDetectionCallback() {
                @Override public void onDroneDetected(Detection d) { onLegacy(d); }
                @Override public void onRemoteIdReceived(Detection d) { onLegacy(d); }
                @Override public void onScanCycleComplete(int devices, int drones) { }
                @Override public void onError(String error) { log("📶 BLE: " + error, Color.YELLOW); }
            });
        }
        if (!ble.isScanning() && !ble.start()) log("📶 BLE scan did not start (Bluetooth off?)", Color.YELLOW);
    }

    public boolean wifiOn() { return wifi != null && wifi.isScanning(); }
    public boolean bleOn() { return ble != null && ble.isScanning(); }

    /**
     * A legacy detection goes through fusion, the feed (and with it C2 and TAK), the bus mirror,
     * the audit log, the survey tracker and the peer fusion, then onto the list and the log.
     */
    private void onLegacy(Detection d) { publish(d, true); }

    /** track: also feed the survey tracker, whose geofence breach comes back as one more detection. */
    private void publish(Detection d, boolean track) {
        long now = System.currentTimeMillis();
        // Without a fix both coordinates are 0, and the detection keeps whatever location it
        // already had.
        double lat = fix != null ? fix.getLatitude() : 0, lon = fix != null ? fix.getLongitude() : 0;
        // A detection already carrying a detector position (anything but 0,0) is left as is.
        if (fix != null && d.getDetectorLat() == 0 && d.getDetectorLon() == 0) d.detectorLocation(lat, lon);
        FusionEngine.Verdict verdict = FusionEngine.get().evaluateLegacy(d);
        FeedServer.offerLegacy(d, verdict);
        DetectionBus.get().postLegacyMirror(LegacyBridge.toBus(d));
        DetectionAuditLog.record(d, lat, lon);
        // The MAC is the identity when present, else the detection id.
        FeedIngest.observeLocalDetection(d.getMacAddress() != null ? d.getMacAddress() : d.getId(),
                d.getType().name(), d.getDeviceName(), d.getThreatLevel().name(), d.getRssi());
        // Only tracked detections reach the survey tracker; a geofence breach it returns is
        // published with track false, so a breach is never fed back in.
        Detection breach = track ? survey.ingest(d, now) : null;
        detections.add(d);
        // Trims one from the front, the oldest, keeping the list at 500.
        if (detections.size() > MAX_DETECTIONS) detections.remove(0);
        // What the detection carries: its serial or name, else its frequency; its maker; its RSSI or signal power.
        String who = d.getSerialNumber() != null ? d.getSerialNumber() : d.getDeviceName();
        // A nameless detection is labelled by frequency, e.g. 433920000 Hz gives "433.920 MHz".
        if (who == null && d.getFrequencyHz() > 0) who = String.format(Locale.US, "%.3f MHz", d.getFrequencyHz() / 1e6);
        // RSSI is shown when above -999; otherwise signal power if non-zero, e.g. RSSI -1000 with
        // power -62.35 shows " -62.4 dBm". Threat HIGH and above is red, the rest cyan.
        log("🚁 " + d.getType() + ":" + (who != null ? " " + who : "")
                + (d.getManufacturer() != null ? " (" + d.getManufacturer() + ")" : "")
                + (d.getRssi() > -999 ? " " + d.getRssi() + " dBm"
                        : d.getSignalPowerDbm() != 0 ? String.format(Locale.US, " %.1f dBm", d.getSignalPowerDbm()) : "")
                + (verdict == FusionEngine.Verdict.SUPPRESS ? " [suppressed]" : ""),
                d.getThreatLevel().value >= Detection.ThreatLevel.HIGH.value ? Color.RED : Color.CYAN);
        // The breach goes out after the original is on the list and logged, so the log keeps cause
        // before effect.
        if (breach != null) publish(breach, false);
    }

    public List<Detection> detections() { return detections; }

    // ---- acoustic ----

    public void toggleAcoustic() {
        if (app == null) return;
        // A second call stops whichever backend is running and logs it.
        if (acousticOn()) { stopAcoustic(); log("🎙 Acoustic off", Color.LTGRAY); return; }
        // Hands AcousticFallback two starters, each building its backend on first use and
        // returning whether it is running after the attempt; the returned result supplies the
        // label and running flag logged below.
        acoustic = AcousticFallback.start(() -> {
            if (cnn == null) cnn = new AcousticPropCnn();
            cnn.start(app);
            return cnn.isRunning();
        }, () -> {
            if (heuristic == null) {
                heuristic = new AcousticDroneDetector(app);
                heuristic.setListener(new AcousticDroneDetector.DetectionListener() {
                    @Override public void onAcousticDetection(AcousticDroneDetector.Detection det) {
                        // Heuristic detections go straight onto the bus, not through publish, so
                        // they skip fusion, the survey tracker and the detection list and reach
                        // the log via onBus. A BPF of 187.4 Hz at 0.82 confidence reads "Acoustic
                        // rotor 187 Hz" and "82% confidence".
                        DetectionBus.get().post(new BusDetection(BusDetection.Type.ACOUSTIC_DRONE)
                                .label("Acoustic rotor " + Math.round(det.dominantBpfHz) + " Hz")
                                .summary(String.format(Locale.US, "Acoustic drone: BPF %.0f Hz, %.0f%% confidence",
                                        det.dominantBpfHz, det.confidence * 100))
                                .severity(BusDetection.Severity.MEDIUM).from("AcousticDroneDetector"));
                    }
                    @Override public void onAcousticError(String error) { log("🎙 " + error, Color.YELLOW); }
                    @Override public void onAcousticUpdate(double ambientDb, int peakCount) { }
                });
            }
            return heuristic.start();
        });
        log("🎙 " + acoustic.label(), acoustic.running() ? Color.GREEN : Color.YELLOW);
    }

    private void stopAcoustic() {
        // Both backends are stopped regardless of which one acoustic names.
        if (cnn != null) cnn.stop();
        if (heuristic != null) heuristic.stop();
        acoustic = null;
    }

    public boolean acousticOn() {
        // Asks the backends rather than the acoustic field, so it stays right even if a backend
        // stops by itself.
        return (cnn != null && cnn.isRunning()) || (heuristic != null && heuristic.isRunning());
    }

    public String acousticSource() { return acoustic == null ? "acoustic: off" : acoustic.label(); }

    /** The recognizer needs the microphone: the running acoustic backend yields it. */
    public void pauseMicForVoice() {
        // Records whether acoustic was on so resume restarts only a backend this call stopped.
        micPausedForVoice = acousticOn();
        if (micPausedForVoice) stopAcoustic();
    }

    public void resumeMicAfterVoice() {
        // The flag is cleared either way, so a resume without a matching pause does nothing.
        if (micPausedForVoice && !acousticOn()) toggleAcoustic();
        micPausedForVoice = false;
    }

    // ---- location ----

    private void startLocation() {
        // Returns silently without location permission; startAll requests it, and the next
        // startAll registers once it is granted.
        if (app == null || app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (locations == null) return;
        for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                // GPS and network each send updates every 2000 ms with no minimum distance, on the
                // main looper; a missing provider is skipped and an exception on one does not stop
                // the other.
                if (locations.getAllProviders().contains(p)) locations.requestLocationUpdates(p, 2000, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "location " + p + ": " + e);
            }
        }
    }

    /** A fix goes to every class that waits for the observer's position. */
    private void onLocation(Location l) {
        // Stored first so publish and voiceGeofence see the new fix, then pushed to every
        // component that keeps its own copy of the observer position.
        fix = l;
        double lat = l.getLatitude(), lon = l.getLongitude();
        OperatingRegion.setPosition(lat, lon);
        FeedIngest.setLocalPosition(lat, lon);
        C2Publisher.setSelfPosition(lat, lon);
        C2SensorBeacon.setSelfPosition(lat, lon);
        adsb.setReferencePosition(lat, lon);
        if (wifi != null) wifi.setObserverPosition(lat, lon);
        if (ble != null) ble.setObserverPosition(lat, lon);
        // The outbox and the RF log are looked up without creating them, so a fix before they
        // exist is skipped.
        RfSnapshotOutbox o = RfSnapshotOutbox.peek();
        if (o != null) o.setPosition(lat, lon);
        PhoneRfLog log = PhoneRfLog.get();
        if (log != null) log.position(l.getTime(), lat, lon);
    }

    public boolean hasFix() { return fix != null; }

    // ============================ the SDR ============================

    public RtlSdrManager sdr() { return sdr; }
    /**
     * False before init, when sdr is still null.
     */
    public boolean sdrConnected() { return sdr != null && sdr.isConnected(); }

    /** The running SDR consumer's name, or "idle". */
    public String activeSdr() {
        // Asks every slot's on-test live; with two reporting on, the one registered first is
        // named.
        for (Slot s : slots.values()) if (s.on.getAsBoolean()) return s.name;
        return "idle";
    }

    public void stopAllSdrConsumers(String reason) {
        boolean any = false;
        for (Slot s : slots.values()) {
            // Only slots that report running are stopped, so "any" is true only when something was
            // actually stopped.
            if (!s.on.getAsBoolean()) continue;
            // A failing stop is logged and the loop goes on, so one faulty consumer cannot leave
            // later ones running.
            try { s.stop.run(); } catch (Throwable t) { Log.w(TAG, "stop " + s.name, t); }
            any = true;
        }
        if (any) log("■ SDR stopped" + (reason != null ? " (" + reason + ")" : ""), Color.LTGRAY);
    }

    /** Stops every other consumer, then starts this one; false (and a log line) without a radio. */
    private boolean startSlot(String name) {
        Slot s = slots.get(name);
        // A missing radio is checked before anything is stopped, so the call changes nothing and
        // only logs.
        if (!sdrConnected()) {
            log("🛰 " + name + ": no SDR — plug in an RTL-SDR/HackRF or set an rtl_tcp server", Color.YELLOW);
            return false;
        }
        // Stops every running slot, including this one if it was already running, so a start
        // always begins fresh.
        stopAllSdrConsumers(null);
        try {
            // A throwing start is logged and reported as false; the consumers stopped above stay
            // stopped.
            s.start.accept(sdr);
        } catch (Throwable t) {
            log("🛰 " + name + " failed: " + t.getMessage(), Color.RED);
            return false;
        }
        log("▶ " + name + " on " + sdr.deviceLabel(), Color.GREEN);
        status("🛰 " + name, Color.parseColor("#1565C0"));
        return true;
    }

    private void toggle(String name) {
        Slot s = slots.get(name);
        // The stop path calls the slot's stop directly and does not need a radio; the start path
        // goes through startSlot's checks.
        if (s.on.getAsBoolean()) {
            s.stop.run();
            log("■ " + name + " stopped", Color.LTGRAY);
        } else {
            startSlot(name);
        }
    }

    private boolean on(String name) { return slots.get(name).on.getAsBoolean(); }

    public void toggleAdsb() { toggle("ADS-B"); }
    public boolean adsbOn() { return on("ADS-B"); }
    public void toggleAcars() { toggle("ACARS"); }
    public boolean acarsOn() { return on("ACARS"); }
    public void toggleElt() { toggle("ELT"); }
    public boolean eltOn() { return on("ELT"); }
    public void toggleUat() { toggle("UAT"); }
    public boolean uatOn() { return on("UAT"); }
    public void toggleAis() { toggle("AIS"); }
    public boolean aisOn() { return on("AIS"); }
    public void toggleAero() { toggle("Aero"); }
    public boolean aeroOn() { return on("Aero"); }
    public void toggleJaero() { toggle("Aero-L"); }
    public void toggleDsc() { toggle("DSC"); }
    public boolean dscOn() { return on("DSC"); }
    /**
     * Starting through startRtl433(0) first puts the native decoder back on its hop plan, clearing
     * an earlier frequency lock.
     */
    public void toggleRtl433() { if (rtl433On()) toggle("rtl_433"); else startRtl433(0L); }
    public boolean rtl433On() { return on("rtl_433"); }
    public void togglePocsag() { toggle("POCSAG"); }
    public boolean pocsagOn() { return on("POCSAG"); }
    public void toggleAprs() { toggle("APRS"); }
    public boolean aprsOn() { return on("APRS"); }
    public void toggleRds() { toggle("RDS"); }
    public boolean rdsOn() { return on("RDS"); }
    public void toggleRs41() { toggle("RS41"); }
    public boolean rs41On() { return on("RS41"); }
    public void toggleFlex() { toggle("FLEX"); }
    public boolean flexOn() { return on("FLEX"); }
    public void toggleWmbus() { toggle("wM-Bus"); }
    public boolean wmbusOn() { return on("wM-Bus"); }
    public void toggleCw() { toggle("CW"); }
    public boolean cwOn() { return on("CW"); }
    public void toggleRtty() { toggle("RTTY"); }
    public boolean rttyOn() { return on("RTTY"); }
    public void toggleSame() { toggle("NWR/EAS"); }
    public void toggleVdl2() { toggle("VDL2"); }
    public void toggleVor() { toggle("VOR"); }
    public void toggleDmr() { toggle("DMR"); }
    public void toggleP25() { toggle("P25"); }
    public void toggleTetra() { toggle("TETRA"); }
    public void toggleLte() { toggle("LTE"); }
    public boolean lteOn() { return on("LTE"); }
    public void toggleApt() { toggle("NOAA APT"); }
    public void toggleGnssIntegrity() { toggle("GNSS integrity"); }
    public void toggleIridium() { toggle("Iridium"); }
    public boolean iridiumOn() { return on("Iridium"); }
    public void toggleMavlink() { toggle("MAVLink"); }
    public boolean mavlinkOn() { return on("MAVLink"); }
    public void toggleCrossfire() { toggle("FPV link"); }
    public boolean crossfireOn() { return on("FPV link"); }

    /** Airband or VHF/UHF voice; asking for the other plan while one runs switches plans. */
    public void toggleVoice(boolean airband) {
        // Same plan while running stops voice; otherwise the plan is stored and startSlot stops
        // the running scanner and restarts it. For example, VHF/UHF running plus an airband
        // request switches to airband.
        if (voiceOn() && voiceAirband == airband) { toggle("voice"); return; }
        voiceAirband = airband;
        startSlot("voice");
    }
    public boolean voiceOn() { return on("voice"); }
    public boolean voiceAirband() { return voiceOn() && voiceAirband; }

    /**
     * The channel is set before the slot starts so the decoder tunes there on start.
     */
    public void startInmarsat(long centerHz) { inmarsat.setChannel(centerHz); startSlot("Inmarsat"); }
    public void stopInmarsat() { if (inmarsatOn()) toggle("Inmarsat"); }
    public boolean inmarsatOn() { return on("Inmarsat"); }

    /** rtl_433 hopping its plan (0) or locked on one frequency. */
    public void startRtl433(long centerHz) {
        // The lock is applied before the start; 0 asks for the hop plan.
        if (rtl433Native != null) rtl433Native.lock(centerHz);
        startSlot("rtl_433");
    }

    public void startPocsag() { startSlot("POCSAG"); }
    public void startPagerLocked(long centerHz) {
        // Without a radio this goes through startSlot only for its no-SDR log line and false
        // result.
        if (!sdrConnected()) { startSlot("POCSAG"); return; }
        stopAllSdrConsumers(null);
        // Bypasses the slot's start so the decoder can be pinned to one centre, after the same
        // stop-all startSlot would do.
        pocsag.startLocked(sdr, centerHz);
        log("▶ POCSAG locked on " + centerHz + " Hz", Color.GREEN);
    }
    public String pagerStatus() { return pocsag.status(); }

    /** DJI DroneID needs 2.4/5.8 GHz at 15.36 MS/s, which only a HackRF reaches. */
    public void toggleDroneId() {
        // Checked only when starting and only when a radio object exists; with sdr null the toggle
        // path logs the no-SDR message.
        if (!droneIdOn() && sdr != null && sdr.kind() != RtlSdrManager.Kind.HACKRF) {
            log("🛰 DroneID needs a HackRF (2.4/5.8 GHz); " + sdr.deviceLabel() + " can't tune there", Color.YELLOW);
            return;
        }
        toggle("DroneID");
    }
    public boolean droneIdOn() { return on("DroneID"); }

    /**
     * Set up with the instance fields before the constructor body runs, so the DroneID slot lambda
     * finds it set when it starts.
     */
    private final DroneIdScanner.Listener droneIdListener = new DroneIdScanner.Listener() {
        @Override public void onDroneId(long freqHz, DroneIdDetector.Burst burst, int hits) {
            log(String.format(Locale.US, "🚁 DroneID burst at %.1f MHz (%d hits)", freqHz / 1e6, hits), Color.RED);
        }
        @Override public void onStatus(String text) { log("DroneID: " + text, Color.LTGRAY); }
    };

    /** Counts the DroneID bursts in a recorded cu8 capture. */
    public int replayDroneId(File capture, long centerHz) {
        byte[] cu8;
        try (FileInputStream in = new FileInputStream(capture)) {
            // The buffer is sized to the whole file and filled in a loop, since one read may
            // return fewer bytes; a read of 0 or -1 ends it.
            cu8 = new byte[(int) capture.length()];
            int off = 0;
            for (int n; off < cu8.length && (n = in.read(cu8, off, cu8.length - off)) > 0; ) off += n;
        } catch (IOException e) {
            log("DroneID replay: " + e.getMessage(), Color.RED);
            return 0;
        }
        float[] i = new float[cu8.length / 2], q = new float[cu8.length / 2];
        int n = DroneIdDetector.fromCu8(cu8, cu8.length, i, q);
        int hits = 0;
        // Only bursts flagged as DroneID count; other detected bursts are ignored.
        for (DroneIdDetector.Burst b : DroneIdDetector.detect(i, q, n)) if (b.droneId) hits++;
        log(String.format(Locale.US, "DroneID replay %s @ %.1f MHz: %d hits", capture.getName(), centerHz / 1e6, hits),
                hits > 0 ? Color.RED : Color.LTGRAY);
        return hits;
    }

    // ---- ISM sweep and direction ----

    public void startIsmSweep() { startSlot("ISM sweep"); }
    public void startDirection() { startSlot("direction"); }

    private void ismStart(RtlSdrManager r, IsmBandScanner.ScanMode mode) {
        // The scanner takes the SDR callback in its constructor, so it is built only when it starts.
        IsmBandScanner.FrequencyBand last = ism != null ? ism.getCurrentBand() : null;
        ism = new IsmBandScanner(r);
        ism.setScanCallback(new IsmBandScanner.ScanCallback() {
            @Override public void onSignalDetected(Detection d, IsmBandScanner.FrequencyBand band) { onLegacy(d); }
            @Override public void onRssiUpdate(float rssiDb, float trend, IsmBandScanner.FrequencyBand band) {
                // RSSI updates drive the status line only in direction-finding mode; a positive
                // trend shows "closer", negative "farther", zero "=".
                if (mode == IsmBandScanner.ScanMode.DIRECTION_FIND)
                    status(String.format(Locale.US, "🧭 %s %.1f dB %s", band != null ? band.name : "", rssiDb,
                            trend > 0 ? "▲ closer" : trend < 0 ? "▼ farther" : "="), Color.parseColor("#00695C"));
            }
            @Override public void onBandChanged(IsmBandScanner.FrequencyBand band) { }
            @Override public void onSweepComplete(int count) { log("🔄 ISM sweep: " + count + " signal(s)", Color.LTGRAY); }
        });
        if (mode == IsmBandScanner.ScanMode.DIRECTION_FIND) {
            if (last != null) ism.lockFrequency(last); else ism.lockFrequency(433_920_000L);
        }
        ism.start(mode);
    }

    private void ismStop() { if (ism != null) ism.stop(); }

    // ---- dwell loops: the RF survey over the drone control bands, the Meshtastic watch ----

    /** What a dwell loop does with each full window of samples at one centre. */
    private interface DwellJob { void onWindow(float[] re, float[] im, long centerHz); }

    /**
     * Acts as the dwell loop's identity token: the loop runs only while its own thread is the one
     * stored here, so clearing or replacing it ends the old loop.
     */
    private volatile Thread dwellThread;
    /**
     * Name of the job that owns the dwell thread; dwelling() compares it to tell RF survey from
     * Meshtastic.
     */
    private volatile String dwellOwner;

    public void startRfSurvey() { startSlot("RF survey"); }

    /** At 2.4 MS/s, the rate ESCRFDetector's motor-line scale assumes; the bands are in MHz. */
    private void surveyStart(RtlSdrManager r) {
        // Each window is 65,536 samples, about 27 ms at this rate.
        final int rate = 2_400_000;
        double[][] bands = ESCRFDetector.getScanBands();
        long[] centers = new long[bands.length];
        // Takes the first value of each band in MHz and converts it to Hz, e.g. 915.0 gives
        // 915,000,000.
        for (int b = 0; b < bands.length; b++) centers[b] = (long) (bands[b][0] * 1e6);
        dwellLoop(r, "RF survey", rate, 65_536, centers, (re, im, center) -> {
            long now = System.currentTimeMillis();
            String label = String.format(Locale.US, "%.1f MHz", center / 1e6);
            // Copied into a new ArrayList so survey results can be appended whatever list
            // analyzeIq returns.
            List<Detection> found = new ArrayList<>(CapabilitySuite.analyzeIq(re, im, rate, center, label));
            found.addAll(survey.onDwell(re, im, rate, center, now, 0, false));
            // The ESC detector reports through the listener set in the constructor, not through
            // this list.
            esc.processScan(re, im, center, label);
            for (Detection d : found) onLegacy(d);
        });
    }

    /** Meshtastic watch: 0.6 s windows at 2.048 MS/s, the rate the LoRa search assumes, on the region's mesh band. */
    private void meshStart(RtlSdrManager r) {
        long hz = OperatingRegion.americas() ? 906_875_000L : 869_525_000L;
        // 1,228,800 samples at 2,048,000 samples per second is the 0.6 s window.
        dwellLoop(r, "Meshtastic", 2_048_000, 1_228_800, new long[] { hz }, (re, im, center) -> {
            Detection d = CapabilitySuite.loraMeshLive(re, im, re.length, center);
            if (d != null) onLegacy(d);
        });
    }

    /** Tunes each centre in turn and hands the job every full window of n samples, on its own thread. */
    private void dwellLoop(RtlSdrManager r, String owner, int rate, int n, long[] centers, DwellJob job) {
        // Bounded to 64 blocks; offer drops new blocks when it is full, so the SDR callback never
        // blocks on a slow job.
        final java.util.concurrent.ArrayBlockingQueue<byte[]> q = new java.util.concurrent.ArrayBlockingQueue<>(64);
        r.setCallback(owner, new RtlSdrManager.RtlSdrCallback() {
            // Copies the first len bytes so each queued block is independent of the caller's
            // buffer.
            @Override public void onSamplesReceived(byte[] s, int len) { q.offer(java.util.Arrays.copyOf(s, len)); }
            @Override public void onDeviceAttached(String name) { }
            @Override public void onDeviceDetached() { dwellStop(); }
            @Override public void onError(String error) { log("🛰 " + owner + ": " + error, Color.YELLOW); }
            @Override public void onDeviceReady(int sampleRate, long frequency) { }
        });
        // The rate is set once here; the thread only retunes between windows.
        r.setSampleRate(rate);
        Thread t = new Thread(() -> {
            float[] re = new float[n], im = new float[n];
            // Walks the centres round-robin, e.g. with three centres b goes 0,1,2,0,…, until
            // dwellStop clears dwellThread or another loop replaces it.
            for (int b = 0; Thread.currentThread() == dwellThread; b = (b + 1) % centers.length) {
                r.setFrequency(centers[b]);
                // Drops blocks still queued from the previous centre so a window holds samples
                // from one frequency only.
                q.clear();
                if (!r.isStreaming()) r.startStreaming();
                int got = 0;
                try {
                    while (got < n && Thread.currentThread() == dwellThread) {
                        byte[] blk = q.poll(2, java.util.concurrent.TimeUnit.SECONDS);
                        // Two seconds with no block abandons this window and moves on to the next
                        // centre.
                        if (blk == null) break;
                        for (int i = 0; i + 1 < blk.length && got < n; i += 2, got++) {
                            // Maps unsigned bytes to roughly -1…1: 255 gives 1.0, 0 gives -1.0 and
                            // 128 gives about 0.0039.
                            re[got] = ((blk[i] & 0xFF) - 127.5f) / 127.5f;
                            im[got] = ((blk[i + 1] & 0xFF) - 127.5f) / 127.5f;
                        }
                    }
                } catch (InterruptedException e) { break; }
                // Partial windows from a timeout or a stop are discarded, never handed to the job.
                if (got == n) job.onWindow(re, im, centers[b]);
            }
        }, owner);
        // Owner and thread are stored before start, because the loop exits at once if dwellThread
        // is not already its own thread.
        dwellOwner = owner;
        dwellThread = t;
        t.start();
    }

    private void dwellStop() {
        Thread t = dwellThread;
        // Clearing the token before the interrupt makes the loop's condition fail even if the
        // interrupt lands outside poll.
        dwellThread = null;
        if (t != null) t.interrupt();
        if (sdr != null) sdr.stopStreaming();
    }

    /**
     * True only while a dwell thread exists and was started by the named owner.
     */
    private boolean dwelling(String owner) { return dwellThread != null && owner.equals(dwellOwner); }

    public void runFieldCalibration() { startSlot("field calibration"); }

    // ---- missions ----

    /** Starts the jobs of a mission card and returns the line the toast shows. */
    public String startMission(String id) {
        Missions.Mission m = Missions.byId(id);
        if (m == null) return "Unknown mission: " + id;
        // Switches on the mission's own id after the lookup; an id the lookup knows but this
        // switch does not still returns "Unknown mission".
        switch (m.id) {
            // Phone sensors are ensured and acoustic started only if off, then the RF survey takes
            // the SDR through startSlot, which stops any other SDR job.
            case "drone": ensureWifi(); ensureBle(); if (!acousticOn()) toggleAcoustic(); startRfSurvey(); break;
            case "aviation": if (!adsbOn()) toggleAdsb(); break;
            case "maritime": if (!aisOn()) toggleAis(); break;
            case "cellular": ensureWifi(); ensureBle(); if (!lteOn()) toggleLte(); break;
            case "meshtastic": startSlot("Meshtastic"); break;
            case "spectrum": ensureWifi(); ensureBle(); startIsmSweep(); break;
            default: return "Unknown mission: " + id;
        }
        return "▶ " + m.spokenName + ": " + m.blurb;
    }

    // ============================ fusion ============================

    public String fusionChipText() {
        FusionEngine f = FusionEngine.get();
        // Reads the fusion counters live on each call, so the chip text is only as fresh as its
        // last refresh.
        return f.isEnabled()
                ? "🧠 Fusion · " + f.unknownEmitterCount() + " unknown · " + f.suppressedNoiseCount() + " suppressed"
                : "🧠 Fusion off";
    }
    public String fusionSummary() { return FusionEngine.get().summary(); }
    public boolean fusionEnabled() { return FusionEngine.get().isEnabled(); }
    public void setFusionEnabled(boolean on) { FusionEngine.get().setEnabled(on); }
    /** Fusion passes decoded devices (rtl_433, pagers) by id, so the ids heard in the bucket are marked benign too. */
    public void markFusionBenignFreq(long freqHz) {
        // Detections are matched in 25 kHz buckets by integer division: 433,910,000 and
        // 433,920,000 Hz both give 17356, while 433,930,000 gives 17357.
        FusionEngine.get().markBenignFreq(freqHz);
        // Walks the bus snapshot and marks the identifier of every detection in the same bucket as
        // benign too.
        for (BusDetection d : DetectionBus.get().snapshot())
            if (d.getFrequencyHz() / 25_000 == freqHz / 25_000) FusionEngine.get().markBenignId(d.getIdentifier());
    }
    public void clearFusionBenign() { FusionEngine.get().clearBenign(); }

    // ============================ RF analyzer ============================

    private volatile AnalyzerListener analyzerListener;

    public void startAnalyzer(long centerHz, AnalyzerListener l) {
        // Frequency and listener are stored before the slot starts so analyzerStart tunes to this
        // centre and the first frame has a receiver.
        analyzerHz = centerHz;
        analyzerListener = l;
        startSlot("RF analyzer");
    }

    private void analyzerStart(RtlSdrManager r) {
        // Each start clears the analyzer's earlier state; the catalogue, associations and captures
        // held by the engine are kept.
        analyzer.reset();
        analyzerOn = true;
        r.setCallback("RF analyzer", new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] s, int len) { onAnalyzerRead(s, len); }
            @Override public void onDeviceAttached(String name) { }
            @Override public void onDeviceDetached() { analyzerOn = false; }
            @Override public void onError(String error) { log("📊 " + error, Color.YELLOW); }
            @Override public void onDeviceReady(int sampleRate, long frequency) { }
        });
        r.setSampleRate(RfAnalyzerCore.RATE);
        r.setFrequency(analyzerHz);
        r.startStreaming();
    }

    private void analyzerStop() {
        analyzerOn = false;
        // Streaming stops and the analyzer's callback is removed, so later sample blocks no longer
        // reach onAnalyzerRead.
        if (sdr != null) { sdr.stopStreaming(); sdr.setCallback("RF analyzer", null); }
    }

    public void stopAnalyzer() { if (analyzerOn) analyzerStop(); }

    private void onAnalyzerRead(byte[] cu8, int len) {
        long now = System.currentTimeMillis();
        // Returns null until the analyzer has a full frame, so most calls end here.
        RfAnalyzerCore.Frame f = analyzer.onRead(cu8, len, analyzerHz, sdr.getSampleRate(), now);
        if (f == null) return;
        List<Integer> ids = new ArrayList<>();
        for (RfSignalDetector.Signal s : f.signals) {
            float[] patch = analyzer.patch(s);   // the 32×32 spectrogram patch the catalogue clusters on
            // Each signal is matched to an emitter in the catalogue; a newly discovered one is
            // also saved with its patch as a capture.
            UnknownSignalDiscovery.Observation o = discovery.observe(s, patch, null, null, null, 0, now);
            ids.add(o.emitter.id);
            if (o.discovered) captures.add(now, s, patch, null, null, o.novelty, o.anomaly, o.emitter.id);
        }
        // The emitter ids seen together in this frame feed the association graph that
        // associatedSystems reads.
        association.observeFrame(ids, now);
        weak = WeakSignalDetector.sweep(f.re, f.im, f.fs, f.centerHz, 1024, f.signals, 16, 6.0);
        // With auto-scan on, every 20th frame rewards the current cell with this frame's signal
        // count and retunes to the scanner's next pick; e.g. 3 signals rewards 3.
        if (autoScan && ++scanFrames >= 20) {
            if (scanCell != null) scanner.reward(scanCell, f.signals.size());
            scanCell = scanner.next();
            scanFrames = 0;
            setAnalyzerFrequency(scanCell.centerHz);
        }
        // Read once into a local because the volatile field may be cleared between the check and
        // the call.
        AnalyzerListener l = analyzerListener;
        if (l != null) l.onFrame(f.pw, f.centerHz, f.fs, f.signals);
    }

    public long analyzerFrequency() { return analyzerHz; }

    public void setAnalyzerFrequency(long hz) {
        analyzerHz = hz;
        // The spectrogram is cleared so frames from the old centre are not mixed with the new one.
        analyzer.resetSpectrogram();
        // Retunes only while the analyzer streams; otherwise the value is kept for the next start.
        if (sdr != null && analyzerOn) sdr.setFrequency(hz);
    }

    public void setAnalyzerGain(int gain) { if (sdr != null) sdr.setGain(gain); }
    public boolean autoScan() { return autoScan; }
    /**
     * Clearing the frame counter restarts the 20-frame count whenever auto-scan is switched.
     */
    public void setAutoScan(boolean on) { autoScan = on; scanFrames = 0; }
    public List<UnknownSignalDiscovery.Emitter> discoveredEmitters() { return discovery.catalog(); }
    public List<SelfOrganizingTaxonomy.Species> signalSpecies() { return taxonomy.summarize(discovery.catalog()); }
    public List<List<Integer>> associatedSystems() { return association.systems(2.0, 3); }
    public List<RfSignalDetector.Signal> weakSignals() { return weak; }
    public int discoveryCaptureCount() { return captures.size(); }
    public String exportDiscoveryCaptures() { return captures.exportNdjson(); }

    /** Aircraft confirmed by the analyzer's ADS-B sink while it sat near 1090 MHz. */
    public int analyzerVerifiedCount() { return adsb.getKnownIcaoCount(); }

    // ============================ voice helpers ============================

    /** Hand tuning, refused while a decoder holds the radio. */
    public boolean voiceTune(long centerHz) {
        // Tuning by hand is refused unless a radio is connected and no slot reports running, so a
        // decoder never has its frequency moved under it.
        if (!sdrConnected() || !"idle".equals(activeSdr())) return false;
        return sdr.setFrequency(centerHz);
    }

    public boolean voiceGain(int gain) { return sdr != null && sdr.setGain(gain); }

    /** A geofence of the given radius around the phone; false without a fix. */
    public boolean voiceGeofence(double radiusM) {
        Location l = fix;
        // Read once from the volatile field so latitude and longitude come from the same fix.
        if (l == null) return false;
        survey.setGeofence(l.getLatitude(), l.getLongitude(), radiusM);
        return true;
    }

    public void clearGeofence() { survey.clearGeofence(); }

    // ============================ map ============================

    /** The live map in full screen: the feed server's viewer. */
    public void openMap(Activity a) {
        init(a);
        // Ensures the feed server runs, then opens its viewer on the loopback address at the
        // default port.
        FeedServer.startServer(app);
        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + FeedServer.DEFAULT_PORT + "/")));
    }
}
