/*
 * Describes one detection event passed around the bus. The constructor fixes the id, type,
 * creation time and LOW severity, and every remaining field is set through chained setters that
 * return this. Getters read the fields back, and a few derive display values: the summary falls
 * back to the label, the bearing reads as NaN unless one was set, and display coordinates prefer
 * the drone position over the plain one. Unset numeric fields stay at zero, except rssi and
 * confidence, which start at sentinel values.
 */
package com.valbeno.dronehunter.bus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BusDetection {

    /**
     * The value field ranks each level from 0 for INFO to 4 for CRITICAL, which allows numeric
     * comparison.
     */
    public enum Severity { INFO(0), LOW(1), MEDIUM(2), HIGH(3), CRITICAL(4);
        public final int value; Severity(int v){value=v;}}

    public enum Type {
        // adsb
        ADSB_POSITION, ADSB_CALLSIGN, ADSB_VELOCITY, ADSB_SURVEILLANCE, ADSB_TCAS_RA,
        // air band voice / VDL2
        AIRBAND_VOICE, VDL2_FRAME, ACARS_MESSAGE, JAERO_BURST,
        // broadcast
        VOR_STATION, ELT_BURST, MODE_S_MIL, STDC_EGC, STDC_DISTRESS,
        // beacons
        AIS_POSITION, BLE_REMOTE_ID, WIFI_REMOTE_ID, BLE_VENDOR,
        // mavlink
        MAVLINK_FRAME,
        // crossfire
        CROSSFIRE_FHSS,
        // acoustic
        ACOUSTIC_DRONE, ACOUSTIC_ENGINE_AIRCRAFT, ACOUSTIC_PISTON_UAV, ACOUSTIC_TURBINE_UAV,
        // rtl_433
        RTL433_SIGNAL,
        // POCSAG paging
        POCSAG_PAGER,
        // fusion
        FUSION_UNKNOWN_EMITTER, NETWORK_THREAT,
        // aprs
        APRS_POSITION,
        // NFM voice activity
        NFM_VOICE,
        // RDS — имена станций FM-вещания
        RDS_STATION,
        // UAT ADS-B
        UAT_ADSB,
        // DSC
        DSC_CALL,
        // радиозонды
        RADIOSONDE,
        // FLEX paging
        FLEX_PAGE,
        // wM-Bus счётчики
        WMBUS_METER,
        // SAME / EAS тревоги
        SAME_ALERT,
        // цифровая голосовая связь
        DMR_VOICE,
        P25_VOICE,
        TETRA_BURST,
        // GNSS-аномалии
        GNSS_ANOMALY,
        // сотовые вышки
        CELL_TOWER_FIX,
        // барометрический тренд
        BARO_TREND,
        // Iridium
        IRIDIUM_RING_ALERT,
        IRIDIUM_BROADCAST,
        IRIDIUM_PAGE,
        IRIDIUM_SBD,
        IRIDIUM_VOICE_DATA,
        // прочие SDR-сигналы
        SDR_SIGNAL_GENERIC
    }

    private final String id;
    private final Type type;
    private final long timestampMs;
    private Severity severity;
    private String label;
    private String summary;
    private String sourceModule;

    private double lat, lon, altMeters;
    private double bearingDeg, distanceMeters;
    /**
     * Only bearing() sets this, to true for any non-NaN angle, so a bearing of 0 degrees can be
     * told apart from no bearing.
     */
    private boolean bearingKnown;

    private double observerLat, observerLon;
    private long frequencyHz;
    /**
     * -999 marks that no signal strength was supplied.
     */
    private float rssiDbm = -999f;
    private float bandwidthHz;
    private String modulation;
    /** Уверенность детектора 0..1; -1 — не задана. */
    private float confidence = -1f;

    private String identifier;
    private String operatorId;
    private String manufacturer;
    private String aircraftType;

    /**
     * Drone and operator positions are kept apart from the generic lat/lon pair, and the display
     * getters prefer the drone pair.
     */
    private double droneLat, droneLon, droneAlt;
    private double operatorLat, operatorLon;
    private float speed, heading;
    private String squawk;
    private String notes;

    private boolean selfTest;

    /**
     * Shared by all instances and incremented on every construction, it gives a suffix that keeps
     * apart ids created in the same millisecond.
     */
    private static int seq = 0;

    public BusDetection(Type type) {
        // Yields ids such as DET-<ms>-0 and DET-<ms>-1. The clock is read again for timestampMs on
        // the next line, so the two times may differ by a millisecond.
        this.id = "DET-" + System.currentTimeMillis() + "-" + (seq++);
        this.type = type;
        this.timestampMs = System.currentTimeMillis();
        this.severity = Severity.LOW;
    }

    public BusDetection label(String v) { this.label = v; return this; }
    public BusDetection summary(String v) { this.summary = v; return this; }
    public BusDetection from(String v) { this.sourceModule = v; return this; }
    public BusDetection severity(Severity v) { this.severity = v; return this; }

    public BusDetection position(double lat, double lon) { this.lat=lat; this.lon=lon; return this; }
    public BusDetection altitude(double m) { this.altMeters = m; return this; }
    public BusDetection observer(double lat, double lon) { this.observerLat=lat; this.observerLon=lon; return this; }
    /**
     * Passing NaN stores the angle but marks it unknown, so getBearingOrNaN returns NaN.
     */
    public BusDetection bearing(double deg) { this.bearingDeg=deg; this.bearingKnown=!Double.isNaN(deg); return this; }
    public BusDetection distance(double m) { this.distanceMeters=m; return this; }

    public BusDetection freq(long hz) { this.frequencyHz=hz; return this; }
    public BusDetection rssi(float dbm) { this.rssiDbm=dbm; return this; }
    public BusDetection bandwidth(float hz) { this.bandwidthHz=hz; return this; }
    /** Уверенность 0..1. */
    public BusDetection confidence(float c) { this.confidence=c; return this; }
    public float getConfidence() { return confidence; }
    public BusDetection modulation(String v) { this.modulation=v; return this; }

    public BusDetection identifier(String v) { this.identifier=v; return this; }
    public BusDetection operator(String v) { this.operatorId=v; return this; }
    public BusDetection manufacturer(String v) { this.manufacturer=v; return this; }
    public BusDetection aircraftType(String v) { this.aircraftType=v; return this; }

    public BusDetection droneLocation(double lat, double lon, double alt) { this.droneLat=lat; this.droneLon=lon; this.droneAlt=alt; return this; }
    public BusDetection operatorLocation(double lat, double lon) { this.operatorLat=lat; this.operatorLon=lon; return this; }
    public BusDetection velocity(float spd, float hdg) { this.speed=spd; this.heading=hdg; return this; }
    public BusDetection squawk(String v) { this.squawk=v; return this; }
    public BusDetection notes(String v) { this.notes=v; return this; }
    /**
     * Once set, this flag cannot be cleared.
     */
    public BusDetection selfTest() { this.selfTest=true; return this; }
    public boolean isSelfTest() { return selfTest; }

    public String getId(){return id;}
    public Type getType(){return type;}
    public long getTimestampMs(){return timestampMs;}
    public Severity getSeverity(){return severity;}
    public String getLabel(){return label;}
    /**
     * Falls back to the label when no summary was set, so the result is null only if neither was
     * given.
     */
    public String getSummary(){return summary!=null?summary:label;}
    public String getSourceModule(){return sourceModule;}
    public double getLat(){return lat;}
    public double getLon(){return lon;}
    public double getAltMeters(){return altMeters;}
    public double getBearingOrNaN(){return bearingKnown?bearingDeg:Double.NaN;}
    public double getDistanceMeters(){return distanceMeters;}
    public double getObserverLat(){return observerLat;}
    public double getObserverLon(){return observerLon;}
    public long getFrequencyHz(){return frequencyHz;}
    public float getRssiDbm(){return rssiDbm;}
    public float getBandwidthHz(){return bandwidthHz;}
    public String getModulation(){return modulation;}
    public String getIdentifier(){return identifier;}
    public String getOperatorId(){return operatorId;}
    public String getManufacturer(){return manufacturer;}
    public String getAircraftType(){return aircraftType;}
    public double getDroneLat(){return droneLat;}
    public double getDroneLon(){return droneLon;}
    public double getDroneAlt(){return droneAlt;}
    public double getOperatorLat(){return operatorLat;}
    public double getOperatorLon(){return operatorLon;}
    public float getSpeed(){return speed;}
    public float getHeading(){return heading;}
    public String getSquawk(){return squawk;}
    public String getNotes(){return notes;}

    public String getTimestampFormatted(){
        // Builds a new formatter on each call and renders the creation time as 24-hour clock time
        // in the default time zone.
        return new SimpleDateFormat("HH:mm:ss",Locale.US).format(new Date(timestampMs));
    }

    /**
     * Zero counts as unset, so a position of exactly 0,0 in both pairs reads as no geo, while one
     * nonzero coordinate in either pair is enough.
     */
    public boolean hasGeo(){return lat!=0||lon!=0||droneLat!=0||droneLon!=0;}
    /**
     * Drone coordinates win when nonzero: droneLat 0 with lat 51.5 gives 51.5. Latitude and
     * longitude are chosen separately, so a drone with only one nonzero coordinate mixes the two
     * sources.
     */
    public double getDisplayLat(){return droneLat!=0?droneLat:lat;}
    public double getDisplayLon(){return droneLon!=0?droneLon:lon;}
}
