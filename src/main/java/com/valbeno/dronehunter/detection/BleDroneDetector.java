package com.valbeno.dronehunter.detection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.dsp.BleFloodDetector;
import com.valbeno.dronehunter.dsp.RemoteIdParser;
import com.valbeno.dronehunter.dsp.RidMessageCache;
import com.valbeno.dronehunter.dsp.ble.BleClassifier;
import com.valbeno.dronehunter.model.Detection;
import com.valbeno.dronehunter.model.DroneDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * BLE drone detection engine using Android BluetoothLeScanner.
 * 
 * Detects drones via:
 * 1. MAC OUI matching against IEEE OUI database
 * 2. BLE name matching for known drone manufacturers
 * 3. Remote ID (ASTM F3411) via Service UUID 0xFFFA detection
 */
public class BleDroneDetector {
    
    private static final String TAG = "BleDroneDetector";
    
    // Remote ID Service UUID (ASTM F3411 BLE Broadcast)
    public static final int REMOTE_ID_SERVICE_UUID_16 = 0xFFFA;
    public static final UUID REMOTE_ID_SERVICE_UUID = UUID.fromString("0000FFFA-0000-1000-8000-00805F9B34FB");
    
    // Remote ID message types
    public static final int MSG_BASIC_ID = 0x0;
    public static final int MSG_LOCATION = 0x1;
    public static final int MSG_AUTH = 0x2;
    public static final int MSG_SELF_ID = 0x3;
    public static final int MSG_SYSTEM = 0x4;
    public static final int MSG_OPERATOR_ID = 0x5;
    public static final int MSG_MESSAGE_PACK = 0xF;
    
    // Remote ID ID types
    public static final int ID_TYPE_NONE = 0;
    public static final int ID_TYPE_SERIAL_NUMBER = 1;
    public static final int ID_TYPE_REG_ID = 2;
    public static final int ID_TYPE_UTM_GUID = 3;
    public static final int ID_TYPE_SPECIFIC_SESSION = 4;
    
    private static final long DEDUP_WINDOW_MS = 5000;
    /** Shorter dedup window for Remote ID; a new or changed message is still reported at once. */
    private static final long RID_DEDUP_WINDOW_MS = 2000;
    private static final int MAX_TRACKED_MACS = 4096;
    private static final long REMOTE_ID_TTL_MS = 5 * 60_000L;

    private static final long FLOOD_REPOST_MS = 120_000L;   // 2 min between repeat flood notices
    private long lastFloodPostMs = 0;
    private long lastFloodDiagMs = 0;
    /**
     * Zero on both axes means no observer position has been set.
     */
    private volatile double currentObsLat = 0, currentObsLon = 0;
    private volatile boolean floodReported = false;

    /** Set once an extended-advertising scan fails — from then on scan legacy-only. */
    private volatile boolean legacyOnly = false;
    /** True when the last start() used the extended/all-PHY path — drives the failure fallback. */
    private volatile boolean extendedScan = false;

    private final Context context;
    private final BluetoothManager btManager;
    private BluetoothAdapter btAdapter;
    private BluetoothLeScanner bleScanner;
    /**
     * Holds plain MAC keys from the OUI path and "rid:"-prefixed keys from the Remote ID path.
     */
    private final Map<String, Long> seenDevices = new HashMap<>(); // key -> last seen timestamp
    /** Latest Remote ID detection per address; bounded by {@link #pruneSeen(long)}. */
    private final Map<String, Detection> activeRemoteIds = new HashMap<>();
    private final Map<String, RidMessageCache> ridMessages = new HashMap<>();
    private BleDetectionCallback callback;
    private boolean isScanning = false;
    /** When true the scan runs without hardware filters. */
    private volatile boolean matchAll = false;
    
    private int totalDevicesScanned = 0;
    private int droneDetections = 0;
    private int remoteIdDetections = 0;
    
    /**
     * BLE scan callback interface for notifying the UI of detections.
     */
    public interface BleDetectionCallback {
        /** Called when a drone is detected */
        void onDroneDetected(Detection detection);
        /** Called when Remote ID data is received */
        void onRemoteIdReceived(Detection detection);
        /** Called when a scan cycle completes */
        void onScanCycleComplete(int devicesScanned, int dronesDetected);
        /** Called on error */
        void onError(String error);
    }
    
