/*
 * Holds one detected emitter, whether a WiFi or BLE device, an SDR capture, a GPS tracker, an
 * ADS-B aircraft or a DJI DroneID, as a mutable record that callers fill by chaining the fluent
 * setters after the constructor. Decoded Remote ID serials are passed to RidSerial, which parses
 * the serial, learns and looks up maker codes, and describes it. The results feed manufacturer,
 * threat level and notes. The notes field is written by setNotes, flagIntegrity and applyRemoteId,
 * so the order of those calls decides how the text ends up. The display helpers build alert and
 * summary strings from whatever fields are set.
 */
package com.valbeno.dronehunter.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Unified detection model for all scan modes.
 * Represents any detected signal - WiFi beacon, Bluetooth advertisement,
 * SDR capture, or GPS tracker signal.
 */
public class Detection {

    /**
     * getAlertText and getSummary treat only BLE_REMOTE_ID and WIFI_REMOTE_ID as Remote ID when
     * deciding whether to show serials; SDR_REMOTE_ID goes down the ordinary path.
     */
    public enum Type {
        WIFI_DRONE,
        WIFI_REMOTE_ID,
        BLE_DRONE,
        BLE_REMOTE_ID,
        SDR_SIGNAL,
        SDR_GPS_TRACKER,
        SDR_REMOTE_ID,
        ADS_B,
        DJI_DRONEID
    }

    /**
     * Each value field equals its declaration index, so ordinal comparisons, as in applyRemoteId,
     * give the same order as comparing value.
     */
    public enum ThreatLevel {
        INFO(0),
        LOW(1),
        MEDIUM(2),
        HIGH(3),
        CRITICAL(4);

        public final int value;

        ThreatLevel(int value) {
            this.value = value;
        }
    }

    private final String id;
    private final Type type;
    private final long timestamp;
    /**
     * Starts at LOW and can later be changed by threat(), flagIntegrity or applyRemoteId.
     */
    private ThreatLevel threatLevel;
    private boolean confirmed;

    // WiFi / BLE fields
    private String macAddress;
    private String deviceName;
    private String manufacturer;
    private int rssi;
    private int detectionCount;

    // SDR fields
    private long frequencyHz;
    private int channel;
    private float signalPowerDbm;
    private String modulationType;
    private float signalBandwidthHz;

    // Location fields
    private double latitude;
    private double longitude;
    private double detectorLat;
    private double detectorLon;
    private float bearing;

    // Remote ID / operator info
    private String operatorId;
    private double operatorLat;
    private double operatorLon;

    // Drone self-reported info
    private double droneLat;
    private double droneLon;
    private double droneAlt;
    private float droneSpeed;
    private float droneHeading;

    // Serial number from Remote ID
    private String serialNumber;

    // Distance estimate
    private float distance;

    // Notes / description
    private String notes;

    // Decoded Remote ID data
    private int ridIdType = -1;          // -1 when no Remote ID has been applied
    private String ridInfo;              // human summary appended to notes
    private String integrity;            // reason a spoof is suspected

    // Demodulated data
    private String demodulatedData;

    /**
     * Shared by all instances and never reset. It keeps ids distinct when two detections are
     * created in the same millisecond.
     */
    private static int nextId = 0;

    public Detection(Type type) {
        // Gives ids of the form "DET-<epoch millis>-<counter>", for example DET-1700000000000-0
        // for the first detection.
        this.id = "DET-" + System.currentTimeMillis() + "-" + (nextId++);
        this.type = type;
        this.timestamp = System.currentTimeMillis();
        this.threatLevel = ThreatLevel.LOW;
        this.confirmed = false;
        // A new detection counts as one sighting; incrementCount adds repeats.
        this.detectionCount = 1;
        // -999 marks an unknown reading, and getSummary leaves out the dBm part unless rssi is
        // above it.
        this.rssi = -999;
    }

    // Fluent builder methods
    public Detection mac(String mac) { this.macAddress = mac; return this; }
    public Detection name(String name) { this.deviceName = name; return this; }
    public Detection manufacturer(String mfr) { this.manufacturer = mfr; return this; }
    public Detection rssi(int rssi) { this.rssi = rssi; return this; }
    public Detection frequency(long freqHz) { this.frequencyHz = freqHz; return this; }
    public Detection channel(int ch) { this.channel = ch; return this; }
    public Detection location(double lat, double lon) { this.latitude = lat; this.longitude = lon; return this; }
    public Detection detectorLocation(double lat, double lon) { this.detectorLat = lat; this.detectorLon = lon; return this; }
    public Detection threat(ThreatLevel level) { this.threatLevel = level; return this; }
    public Detection confirm() { this.confirmed = true; return this; }
    public Detection operatorId(String opId) { this.operatorId = opId; return this; }
    public Detection operatorLocation(double lat, double lon) { this.operatorLat = lat; this.operatorLon = lon; return this; }
    public Detection droneLocation(double lat, double lon, double alt) { this.droneLat = lat; this.droneLon = lon; this.droneAlt = alt; return this; }
    public Detection droneVelocity(float speed, float heading) { this.droneSpeed = speed; this.droneHeading = heading; return this; }
    public Detection signalPower(float dbm) { this.signalPowerDbm = dbm; return this; }
    public Detection bandwidth(float hz) { this.signalBandwidthHz = hz; return this; }
    public Detection modulation(String mod) { this.modulationType = mod; return this; }
    public Detection demodData(String data) { this.demodulatedData = data; return this; }

