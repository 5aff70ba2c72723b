package com.valbeno.dronehunter.detection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.capability.CapabilitySuite;
import com.valbeno.dronehunter.dsp.RemoteIdParser;
import com.valbeno.dronehunter.dsp.RepostThrottle;
import com.valbeno.dronehunter.dsp.wifi.WifiClassifier;
import com.valbeno.dronehunter.dsp.wifi.WifiRemoteId;
import com.valbeno.dronehunter.dsp.wifi.WifiRogueDetector;
import com.valbeno.dronehunter.model.Detection;
import com.valbeno.dronehunter.model.DroneDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * WiFi-based drone detector using Android WiFi Scan API.
 *
 * Detection sources per scan result:
 *   1. ASTM Remote-ID carried in a beacon vendor IE (API 30+), confirmed.
 *   2. OUI / SSID database match — brand attribution.
 *   3. Capability suite for unknown vendors, reposted at most once per
 *      throttle window per MAC.
 * Evil-twin APs and rogue-candidate SSIDs are checked after each scan.
 */
public class WifiDroneDetector {
    private static final String TAG = "WifiDroneDetector";
    private static final long SCAN_INTERVAL_MS = 15000;

    private final Context context;
    private final WifiManager wifiManager;
    private final Handler handler;
    private WifiDetectionCallback callback;
    private BroadcastReceiver scanReceiver;
    private boolean isScanning = false;

    private final java.util.Set<String> seenMacs = new java.util.HashSet<>();
    /** Bounds the dedup set on very long sessions in busy venues. */
    private static final int MAX_SEEN_MACS = 8192;
    /** Capability-suite detections repost at most this often per MAC. */
    private static final long CAPABILITY_REPOST_MS = 5L * 60_000L;
    private final RepostThrottle capabilityThrottle = new RepostThrottle(CAPABILITY_REPOST_MS);
    private int totalScans = 0;
    private int totalDroneDetections = 0;

    /** Observer position for receiver-bearing evil-twin detections. */
    private volatile double obsLat;
    private volatile double obsLon;
    /** Evil-twin SSIDs are reported at most once per throttle window, not per scan. */
    private final RepostThrottle evilTwinThrottle = new RepostThrottle(5L * 60_000L);

    public interface WifiDetectionCallback {
        void onDroneDetected(Detection detection);
        void onError(String error);
        void onScanComplete(int networksFound, int dronesFound);
    }

    public WifiDroneDetector(Context context) {
        this.context = context;
        // The application context is used for the WifiManager. The receiver is registered on the
        // given context and must be unregistered on that same one.
        this.wifiManager = (WifiManager) context
                .getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The scan loop is posted to the main looper, so triggerScan and the callbacks it reaches
        // run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void setCallback(WifiDetectionCallback callback) {
        this.callback = callback;
    }