    /**
     * The handler is bound to the main looper. btAdapter stays null when there is no Bluetooth
     * service, and start() then fails.
     */
    public BleDroneDetector(Context context) {
        this.context = context;
        this.btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
        
        if (btManager != null) {
            this.btAdapter = btManager.getAdapter();
        }
        
    }
    
    public void setCallback(BleDetectionCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Start BLE scanning for drones.
     */
    public boolean start() {
        if (isScanning) {
            return true;
        }
        
        if (btAdapter == null || !btAdapter.isEnabled()) {
            notifyError("Bluetooth is disabled. Enable Bluetooth for drone detection.");
            return false;
        }
        
        bleScanner = btAdapter.getBluetoothLeScanner();
        if (bleScanner == null) {
            notifyError("BLE scanner not available");
            return false;
        }
        
        // Build scan settings. Use an extended-advertising / all-PHY scan when the radio
        // supports it; fall back to the legacy-only path if the extended scan fails.
        ScanSettings.Builder sb = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0);
        // legacyOnly is only ever set to true, so after one rejected extended scan every later
        // start() on this object stays legacy-only.
        extendedScan = !legacyOnly && btAdapter.isLeExtendedAdvertisingSupported();
        if (extendedScan) {
            sb.setLegacy(false)
              .setPhy(android.bluetooth.le.ScanSettings.PHY_LE_ALL_SUPPORTED);
        }
        ScanSettings settings = sb.build();
        
        // matchAll scans without filters; otherwise use the hardware filter set.
        List<ScanFilter> filters = matchAll ? null : buildScreenOffFilters();
        
        try {
            bleScanner.startScan(filters, settings, unifiedScanCallback);
            isScanning = true;
            Log.i(TAG, "BLE drone scanning started (filtered: RemoteID + spam/tracker vectors, "
                    + "screen-off capable)");
            return true;
        } catch (SecurityException e) {
            notifyError("Bluetooth permission required");
            return false;
        }
    }
    