    public void incrementCount() { this.detectionCount++; }

    // Getters
    public String getId() { return id; }
    public Type getType() { return type; }
    public long getTimestamp() { return timestamp; }
    public ThreatLevel getThreatLevel() { return threatLevel; }
    public boolean isConfirmed() { return confirmed; }
    public String getMacAddress() { return macAddress; }
    public String getDeviceName() { return deviceName; }
    public String getManufacturer() { return manufacturer; }
    public int getRssi() { return rssi; }
    public long getFrequencyHz() { return frequencyHz; }
    public float getBandwidthHz() { return signalBandwidthHz; }
    public int getChannel() { return channel; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getDetectorLat() { return detectorLat; }
    public double getDetectorLon() { return detectorLon; }
    public String getOperatorId() { return operatorId; }
    public double getOperatorLat() { return operatorLat; }
    public double getOperatorLon() { return operatorLon; }
    public double getDroneLat() { return droneLat; }
    public double getDroneLon() { return droneLon; }
    public double getDroneAlt() { return droneAlt; }
    public float getDroneSpeed() { return droneSpeed; }
    public float getDroneHeading() { return droneHeading; }
    public float getSignalPowerDbm() { return signalPowerDbm; }
    public String getModulationType() { return modulationType; }
    public String getDemodulatedData() { return demodulatedData; }
    public int getDetectionCount() { return detectionCount; }
    public float getBearing() { return bearing; }
    /**
     * Bearing and distance use plain setters rather than builders.
     */
    public void setBearing(float b) { this.bearing = b; }
    public float getDistance() { return distance; }
    public void setDistance(float d) { this.distance = d; }
    /**
     * Setting notes after applyRemoteId re-appends the decoded Remote ID text. With ridInfo "X",
     * setNotes("Seen twice") stores "Seen twice · X". Passing null stores null.
     */
    public void setNotes(String n) {
        // Keep decoded RID info when notes are rewritten later
        if (ridInfo != null && n != null && !n.contains(ridInfo)) {
            n = n + " \u00B7 " + ridInfo;
        }
        this.notes = n;
    }
    public String getRidInfo() { return ridInfo; }
    public int getRidIdType() { return ridIdType; }
    public String getIntegrity() { return integrity; }

    /** Flags a suspected spoof and raises severity to critical. */
    public void flagIntegrity(String reason) {
        this.integrity = reason;
        this.threatLevel = ThreatLevel.CRITICAL;
        String warn = "SPOOF SUSPECTED: " + reason;
        // The warning is put in front of any existing notes so it reads first; flagging twice puts
        // two warnings in front.
        this.notes = (this.notes == null) ? warn : warn + " \u00B7 " + notes;
    }

    /** Attach decoded Remote ID data (serial/CAA instance) and update severity. */
    public void applyRemoteId(String idStr, int idType) {
        // The id type and serial are always stored, but only type 1 goes on to be decoded below.
        this.ridIdType = idType;
        setSerialNumber(idStr);
        // Other id types leave manufacturer, ridInfo, threat level and notes unchanged.
        if (idType == 1 && idStr != null) {
            com.valbeno.dronehunter.dsp.RidSerial.Parsed p = com.valbeno.dronehunter.dsp.RidSerial.parse(idStr);
            // Pair the serial's maker code with this transmitter's own
            // manufacturer string so later detections can reuse it.
            if (p.valid && manufacturer != null && !manufacturer.isEmpty()
                    && !manufacturer.contains("SSID")) {
                com.valbeno.dronehunter.dsp.RidSerial.learn(p.mfrCode, manufacturer);
            }
            // A maker name is looked up only for a valid serial and fills manufacturer only when
            // it is empty, so a value already set is never overwritten.
            String mfr = p.valid ? com.valbeno.dronehunter.dsp.RidSerial.maker(p.mfrCode) : null;
            if (mfr != null && (manufacturer == null || manufacturer.isEmpty())) {
                manufacturer = mfr; // fill maker from the transmitter's own serial code
            }
            this.ridInfo = com.valbeno.dronehunter.dsp.RidSerial.describe(idStr);
            // This only raises the level. A CRITICAL level already set by flagIntegrity stays, and
            // an invalid serial on a LOW detection becomes HIGH.
            if (!p.valid && threatLevel != null && threatLevel.ordinal() < ThreatLevel.HIGH.ordinal()) {
                threatLevel = ThreatLevel.HIGH; // invalid serial -> suspicious
            }
            // The description is appended only if the notes don't already contain it, so applying
            // the same serial twice doesn't duplicate it.
            this.notes = (notes == null) ? ridInfo : (notes.contains(ridInfo) ? notes : notes + " \u00B7 " + ridInfo);
        }
    }
    public String getNotes() { return notes; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String s) { this.serialNumber = s; }

    // ── Display helpers ──

    public String getTimestampFormatted() {
        // A new formatter is built on each call. It uses a 24-hour clock in the default time zone
        // because none is set.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return sdf.format(new Date(timestamp));
    }

    public String getTypeLabel() {
        switch (type) {
            case WIFI_DRONE: return "WiFi Drone";
            case WIFI_REMOTE_ID: return "WiFi Remote ID";
            case BLE_DRONE: return "BLE Drone";
            case BLE_REMOTE_ID: return "BLE Remote ID";
            case SDR_SIGNAL: return "SDR Signal";
            case SDR_GPS_TRACKER: return "GPS Tracker";
            case SDR_REMOTE_ID: return "SDR Remote ID";
            case ADS_B: return "ADS-B Aircraft";
            case DJI_DRONEID: return "DJI DroneID";
            // The default branch falls back to the constant's name for any Type without a case
            // here.
            default: return type.name();
        }
    }

    /** Short label for fast glance alerts */
    public String getAlertText() {
        StringBuilder sb = new StringBuilder();
        if (integrity != null) sb.append("SPOOF SUSPECTED \u00B7 ");

        // Remote ID detections always start with the type label so the serial shows. Other devices
        // with a name show only the name.
        boolean isRemoteId = (type == Type.BLE_REMOTE_ID || type == Type.WIFI_REMOTE_ID);
        boolean hasName = deviceName != null && !deviceName.isEmpty();

        if (hasName && !isRemoteId) {
            // Named non-RID device - log by name only
            sb.append(deviceName);
        } else {
            // Log as type label, enriched with serial number and manufacturer
            sb.append(getTypeLabel());
            // For example, BLE_REMOTE_ID with serial "ABC", no name and manufacturer "M" gives
            // "BLE Remote ID ABC · M".
            if (isRemoteId && serialNumber != null && !serialNumber.isEmpty()) {
                sb.append(" ").append(serialNumber);
            }
            if (hasName) {
                sb.append(" \u00B7 ").append(deviceName);
            } else if (manufacturer != null && !manufacturer.isEmpty()) {
                sb.append(" \u00B7 ").append(manufacturer);
            }
        }

        // A zero frequency means none was set. Remote ID alerts never show frequency; 2437000000
        // Hz on a named device "Foo" gives "Foo on 2437.0 MHz".
        if (!isRemoteId && frequencyHz > 0) {
            sb.append(String.format(Locale.US, " on %.1f MHz", frequencyHz / 1e6));
        }

        return sb.toString();
    }

    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        if (integrity != null) sb.append("\u26A0 SPOOF SUSPECTED \u00B7 ");
        sb.append(getTypeLabel());

        // Show serial number for Remote ID devices
        if (type == Type.BLE_REMOTE_ID || type == Type.WIFI_REMOTE_ID) {
            if (serialNumber != null && !serialNumber.isEmpty()) {
                sb.append(" ").append(serialNumber);
            }
        }

        if (deviceName != null && !deviceName.isEmpty()) {
            sb.append(" - ").append(deviceName);
        } else if (manufacturer != null) {
            sb.append(" - ").append(manufacturer);
        }
        // An rssi of -70 appends " (-70 dBm)".
        if (rssi > -999) sb.append(" (").append(rssi).append(" dBm)");
        return sb.toString();
    }

    /** Estimate distance from RSSI using log-distance path loss model */
    public static float estimateDistanceFromRssi(int rssi, int txPower, float pathLossExponent) {
        // Computes 10^((txPower − rssi)/(10·n)), in multiples of the distance at which txPower is
        // defined. For example, txPower −59, rssi −79 and n 2 give 10^(20/20) = 10, and rssi equal
        // to txPower gives 1. It doesn't set the distance field; callers store the result with
        // setDistance.
        return (float) Math.pow(10, (txPower - rssi) / (10.0 * pathLossExponent));
    }
}