    public boolean start() {
        // Calling start again while already scanning is a no-op, which avoids registering a second
        // receiver.
        if (isScanning) return true;
        if (wifiManager == null) {
            notifyError("WiFi not available on this device");
            return false;
        }
        if (!wifiManager.isWifiEnabled()) {
            notifyError("WiFi is disabled. Enable WiFi to scan for drones.");
            return false;
        }

        // Register for scan results
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean success = intent.getBooleanExtra(
                        WifiManager.EXTRA_RESULTS_UPDATED, false);
                processScanResults(success);
            }
        };

        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED exists only from API 33. The system scan broadcast is still
            // delivered to a non-exported receiver.
            context.registerReceiver(scanReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(scanReceiver, filter);
        }

        isScanning = true;
        Log.i(TAG, "WiFi drone scanning started");

        triggerScan();
        return true;
    }

    public void stop() {
        isScanning = false;
        // This drops the pending triggerScan post, so no scan starts after stop returns.
        handler.removeCallbacksAndMessages(null);
        if (scanReceiver != null) {
            try {
                context.unregisterReceiver(scanReceiver);
            } catch (Exception ignored) {}
            scanReceiver = null;
        }
        Log.i(TAG, "WiFi drone scanning stopped. Total scans: " +
                totalScans + ", Drone detections: " + totalDroneDetections);
    }

    private void triggerScan() {
        if (!isScanning) return;

        boolean started = wifiManager.startScan();
        if (!started) {
            Log.d(TAG, "WiFi scan throttled, using cached results");
            // A throttled scan still reprocesses the cached list. Entries older than 20 s are
            // dropped by the stale filter in the loop.
            processScanResults(false);
        }

        // This always reschedules itself. Only stop() ends the cycle, by clearing isScanning and
        // the handler queue.
        handler.postDelayed(this::triggerScan, SCAN_INTERVAL_MS);
    }

    /** Results older than this (by sensor timestamp age) are cached leftovers, not
     *  fresh reads — getScanResults() can return stale networks that look live. */
    private static final long STALE_RESULT_US = 20_000_000L;
    /** Results earlier than this are from before the last reset — reject. */
    private static volatile long clearedAtUs = 0L;

    /** Stamp the scan-reset boundary. */
    public static void markCleared() { clearedAtUs = SystemClock.elapsedRealtime() * 1000L; }

    private void processScanResults(boolean resultsUpdated) {
        // Every processing counts as a scan, including throttled cached reads and each broadcast.
        totalScans++;

        List<ScanResult> results;
        try {
            results = wifiManager.getScanResults();
        } catch (SecurityException _e) {
            notifyError("Location permission required for WiFi scanning");
            return;
        }

        // With no results, the rogue and evil-twin checks are skipped for this pass.
        if (results == null || results.isEmpty()) {
            if (callback != null) {
                callback.onScanComplete(0, 0);
            }
            return;
        }

        // This counts every returned network, including ones the loop later skips as stale or
        // pre-reset.
        int networksFound = results.size();
        int dronesFound = 0;
        List<Detection> detections = new ArrayList<>();

        // SSID snapshot for the evil-twin check (boundary-filtered set).
        java.util.List<WifiRogueDetector.Ap> aps = new java.util.ArrayList<>();
        long nowUs = SystemClock.elapsedRealtime() * 1000L;
        for (ScanResult result : results) {
            // ScanResult.timestamp is microseconds since boot, the same clock as nowUs, so their
            // difference is an age. 20,000,000 µs is 20 s. A timestamp of 0 means unknown, and
            // such results are kept.
            if (result.timestamp > 0 && (nowUs - result.timestamp) > STALE_RESULT_US) continue;
            // clearedAtUs is static, so one markCleared() call filters results for every detector
            // instance until a newer stamp replaces it.
            if (result.timestamp > 0 && result.timestamp < clearedAtUs) continue; // pre-reset leftover

            // Upper-casing gives one key form for the database, registry and throttles. A null
            // BSSID becomes "", which skips the registry.
            String mac = result.BSSID != null ? result.BSSID.toUpperCase() : "";
            String ssid = result.SSID != null ? result.SSID : "";

            // Raw IEs for the RF log (only obtainable on API 30+).
            logRaw(result);

            // 0. Network-attack check — open SSID cloning a secured one (evil twin).
            aps.add(new WifiRogueDetector.Ap(ssid, WifiRogueDetector.isSecured(result.capabilities)));

            // Record every AP in the shared registry.
            if (!mac.isEmpty()) {
                com.valbeno.dronehunter.net.MacRegistry.get().record(mac,
                        com.valbeno.dronehunter.net.MacRegistry.Source.WIFI, ssid,
                        result.level, System.currentTimeMillis());
                // Heuristic identification from the SSID (router/printer/TV/etc).
                String idHint = WifiClassifier.classifySsid(ssid);
                if (idHint != null) {
                    com.valbeno.dronehunter.net.MacRegistry.get().classify(mac, idHint);
                }
            }

            // 0. ASTM Remote-ID in a WiFi beacon IE is definitive regardless of the
            //    SSID or who made the radio.
            Detection rid = processWifiRemoteId(result, mac);
            if (rid != null) {
                dronesFound++;
                totalDroneDetections++;
                detections.add(rid);
                if (callback != null) callback.onDroneDetected(rid);
            }

            // 1. OUI / SSID-name database match — brand attribution.
            DroneDatabase.DroneSignature droneSignature = DroneDatabase.matchOui(mac);
            boolean droneSsid = DroneDatabase.matchSsid(ssid);
            if (droneSignature != null || droneSsid) {
                dronesFound++;
                totalDroneDetections++;

                Detection detection = new Detection(Detection.Type.WIFI_DRONE)
                        .mac(mac)
                        .name(ssid)
                        .rssi(result.level)
                        .frequency(result.frequency * 1000000L)
                        .channel(frequencyToChannel(result.frequency));

                if (droneSignature != null) {
                    detection.manufacturer(droneSignature.manufacturer)
                            .threat(droneSignature.defaultThreat)
                            .confirm();
                } else {
                    detection.manufacturer(DroneDatabase.guessManufacturerFromSsid(ssid))
                            .threat(Detection.ThreatLevel.MEDIUM);
                }

                if (result.frequency > 5000) {
                    detection.setNotes("5GHz band - likely video/data link");
                } else {
                    detection.setNotes("2.4GHz band - control/telemetry link");
                }

                // Dedup (bounded): only log NEW drones
                if (!seenMacs.contains(mac)) {
                    // The check is "greater than", so the clear happens once the set holds 8193
                    // MACs. Afterwards every drone is logged as NEW again.
                    if (seenMacs.size() > MAX_SEEN_MACS) seenMacs.clear();
                    seenMacs.add(mac);
                    Log.i(TAG, "NEW drone WiFi: " + ssid + " [" + mac + "] " +
                            result.level + "dBm @ " + result.frequency + "MHz" +
                            (droneSignature != null ? " (OUI: " + droneSignature.manufacturer + ")" : " (SSID match)"));
                }
                detections.add(detection);

                if (callback != null) {
                    callback.onDroneDetected(detection);
                }
                // A database match skips the capability suite for this AP. A Remote-ID hit above
                // is counted separately, so one AP can add two to dronesFound.
                continue;
            }

            // 2. Unknown vendor: capability suite, reposted at most once per
            //    throttle window per MAC.
            Detection capability = CapabilitySuite.wifiAp(mac, ssid, result.level, result.frequency * 1000000L);
            // The throttle is keyed by MAC and is only consulted when the suite returns a
            // detection, because && short-circuits. Null results therefore never use up a MAC's
            // window.
            if (capability != null && capabilityThrottle.dueToPost(mac, System.currentTimeMillis())) {
                dronesFound++;
                totalDroneDetections++;
                seenMacs.add(mac);
                detections.add(capability);
                Log.i(TAG, "drone WiFi (capability): " + ssid + " [" + mac + "] " + capability.getNotes());
                if (callback != null) {
                    callback.onDroneDetected(capability);
                }
            }
        }
        // This runs after the loop, so APs recorded in this scan are already in the registry
        // snapshot.
        checkRogueCandidates();
        checkEvilTwins(aps);

        if (callback != null) {
            callback.onScanComplete(networksFound, dronesFound);
        }

        Log.d(TAG, "Scan #" + totalScans + ": " + networksFound +
                " networks, " + dronesFound + " drones detected");
    }

    /** Observer position (used as the receiver position for evil-twin detections). */
    public void setObserverPosition(double lat, double lon) { this.obsLat = lat; this.obsLon = lon; }

    /** Network-attack: surface APs whose SSID is cloned across open+secured (evil twin). */
    private void checkEvilTwins(java.util.List<WifiRogueDetector.Ap> aps) {
        try {
            java.util.List<WifiRogueDetector.Finding> findings = WifiRogueDetector.detect(aps);
            for (WifiRogueDetector.Finding f : findings) {
                // The evil-twin throttle is keyed by SSID, so clones on different MACs share one
                // window.
                if (!evilTwinThrottle.dueToPost(f.ssid, System.currentTimeMillis())) continue;
                BusDetection b = new BusDetection(BusDetection.Type.NETWORK_THREAT)
                        .from("WifiDroneDetector").identifier("evil_twin/" + f.ssid)
                        .label("Evil-twin AP: \"" + f.ssid + "\"")
                        .summary(f.describe())
                        .severity(BusDetection.Severity.HIGH).confidence(0.85f);
                // A position of exactly 0,0 is treated as no fix, and no observer is attached.
                if (obsLat != 0 || obsLon != 0) b.observer(obsLat, obsLon);
                // A failing bus post is ignored so the remaining findings are still posted and
                // logged.
                try { DetectionBus.get().post(b); } catch (Throwable ignored) {}
                Log.i(TAG, "evil-twin AP: SSID \"" + f.ssid + "\" open+secured ("
                        + f.openCount + " open, " + f.securedCount + " secured)");
            }
        } catch (Throwable t) { /* never break the scan */ }
    }

    /** Mark already-seen WiFi APs whose SSID is a rogue candidate (one name,
     *  multiple vendors). No new registry entries are added. */
    private void checkRogueCandidates() {
        try {
            List<WifiClassifier.ApInfo> aps = new ArrayList<>();
            for (com.valbeno.dronehunter.net.MacRegistry.Entry e : com.valbeno.dronehunter.net.MacRegistry.get().snapshot()) {
                if (e.source != com.valbeno.dronehunter.net.MacRegistry.Source.WIFI) continue;
                // Randomized MACs are passed with a null vendor, so their OUI never counts toward
                // a multi-vendor SSID.
                aps.add(new WifiClassifier.ApInfo(e.mac, e.label,
                        e.randomized ? null : e.vendor));
            }
            List<String> candidates = WifiClassifier.findRogueCandidates(aps);
            if (candidates.isEmpty()) return;
            // For each rogue-candidate SSID, find every WIFI MAC with that label and
            // mark it. Don't add new entries — we only flag what's already in range.
            java.util.Set<String> rogueSsids = new java.util.HashSet<>(candidates);
            // A fresh snapshot is taken, and only entries already present are classified; none are
            // added.
            for (com.valbeno.dronehunter.net.MacRegistry.Entry e : com.valbeno.dronehunter.net.MacRegistry.get().snapshot()) {
                if (e.source != com.valbeno.dronehunter.net.MacRegistry.Source.WIFI) continue;
                if (rogueSsids.contains(e.label)) {
                    com.valbeno.dronehunter.net.MacRegistry.get().classify(e.mac,
                            "⚠ possible rogue AP (SSID \"" + e.label + "\" also seen from a different vendor)");
                }
            }
        } catch (Throwable ignored) { /* never break the scan loop */ }
    }

    /**
     * Log the AP's metadata together with its serialized information elements.
     * getInformationElements() is API 30+; older devices still log the metadata,
     * just without the IE bytes.
     */
    private void logRaw(ScanResult r) {
        PhoneRfLog log = PhoneRfLog.get();
        // A null log means RF logging is off, and nothing is recorded.
        if (log == null) return;
        try {
            byte[] raw = null;
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                java.io.ByteArrayOutputStream ies = new java.io.ByteArrayOutputStream();
                for (ScanResult.InformationElement ie : r.getInformationElements()) {
                    java.nio.ByteBuffer bb = ie.getBytes();
                    byte[] body = new byte[bb.remaining()];
                    // Reading through duplicate() leaves the IE buffer's position untouched.
                    // processWifiRemoteId reads the same elements later, after this method has
                    // run.
                    bb.duplicate().get(body);
                    boolean isExt = ie.getId() == 255;   // 255 = extension IE
                    ies.write(ie.getId());
                    // The length byte counts the extension-ID byte when the ID is 255. An
                    // extension IE with a 3-byte body is written as 255, 4, idExt, then the 3 body
                    // bytes.
                    ies.write((isExt ? 1 : 0) + body.length);
                    if (isExt) ies.write(ie.getIdExt());
                    ies.write(body, 0, body.length);
                }
                raw = ies.toByteArray();
            }
            log.wifi(System.currentTimeMillis(), r.BSSID, r.SSID, r.frequency,
                    r.centerFreq0, r.centerFreq1, r.channelWidth, r.level,
                    r.capabilities, raw);
        } catch (Throwable ignored) { /* never break the scan loop */ }
    }

    /**
     * If this scan result carries ASTM Remote-ID data in a vendor IE (beacon), parse
     * it and build a confirmed WIFI_REMOTE_ID detection. Returns null when the AP is
     * not broadcasting Remote ID (the common case) or API < 30.
     */
    private Detection processWifiRemoteId(ScanResult r, String mac) {
        // getInformationElements is API 30+, so older devices never yield a Remote-ID detection.
        if (android.os.Build.VERSION.SDK_INT < 30) return null;
        try {
            java.util.List<ScanResult.InformationElement> ies = r.getInformationElements();
            if (ies == null) return null;
            for (ScanResult.InformationElement ie : ies) {
                java.nio.ByteBuffer bb = ie.getBytes();
                if (bb == null) continue;
                byte[] body = new byte[bb.remaining()];
                // This read moves the buffer's position.
                bb.get(body);
                byte[] padded = WifiRemoteId.extractOdidPayload(ie.getId(), body);
                if (padded == null) continue;                    // not an ODID vendor IE
                byte[] msg = WifiRemoteId.stripMessageCounter(padded);
                if (msg == null) continue;

                // A vendor IE is either a single 25-byte Remote-ID MESSAGE or a
                // MESSAGE_PACK. Message bytes begin with type<<4|version, so the
                // upper nibble (the message type) distinguishes a pack from a message.
                java.util.List<RemoteIdParser.Message> msgs;
                // The upper nibble of the first byte is the message type: a first byte of 0x12
                // gives type 1, version 2. A pack only needs 3 bytes to be tried, while a single
                // message needs the full 25.
                if (msg.length >= 3 && RemoteIdParser.typeOf((msg[0] & 0xF0) >> 4)
                        == RemoteIdParser.MessageType.MESSAGE_PACK) {
                    msgs = RemoteIdParser.parsePack(msg);
                } else if (msg.length >= 25) {
                    msgs = new java.util.ArrayList<>();
                    msgs.add(RemoteIdParser.parseMessage(msg));
                } else continue;
                if (msgs.isEmpty()) continue;

                Detection d = new Detection(Detection.Type.WIFI_REMOTE_ID)
                        .mac(mac).rssi(r.level).frequency(r.frequency * 1000000L)
                        .threat(Detection.ThreatLevel.HIGH).confirm();
                for (RemoteIdParser.Message m : msgs) applyRemoteIdMessage(d, m);
                Log.i(TAG, "WiFi Beacon Remote ID from [" + mac + "]");
                // Only the first Remote-ID IE that parses is used. Any later ODID IEs in the same
                // beacon are ignored.
                return d;
            }
        } catch (Throwable ignored) { /* never break the scan loop */ }
        return null;
    }

    /** Fold one decoded ASTM message into the detection (location/ID/operator). */
    private void applyRemoteIdMessage(Detection d, RemoteIdParser.Message m) {
        switch (m.type) {
            case LOCATION:
                if (m.positionKnown)
                    d.droneLocation(m.latDeg, m.lonDeg, m.geoAltKnown ? m.geoAltM : 0.0);
                if (m.speedKnown && m.trackKnown)
                    d.droneVelocity((float) m.speedMs, (float) m.trackDeg);
                break;
            case BASIC_ID:
                if (m.uasId != null && !m.uasId.isEmpty()) d.applyRemoteId(m.uasId, m.idType);
                break;
            case SYSTEM:
                if (m.operatorPositionKnown) d.operatorLocation(m.operatorLatDeg, m.operatorLonDeg);
                break;
            case OPERATOR_ID:
                if (m.text != null && !m.text.isEmpty()) d.operatorId(m.text);
                break;
            case SELF_ID:
                if (m.text != null && !m.text.isEmpty()) d.setNotes("Self-ID: " + m.text);
                break;
            default: break;
        }
    }

    private int frequencyToChannel(int freq) {
        // 2.4 GHz band (channels 1-14)
        if (freq >= 2412 && freq <= 2484) {
            // 2484 MHz is off the 5 MHz grid; the formula would give 15.
            if (freq == 2484) return 14;
            // For example, 2412 gives 1 and 2437 gives 6.
            return (freq - 2412) / 5 + 1;
        }
        // 5 GHz band (U-NII-1, U-NII-2A, U-NII-2C, U-NII-3)
        if (freq >= 5170 && freq <= 5825) {
            // 5180 gives 36 and 5825 gives 165.
            return (freq - 5170) / 5 + 34;
        }
        // 6 GHz band (WiFi 6E/7 - UNII-5 through UNII-8)
        // Freq = 5955 + 5*(channel-1), so channel = (freq-5955)/5 + 1
        if (freq >= 5955 && freq <= 7115) {
            // 5955 gives 1 and 7115 gives 233. No overlap with the 5 GHz range, which is checked
            // first.
            return (freq - 5955) / 5 + 1;
        }
        // Frequencies outside these ranges give -1.
        return -1;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public int getTotalScans() {
        return totalScans;
    }

    public int getTotalDetections() {
        return totalDroneDetections;
    }

    public int getUniqueDevices() {
        return seenMacs.size();
    }

    public void clearHistory() {
        seenMacs.clear();
        // The evil-twin throttle and clearedAtUs are not reset here.
        capabilityThrottle.clear();
        totalDroneDetections = 0;
        totalScans = 0;
    }

    private void notifyError(String error) {
        Log.e(TAG, error);
        if (callback != null) {
            callback.onError(error);
        }
    }
}