    /**
     * Hardware filters for the BLE vectors of interest: drone Remote ID, spam
     * (Eddystone/Fast Pair/Microsoft) and trackers (Apple / Samsung / Google manufacturer data).
     */
    private List<ScanFilter> buildScreenOffFilters() {
        List<ScanFilter> f = new ArrayList<>();
        // Drone Remote ID — 0xFFFA service data whose first byte is 0x0d.
        f.add(new ScanFilter.Builder()
                .setServiceData(new ParcelUuid(REMOTE_ID_SERVICE_UUID),
                        new byte[]{ 0x0d }, new byte[]{ (byte) 0xff }).build());
        // Remote ID service UUID 0xFFFA, any payload.
        f.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(REMOTE_ID_SERVICE_UUID)).build());
        // Spam service UUIDs (Fast Pair, Eddystone).
        try {
            f.add(new ScanFilter.Builder().setServiceUuid(
                    new ParcelUuid(com.valbeno.dronehunter.dsp.ble.BleClassifier.FASTPAIR_SERVICE_UUID)).build());
            f.add(new ScanFilter.Builder().setServiceUuid(
                    new ParcelUuid(com.valbeno.dronehunter.dsp.ble.BleClassifier.EDDYSTONE_SERVICE_UUID)).build());
        } catch (Throwable ignored) {}
        // Manufacturer IDs: 76=Apple, 6=Microsoft, 224=Google, 117=Samsung. Empty data matches
        // any payload of that manufacturer.
        int[] mfrIds = { 76, 6, 224, 117 };
        for (int id : mfrIds) {
            f.add(new ScanFilter.Builder().setManufacturerData(id, new byte[0]).build());
        }
        return f;
    }

    /**
     * Toggle the "match everything" mode: when on, the scan runs without hardware filters.
     * A running scan is restarted so the change takes effect.
     */
    public void setMatchAll(boolean all) {
        // Setting the same mode again does nothing and does not restart the scan.
        if (this.matchAll == all) return;
        this.matchAll = all;
        Log.i(TAG, "BLE scan filters " + (all ? "off (recorder in foreground)" : "back on"));
        if (isScanning) {
            stop();
            // The restart waits 300 ms. If start() runs in the meantime, this delayed call returns
            // early because isScanning is already true.
            handler.postDelayed(this::start, 300);
        }
    }

    /** True while match-all (unfiltered) mode is selected. */
    public boolean matchAll() { return matchAll; }

    /**
     * Stop BLE scanning.
     */
    public void stop() {
        // isScanning is cleared before stopScan, so start() can run again even if stopping throws.
        isScanning = false;
        if (bleScanner != null) {
            try {
                bleScanner.stopScan(unifiedScanCallback);
            } catch (Exception e) {
                Log.w(TAG, "Error stopping BLE scan", e);
            }
        }
        Log.i(TAG, "BLE scanning stopped. Drones: " +
                droneDetections + ", Remote IDs: " + remoteIdDetections);
    }
    
    private final Handler handler;
    /** Last time each Remote ID address was fed to the flood detector. */
    private final Map<String, Long> ridFloodSampled = new java.util.concurrent.ConcurrentHashMap<>();
    /** Detects BLE advertisement floods. */
    private final BleFloodDetector floodDetector = new BleFloodDetector();

    /** Unified scan callback — processes all BLE scan results. */
    private final ScanCallback unifiedScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord sr = result.getScanRecord();
            if (sr == null) return;

            // Log the raw advert when the PhoneRF log is active. Guarded: a log failure must
            // never disturb live detection.
            PhoneRfLog prl = PhoneRfLog.get();
            if (prl != null) {
                try {
                    int p1 = result.getPrimaryPhy(), p2 = result.getSecondaryPhy();
                    boolean leg = result.isLegacy();
                    int refpwr = result.getTxPower();
                    String macL = result.getDevice() != null ? result.getDevice().getAddress() : "";
                    prl.ble(System.currentTimeMillis(), macL, result.getRssi(), refpwr,
                            p1, p2, leg, sr.getDeviceName(), sr.getBytes());
                } catch (Throwable ignored) { /* never disturb live detection */ }
            }

            // Record every advert (RID or not) against its address and feed the flood detector.
            // Guarded so a registry failure can never disturb live detection.
            String macA = null;
            try {
                macA = result.getDevice() != null ? result.getDevice().getAddress() : null;
                if (macA != null) {
                    String name = sr.getDeviceName();
                    com.valbeno.dronehunter.net.MacRegistry.get().record(macA,
                            com.valbeno.dronehunter.net.MacRegistry.Source.BLE, name,
                            result.getRssi(), System.currentTimeMillis());
                    // Remote ID adverts feed the flood detector at most once every 5 s per
                    // address; all other adverts feed it every time.
                    byte[] FA = sr.getServiceData(new ParcelUuid(
                            BleDroneDetector.REMOTE_ID_SERVICE_UUID));
                    long nowS = System.currentTimeMillis();
                    Long lastS = ridFloodSampled.get(macA);
                    // Non-RID adverts always pass. An RID address passes when it has never been
                    // sampled or 5 000 ms have passed. For example, after sampling at t=0, an
                    // advert at 3 000 is skipped and one at 5 000 is fed.
                    if (FA == null || lastS == null || nowS - lastS >= 5_000) {
                        if (FA != null) { ridFloodSampled.put(macA, nowS);
                            // Past 5 000 addresses the whole map is emptied, so every RID address
                            // is fed again on its next advert.
                            if (ridFloodSampled.size() > 5000) ridFloodSampled.clear(); }
                        int pSig = payloadSignature(sr);
                        observeForFlood(macA, pSig);
                    }
                }
            } catch (Throwable ignored) { }

            // Classify the advertiser (Eddystone, Fast Pair, manufacturer data) onto its MAC entry.
            if (macA != null) {
                classifyDevice(macA, sr);
            }

            // Remote ID adverts go to their own parser; everything else to OUI matching.
            byte[] ridData = sr.getServiceData(new ParcelUuid(REMOTE_ID_SERVICE_UUID));
            // The Remote ID parser runs only for a 0xFFFA payload of 2 or more bytes. Shorter ones
            // go to OUI matching.
            if (ridData != null && ridData.length > 1) {
                processRemoteIdResult(result);
            } else {
                processOuiResult(result);
            }
        }
        
        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "BLE scan failed with error: " + errorCode);
            // If the extended scan is rejected (registration failure, internal error or feature
            // unsupported), resume legacy-only BLE detection rather than going dark.
            if (extendedScan && !legacyOnly && (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
                    || errorCode == SCAN_FAILED_FEATURE_UNSUPPORTED
                    || errorCode == SCAN_FAILED_INTERNAL_ERROR)) {
                legacyOnly = true;
                isScanning = false; // let start() re-run instead of no-op'ing on (isScanning)
                Log.w(TAG, "extended BLE scan rejected - retrying legacy-only");
                // The restart is posted to the main-looper handler rather than run inside the
                // failure callback.
                handler.post(BleDroneDetector.this::start);
                return;
            }
            notifyError("BLE scan failed (error " + errorCode + ")");
        }
    };
    
    /**
     * Process a device discovered via OUI/SSID matching.
     */
    private void processOuiResult(ScanResult result) {
        String mac = result.getDevice().getAddress();
        // Each MAC is examined at most once per 5 000 ms on this path. totalDevicesScanned counts
        // only the examinations that pass this check.
        if (isDuplicate(mac)) return;
        
        totalDevicesScanned++;
        
        DroneDatabase.DroneSignature sig = DroneDatabase.matchOui(mac);
        
        if (sig == null) {
            // Check BLE device name
            try {
                String name = result.getDevice().getName();
                if (name != null && DroneDatabase.matchSsid(name)) {
                    // The first 8 characters of an address such as "AA:BB:CC:DD:EE:FF" are its
                    // first three octets, "AA:BB:CC".
                    sig = new DroneDatabase.DroneSignature(
                            mac.substring(0, 8),
                            DroneDatabase.guessManufacturerFromSsid(name),
                            "BLE name match",
                            Detection.ThreatLevel.MEDIUM);
                }
            } catch (SecurityException ignored) {}
        }
        
        // Check manufacturer data for company ID
        if (sig == null) {
            try {
                ScanRecord record = result.getScanRecord();
                if (record != null) {
                    android.util.SparseArray<byte[]> mf = record.getManufacturerSpecificData();
                    if (mf != null) {
                        // Stops at the first company ID that has a drone signature.
                        for (int i = 0; i < mf.size() && sig == null; i++) {
                            int companyId = mf.keyAt(i);
                            sig = DroneDatabase.matchBleCompany(companyId);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
        
        if (sig != null) {
            droneDetections++;
            
            Detection detection = new Detection(Detection.Type.BLE_DRONE)
                    .mac(mac)
                    .rssi(result.getRssi())
                    .manufacturer(sig.manufacturer)
                    .threat(sig.defaultThreat);
            
            try {
                String name = result.getDevice().getName();
                if (name != null) detection.name(name);
            } catch (SecurityException ignored) {}
            
            Log.i(TAG, "BLE drone: " + sig.manufacturer + " [" + mac + "] " + result.getRssi() + "dBm");
            
            if (callback != null) callback.onDroneDetected(detection);
        }
    }
    
    // ---- Payload signature ----

    /**
     * A hash of the advert's manufacturer data and service data. Only the first 8 bytes of each
     * value are hashed. Returns 1 for a null record and never returns 0.
     */
    public static int payloadSignature(ScanRecord sr) {
        int h = 17;
        if (sr == null) return 1;
        android.util.SparseArray<byte[]> mf = sr.getManufacturerSpecificData();
        if (mf != null) {
            for (int i = 0; i < mf.size(); i++) {
                // Manufacturer entries are walked in ascending company-ID order, the key order of
                // SparseArray.
                h = h * 31 + mf.keyAt(i);
                h = h * 31 + prefixHash(mf.valueAt(i));
            }
        }
        java.util.Map<android.os.ParcelUuid, byte[]> sd = sr.getServiceData();
        if (sd != null) {
            // walk in a sorted-by-uuid order so the signature is stable across scans
            java.util.TreeMap<String, byte[]> ordered = new java.util.TreeMap<>();
            for (java.util.Map.Entry<android.os.ParcelUuid, byte[]> e : sd.entrySet()) {
                ordered.put(String.valueOf(e.getKey()), e.getValue());
            }
            for (java.util.Map.Entry<String, byte[]> e : ordered.entrySet()) {
                h = h * 31 + e.getKey().hashCode();
                h = h * 31 + prefixHash(e.getValue());
            }
        }
        // Zero is mapped to 1 so the result is never 0. observeForFlood also maps 0 to 1 before
        // feeding the detector.
        return h == 0 ? 1 : h;
    }

    /** Hash a fixed 8-byte prefix, never the whole array. */
    private static int prefixHash(byte[] b) {
        if (b == null) return 0;
        // Only the first 8 bytes count, so two 20-byte values that differ only after byte 8 hash
        // alike. A null value contributes 0.
        return java.util.Arrays.hashCode(java.util.Arrays.copyOf(b, Math.min(8, b.length)));
    }
    
    /**
     * Feed an advert into the flood detector and post a BLE-flood detection on the bus when a
     * flood is active (repeated at most every {@link #FLOOD_REPOST_MS}).
     */
    private void observeForFlood(String mac, int payloadSig) {
        final long now = System.currentTimeMillis();
        // A zero signature is passed on as 1.
        floodDetector.observe(mac, now, payloadSig == 0 ? 1 : payloadSig);

        // Periodic diagnostic of the flood detector's window statistics.
        boolean flood = floodDetector.floodActive();
        // Logs at most once per 30 s. Because lastFloodDiagMs starts at 0, the first call always
        // logs. The 400 printed is the distinct threshold used below.
        if (now - lastFloodDiagMs > 30_000) {
            lastFloodDiagMs = now;
            android.util.Log.i(TAG, String.format(java.util.Locale.US,
                    "BLE window: %d distinct / %d adverts / %d payload variants in last min, churn %.3f (flood>=%d)",
                    floodDetector.distinctInWindow(), floodDetector.advertsInWindow(),
                    floodDetector.payloadVariantsInWindow(), floodDetector.churnRatio(),
                    400));
        }

        // The first flood posts at once. While it stays active, it posts again only after more
        // than 120 000 ms.
        if (flood && (!floodReported || now - lastFloodPostMs > FLOOD_REPOST_MS)) {
            floodReported = true;
            lastFloodPostMs = now;
            long distinct = floodDetector.distinctInWindow();
            long adverts = floodDetector.advertsInWindow();
            double churn = floodDetector.churnRatio();
            // Flood shape: many distinct addresses (MAC flood) or many adverts from few
            // addresses (payload spam).
            boolean floodIsDistinct = distinct >= 400;
            String summary = floodIsDistinct
                    ? String.format(java.util.Locale.US,
                        "%d distinct BLE addresses in the last minute (%.0f%% one-shot) \u2014 "
                        + "a MAC-flood, not RF jamming. Detected by this device's own Bluetooth radio.",
                        distinct, 100 * churn)
                    : String.format(java.util.Locale.US,
                        "%d BLE adverts/min from only %d addresses (churn %.2f) \u2014 "
                        + "a payload-spam flood (Continuity/Fast-Pair-style), not RF jamming. "
                        + "Detected by this device's own Bluetooth radio.",
                        adverts, distinct, churn);
            // In the MAC-flood branch distinct is at least 400, so confidence is 1.0. In the spam
            // branch 125 adverts give 0.5, and 250 or more give 1.0.
            float conf = (float) (floodIsDistinct
                    ? Math.min(1.0, distinct / 400.0)
                    : Math.min(1.0, adverts / 250.0));
            BusDetection bd = new BusDetection(BusDetection.Type.NETWORK_THREAT)
                    .from("BleDroneDetector")
                    .identifier("ble_flood/self")
                    .label("BLE advertisement flood")
                    .summary(summary)
                    .severity(BusDetection.Severity.MEDIUM)
                    .confidence(conf)
                    .notes(String.format(java.util.Locale.US,
                            "distinct_per_min=%d adverts_per_min=%d payload_variants=%d",
                            distinct, adverts, floodDetector.payloadVariantsInWindow()));
            // Stamp the observer position when one is known.
            if (currentObsLat != 0 || currentObsLon != 0) bd.observer(currentObsLat, currentObsLon);
            try { DetectionBus.get().post(bd); } catch (Throwable ignored) {}
            android.util.Log.i(TAG, "BLE advertisement flood: " + distinct
                    + " distinct addrs/min, churn " + String.format(java.util.Locale.US, "%.2f", churn));
        } else if (!flood && floodReported && floodDetector.distinctInWindow() < 100) {
            floodReported = false; // eased at rest; next flood posts a fresh event immediately
        }
    }

    /** Observer position for stamping the flood event onto the map. */
    public void setObserverPosition(double lat, double lon) { currentObsLat = lat; currentObsLon = lon; }

    /** Classify an advert and record the device nature on its MAC entry. Handles Eddystone and
     *  Fast Pair service data first, then manufacturer data, falling back to the Bluetooth SIG
     *  company-ID vendor name. Failures are ignored. */
    private void classifyDevice(String mac, ScanRecord sr) {
        try {
            byte[] ed = sr.getServiceData(new ParcelUuid(BleClassifier.EDDYSTONE_SERVICE_UUID));
            if (ed != null) { BleClassifier.Result r = BleClassifier.classifyEddystone(ed);
                com.valbeno.dronehunter.net.MacRegistry.get().classify(mac, r.detail); return; }
            byte[] fp = sr.getServiceData(new ParcelUuid(BleClassifier.FASTPAIR_SERVICE_UUID));
            if (fp != null) { BleClassifier.Result r = BleClassifier.classifyFastPair(fp);
                com.valbeno.dronehunter.net.MacRegistry.get().classify(mac, r.detail); return; }
            android.util.SparseArray<byte[]> mfs = sr.getManufacturerSpecificData();
            if (mfs != null) {
                for (int i = 0; i < mfs.size(); i++) {
                    int companyId = mfs.keyAt(i);
                    BleClassifier.Result cdp = BleClassifier.classifyManufacturerData(companyId, mfs.valueAt(i));
                    if (cdp != null) { com.valbeno.dronehunter.net.MacRegistry.get().classify(mac, cdp.detail); return; }
                    String co = com.valbeno.dronehunter.net.BleCompanyDatabase.get().vendor(companyId);
                    if (co != null) { com.valbeno.dronehunter.net.MacRegistry.get().classify(mac, co); return; }
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Process a Remote ID broadcast (Service UUID 0xFFFA).
     */
    private void processRemoteIdResult(ScanResult result) {
        String mac = result.getDevice().getAddress();
        ScanRecord sr = result.getScanRecord();
        if (sr == null) return;
        
        byte[] serviceData = sr.getServiceData(
                new ParcelUuid(REMOTE_ID_SERVICE_UUID));

        RidMessageCache messageCache = ridMessages.get(mac);
        if (messageCache == null) {
            messageCache = new RidMessageCache();
            ridMessages.put(mac, messageCache);
        }
        long now = System.currentTimeMillis();
        // Expired messages are dropped before new ones are stored, so a fresh copy of an aged-out
        // message counts as a change.
        messageCache.ageOut(now);
        boolean changed = false;
        for (RemoteIdParser.Message message : decodeRemoteId(serviceData)) {
            if (message != null
                    && message.type != RemoteIdParser.MessageType.UNKNOWN
                    && messageCache.put(message, now)) {
                changed = true;
            }
        }

        // Skip duplicates unless a new or changed message arrived.
        if (isDuplicate("rid:" + mac, RID_DEDUP_WINDOW_MS) && !changed) return;
        
        remoteIdDetections++;
        
        Log.i(TAG, "Remote ID broadcast from: " + mac + " RSSI: " + result.getRssi());
        
        // Create new detection
        Detection detection = new Detection(Detection.Type.BLE_REMOTE_ID)
                .mac(mac)
                .rssi(result.getRssi())
                .threat(Detection.ThreatLevel.HIGH)
                .confirm();
        
        String bleName = null;
        try {
            bleName = result.getDevice().getName();
            if (bleName != null) detection.name(bleName);
        } catch (SecurityException ignored) {}
        
        // Update from cached Remote ID messages. BASIC_ID can arrive after LOCATION/SELF_ID/etc.
        for (RemoteIdParser.MessageType type : RID_APPLY_ORDER) {
            RemoteIdParser.Message message = messageCache.get(type);
            if (message != null) {
                applyRemoteIdMessage(message, detection);
            }
        }
        
        // Also try OUI match
        DroneDatabase.DroneSignature sig = DroneDatabase.matchOui(mac);
        if (sig != null) {
            detection.manufacturer(sig.manufacturer);
        }
        
        // Holds only the latest detection per address and replaces the earlier one.
        activeRemoteIds.put(mac, detection);
        
        if (callback != null) callback.onRemoteIdReceived(detection);
    }

    /** Type-priority for applying cached RID messages: any BASIC_ID lands before any
     *  LOCATION, and both before SELF_ID/SYSTEM/OPERATOR_ID, regardless of arrival order. */
    private static final RemoteIdParser.MessageType[] RID_APPLY_ORDER = {
            RemoteIdParser.MessageType.BASIC_ID,
            RemoteIdParser.MessageType.LOCATION,
            RemoteIdParser.MessageType.SELF_ID,
            RemoteIdParser.MessageType.SYSTEM,
            RemoteIdParser.MessageType.OPERATOR_ID
    };

    static java.util.List<RemoteIdParser.Message> decodeRemoteId(byte[] serviceData) {
        java.util.List<RemoteIdParser.Message> out = new java.util.ArrayList<>();
        byte[] message = RemoteIdParser.bleServiceDataToMessage(serviceData);
        // A missing or 1-byte message yields an empty list, so the caller sees no change for that
        // advert.
        if (message == null || message.length < 2) return out;
        // The message type is the high nibble of the first byte, and the & 0xff stops sign
        // extension. For example, 0xF2 gives 15, which is a message pack.
        int type = (message[0] & 0xff) >> 4;
        if (RemoteIdParser.typeOf(type) == RemoteIdParser.MessageType.MESSAGE_PACK) {
            out.addAll(RemoteIdParser.parsePack(message));
        } else {
            // Short single messages are padded with zeros to 25 bytes, so a 20-byte message gets
            // five zero bytes before parsing. Packs are passed through unpadded.
            byte[] padded = message.length >= 25 ? message
                    : java.util.Arrays.copyOf(message, 25); // BLE may truncate trailing zero-pad
            out.add(RemoteIdParser.parseMessage(padded));
        }
        return out;
    }

    private void applyRemoteIdMessage(RemoteIdParser.Message msg, Detection detection) {
        switch (msg.type) {
            case BASIC_ID:
                // Only a non-empty id replaces the identifier; type and id are applied together.
                if (msg.uasId != null && !msg.uasId.isEmpty()) {
                    detection.applyRemoteId(msg.uasId, msg.idType);
                    Log.i(TAG, "Remote ID Basic: type=" + msg.idType + " id=" + msg.uasId);
                }
                // The notes are replaced even when the id is empty, because the UA and ID types
                // are still known.
                detection.setNotes("UA Type: " + uaTypeName(msg.uaType)
                        + (", ID Type: " + msg.idType));
                break;
            case LOCATION:
                if (msg.positionKnown) {
                    // The altitude is set to 0 first. The next step replaces it when the geodetic
                    // altitude is plausible.
                    detection.droneLocation(msg.latDeg, msg.lonDeg, 0);
                    Log.i(TAG, String.format(Locale.US,
                            "Remote ID Location: %.6f, %.6f speed=%.1f heading=%.0f",
                            msg.latDeg, msg.lonDeg, msg.speedMs, msg.trackDeg));
                }
                // Apply geodetic altitude when it is within a plausible range.
                if (msg.geoAltM > -500 && msg.geoAltM < 50000) {
                    detection.droneLocation(detection.getDroneLat(), detection.getDroneLon(), msg.geoAltM);
                }
                if (msg.speedKnown && msg.trackKnown) {
                    detection.droneVelocity((float) msg.speedMs, (float) msg.trackDeg);
                }
                break;
            case SELF_ID:
                if (msg.text != null && !msg.text.isEmpty()) {
                    String old = detection.getNotes() != null ? detection.getNotes() + " | " : "";
                    detection.setNotes(old + "Self-ID: " + msg.text.trim());
                }
                break;
            case SYSTEM:
                // A latitude or longitude of exactly 0 is treated as unset, even inside the valid
                // range.
                if (msg.operatorLatDeg >= -90 && msg.operatorLatDeg <= 90
                        && msg.operatorLonDeg >= -180 && msg.operatorLonDeg <= 180
                        && msg.operatorLatDeg != 0 && msg.operatorLonDeg != 0) {
                    detection.operatorLocation(msg.operatorLatDeg, msg.operatorLonDeg);
                    Log.i(TAG, String.format(Locale.US, "Remote ID Operator: %.6f, %.6f",
                            msg.operatorLatDeg, msg.operatorLonDeg));
                }
                break;
            case OPERATOR_ID:
                if (msg.text != null && !msg.text.isEmpty()) {
                    detection.operatorId(msg.text.trim());
                    Log.i(TAG, "Remote ID Operator ID: " + msg.text.trim());
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Maps UA type codes 0..14 to names. Any other value gives "Other".
     */
    private static String uaTypeName(int t) {
        switch (t) {
            case 0: return "None";
            case 1: return "Aeroplane";
            case 2: return "Helicopter/Multirotor";
            case 3: return "Gyroplane";
            case 4: return "Hybrid Lift";
            case 5: return "Ornithopter";
            case 6: return "Glider";
            case 7: return "Kite";
            case 8: return "Free Balloon";
            case 9: return "Captive Balloon";
            case 10: return "Airship";
            case 11: return "Free Fall/Parachute";
            case 12: return "Rocket";
            case 13: return "Tethered Powered";
            case 14: return "Ground Obstacle";
            default: return "Other";
        }
    }
    
    private boolean isDuplicate(String mac) {
        return isDuplicate(mac, DEDUP_WINDOW_MS);
    }

    private boolean isDuplicate(String mac, long windowMs) {
        Long lastSeen = seenDevices.get(mac);
        long now = System.currentTimeMillis();
        if (lastSeen != null && (now - lastSeen) < windowMs) {
            return true;
        }
        seenDevices.put(mac, now);
        // Bound the duplicate-tracking map rather than keeping one entry per MAC ever heard.
        if (seenDevices.size() > MAX_TRACKED_MACS) pruneSeen(now);
        return false;
    }

    /** Drop entries already past their dedup window and bound activeRemoteIds so memory
     *  stays proportional to devices seen *recently*, not since the scanner opened. */
    private void pruneSeen(long now) {
        seenDevices.entrySet().removeIf(e -> (now - e.getValue()) >= DEDUP_WINDOW_MS);
        activeRemoteIds.entrySet().removeIf(e -> {
            Long last = seenDevices.get("rid:" + e.getKey());
            return last == null || (now - last) > REMOTE_ID_TTL_MS;
        });
        // RID message caches are kept only for addresses still in activeRemoteIds.
        ridMessages.keySet().retainAll(activeRemoteIds.keySet());
    }
    
    private void notifyError(String error) {
        Log.e(TAG, error);
        if (callback != null) callback.onError(error);
    }
    
    // Accessors
    public boolean isScanning() { return isScanning; }
    public int getDroneDetections() { return droneDetections; }
    public int getRemoteIdDetections() { return remoteIdDetections; }
    /**
     * Returns the internal map itself, so callers see later updates and pruning.
     */
    public Map<String, Detection> getActiveRemoteIds() { return activeRemoteIds; }
    /**
     * After this every device is reported again on its next advert, and all counters restart at
     * zero.
     */
    public void clearHistory() { seenDevices.clear(); activeRemoteIds.clear(); ridMessages.clear(); droneDetections = 0; remoteIdDetections = 0; totalDevicesScanned = 0; }
}
