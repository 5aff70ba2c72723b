/*
 * Pools drone evidence from local detections and fleet peer frames into one shared
 * CorroborationEngine and reads back how many independent sensing classes currently agree. observe
 * maps each detection type to a modality and adds its confidence, or a per-modality default, as
 * evidence. Low ADS-B aircraft near the observer add fixed negative evidence instead. annotate
 * turns an assessment into detection notes and may raise severity. One process-wide instance owns
 * the engine, the counters and the last class count, and reset clears them together.
 */
package com.valbeno.dronehunter.fusion;

import com.valbeno.dronehunter.bus.BusDetection;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class TargetCorroborator {
    /**
     * Fallback confidences, used only when a detection reports none: Remote-ID gets the most, a
     * BLE vendor match the least, and everything else 0.65.
     */
    private static final double REMOTE_ID_CONFIDENCE = 0.92;
    private static final double DEFAULT_CONFIDENCE = 0.65;
    private static final double VENDOR_MATCH_CONFIDENCE = 0.55;
    /**
     * Fixed log-likelihood weight added for a nearby low cooperative aircraft; being negative, it
     * counts against the contact rather than for it.
     */
    private static final double ADSB_CONTRADICTION_LLR = -1.2;
    private static final double ADSB_NEAR_METRES = 5_000.0;
    private static final double ADSB_LOW_METRES = 1_500.0;

    private static final TargetCorroborator INSTANCE = new TargetCorroborator();
    public static TargetCorroborator get() { return INSTANCE; }

    /**
     * Every observe and observeFleet call feeds this one engine, so local and fleet evidence meet
     * in the same assessment.
     */
    private final CorroborationEngine engine = new CorroborationEngine(-1.5);
    private final AtomicInteger corroboratedCount = new AtomicInteger();
    private final AtomicInteger contradictedCount = new AtomicInteger();
    /**
     * Last class count seen by observe, read by summary; volatile so other threads see the latest
     * write.
     */
    private volatile int lastClasses = 0;

    private TargetCorroborator() {}

    /**
     * A null result makes observe drop the detection. The three engine-type acoustic types share
     * one modality, as do the two Remote-ID types and the two control-link types.
     */
    public static CorroborationEngine.Modality modalityFor(BusDetection.Type type) {
        if (type == null) return null;
        switch (type) {
            case ACOUSTIC_DRONE:           return CorroborationEngine.Modality.ACOUSTIC_ROTOR;
            case ACOUSTIC_ENGINE_AIRCRAFT:
            case ACOUSTIC_PISTON_UAV:
            case ACOUSTIC_TURBINE_UAV:     return CorroborationEngine.Modality.ACOUSTIC_ENGINE;
            case BLE_REMOTE_ID:
            case WIFI_REMOTE_ID:           return CorroborationEngine.Modality.RF_REMOTE_ID;
            case MAVLINK_FRAME:
            case CROSSFIRE_FHSS:           return CorroborationEngine.Modality.RF_CONTROL_LINK;
            case BLE_VENDOR:               return CorroborationEngine.Modality.RF_ENERGY;
            case ADSB_POSITION:            return CorroborationEngine.Modality.ADSB_AIRCRAFT;
            default:                       return null;
        }
    }

    public CorroborationEngine.Assessment observe(BusDetection det, long nowMs) {
        if (det == null) return null;
        CorroborationEngine.Modality m = modalityFor(det.getType());
        if (m == null) return null;

        // ADS-B only adds evidence when it could be the acoustic emitter, and always returns null,
        // so callers get nothing to annotate for it; only the contradicted counter and lastClasses
        // can change.
        if (m == CorroborationEngine.Modality.ADSB_AIRCRAFT) {
            if (!explainsAnAcousticContact(det)) return null;
            engine.add(m, ADSB_CONTRADICTION_LLR, nowMs, "cooperative aircraft " + safeId(det));
            CorroborationEngine.Assessment a = engine.assess(nowMs);
            lastClasses = a.corroboratingClasses;
            if (a.contradicted) contradictedCount.incrementAndGet();
            return null;
        }

        // Zero or negative confidence means unreported; for example a WIFI_REMOTE_ID detection
        // with 0 is added at 0.92.
        double conf = det.getConfidence() > 0.0f ? det.getConfidence() : defaultFor(m);
        String label = det.getLabel();
        engine.addConfidence(m, conf, nowMs, label == null || label.isEmpty() ? m.name() : label);
        CorroborationEngine.Assessment a = engine.assess(nowMs);
        lastClasses = a.corroboratingClasses;
        // Counters rise once per observation, not per target, so each further detection while two
        // classes still agree adds one more.
        if (a.corroboratingClasses >= 2) corroboratedCount.incrementAndGet();
        if (a.contradicted) contradictedCount.incrementAndGet();
        return a;
    }

    public void observeFleet(double confidence, long nowMs, String label) {
        engine.addConfidence(CorroborationEngine.Modality.FLEET_SENSOR,
                confidence > 0.0 ? confidence : DEFAULT_CONFIDENCE, nowMs, label);
    }

    /**
     * Any parse failure, a non-object root or a field of the wrong JSON type, ends in the catch
     * below and adds nothing.
     */
    public void observeFleetFrame(String frameJson, long nowMs) {
        if (frameJson == null || frameJson.isEmpty()) return;
        try {
            JsonObject f = JsonParser.parseString(frameJson).getAsJsonObject();
            String kind = f.has("kind") ? f.get("kind").getAsString() : null;
            // Only the four drone kinds listed in isDroneKind pass; without sensor_id the label
            // becomes, for example, "peer:acoustic".
            if (!isDroneKind(kind)) return;
            double conf = f.has("confidence") ? f.get("confidence").getAsDouble() : DEFAULT_CONFIDENCE;
            String sensor = f.has("sensor_id") ? f.get("sensor_id").getAsString() : "peer";
            observeFleet(conf, nowMs, sensor + ":" + kind);
        } catch (Throwable ignored) { /* malformed/foreign frame — not corroboration input */ }
    }

    private static boolean isDroneKind(String kind) {
        if (kind == null) return false;
        switch (kind) {
            case "remote_id": case "mavlink": case "fpv_link": case "acoustic":
                return true;
            default:
                return false;
        }
    }

    public CorroborationEngine.Assessment assess(long nowMs) { return engine.assess(nowMs); }

    public void annotate(BusDetection det, CorroborationEngine.Assessment a) {
        if (det == null || a == null) return;
        BusDetection.Type t = det.getType();
        boolean engineAircraft = t == BusDetection.Type.ACOUSTIC_ENGINE_AIRCRAFT
                || t == BusDetection.Type.ACOUSTIC_PISTON_UAV
                || t == BusDetection.Type.ACOUSTIC_TURBINE_UAV;

        // Two agreeing classes give HIGH and three or more CRITICAL; the 30-second figure in the
        // notes is a fixed literal, not read from the engine.
        if (a.corroboratingClasses >= 2) {
            if (engineAircraft) {
                det.notes(append(det.getNotes(), String.format(Locale.US,
                        "AIRBORNE ENGINE-AIRCRAFT CONFIRMED (Shahed/jet-type): acoustic engine + %d independent airborne source(s) within %ds — %s",
                        a.corroboratingClasses, 30L, a.explain())));
            } else {
                det.notes(append(det.getNotes(), String.format(Locale.US,
                        "CORROBORATED: %d independent sensing channels within %ds — %s",
                        a.corroboratingClasses, 30L, a.explain())));
            }
            BusDetection.Severity target = a.corroboratingClasses >= 3
                    ? BusDetection.Severity.CRITICAL : BusDetection.Severity.HIGH;
            // Severity is only raised, never lowered, and a missing severity is always replaced;
            // this relies on value growing with severity.
            if (det.getSeverity() == null || det.getSeverity().value < target.value) {
                det.severity(target);
            }
        } else if (a.contradicted) {
            det.notes(append(det.getNotes(),
                    (engineAircraft ? "Engine-aircraft acoustic likely a MANNED aircraft — cooperative track nearby: "
                                    : "A cooperative aircraft nearby may explain this contact — ") + a.explain()));
        } else if (engineAircraft) {
            det.notes(append(det.getNotes(),
                    "Engine-aircraft acoustic (single source) — air-vs-ground UNRESOLVED; advisory only. "
                            + "Corroborate with RF / Remote-ID / track before treating as an airborne threat."));
        }
    }

    public String summary() {
        return String.format(Locale.US, "corroboration: %d channels now · %d corroborated · %d contradicted",
                lastClasses, corroboratedCount.get(), contradictedCount.get());
    }

    public int corroboratedCount() { return corroboratedCount.get(); }
    public int contradictedCount() { return contradictedCount.get(); }
    public void reset() { engine.clear(); corroboratedCount.set(0); contradictedCount.set(0); lastClasses = 0; }

    static boolean isNearAndLow(double aircraftLat, double aircraftLon, double altMeters,
                                double observerLat, double observerLon) {
        // Exact 0,0 coordinates are read as no fix.
        if (aircraftLat == 0.0 && aircraftLon == 0.0) return false;   // no aircraft fix
        if (observerLat == 0.0 && observerLon == 0.0) return false;   // no observer fix
        if (altMeters <= 0.0) return false;                           // no altitude field
        // Distance is measured along the ground and ignores altitude: an aircraft at 1,200 m
        // altitude and 3 km away returns true, while one at 2,000 m returns false at any distance.
        if (altMeters > ADSB_LOW_METRES) return false;                // too high to be the acoustic emitter
        return haversineMetres(aircraftLat, aircraftLon, observerLat, observerLon) <= ADSB_NEAR_METRES;
    }

    private boolean explainsAnAcousticContact(BusDetection det) {
        return isNearAndLow(det.getLat(), det.getLon(), det.getAltMeters(),
                det.getObserverLat(), det.getObserverLon());
    }

    /**
     * Great-circle distance on a sphere of mean Earth radius; a 0.01° latitude step gives
     * 6,371,000 × 0.0001745 ≈ 1,112 m.
     */
    static double haversineMetres(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6_371_000.0;
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1), dLam = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLam / 2) * Math.sin(dLam / 2);
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double defaultFor(CorroborationEngine.Modality m) {
        if (m == CorroborationEngine.Modality.RF_REMOTE_ID)    return REMOTE_ID_CONFIDENCE;
        if (m == CorroborationEngine.Modality.RF_ENERGY)       return VENDOR_MATCH_CONFIDENCE;
        return DEFAULT_CONFIDENCE;
    }

    /**
     * Supplies the text for the ADS-B evidence label, so a blank identifier still yields
     * "cooperative aircraft unknown".
     */
    private static String safeId(BusDetection det) {
        String s = det.getIdentifier();
        return s == null || s.isEmpty() ? "unknown" : s;
    }

    /**
     * Notes accumulate joined by " · ", so annotating the same detection twice adds the text
     * twice.
     */
    private static String append(String existing, String more) {
        if (existing == null || existing.isEmpty()) return more;
        return existing + " · " + more;
    }
}
