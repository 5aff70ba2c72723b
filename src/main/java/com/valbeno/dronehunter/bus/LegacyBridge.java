/*
 * Converts a legacy Detection into a BusDetection so older detections can share the bus. busType
 * picks the bus category. toBus then fills one builder: it chooses an identifier, a label, a
 * source tag and a severity, and copies each optional field only when it holds a non-null or
 * non-zero value.
 */
package com.valbeno.dronehunter.bus;

import com.valbeno.dronehunter.model.Detection;

import java.util.Locale;

/**
 * Maps the app's existing {@link Detection} → the new {@link BusDetection},
 * so the legacy {@code Detection} stream can be tee'd onto the bus.
 */
public final class LegacyBridge {
    private LegacyBridge() { }

    /**
     * Several legacy types fold into one bus type: both drone types become BLE_VENDOR,
     * SDR_REMOTE_ID becomes WIFI_REMOTE_ID, and SDR_SIGNAL or any other constant becomes
     * SDR_SIGNAL_GENERIC. A null t throws from the switch.
     */
    static BusDetection.Type busType(Detection.Type t) {
        switch (t) {
            case WIFI_DRONE:
            case BLE_DRONE:  return BusDetection.Type.BLE_VENDOR;
            case WIFI_REMOTE_ID: return BusDetection.Type.WIFI_REMOTE_ID;
            case BLE_REMOTE_ID:  return BusDetection.Type.BLE_REMOTE_ID;
            case SDR_REMOTE_ID:  return BusDetection.Type.WIFI_REMOTE_ID;
            case ADS_B:         return BusDetection.Type.ADSB_POSITION;
            case SDR_SIGNAL:
            default:            return BusDetection.Type.SDR_SIGNAL_GENERIC;
        }
    }

    public static BusDetection toBus(Detection d) {
        BusDetection b = new BusDetection(busType(d.getType()));
        String id = null;
        // The identifier is taken in order of preference: serial number, then MAC address, then
        // the detection's own id.
        if      (d.getSerialNumber() != null) id = d.getSerialNumber();
        else if (d.getMacAddress()   != null) id = d.getMacAddress();
        else                                  id = d.getId();
        // An empty device name falls through to the manufacturer, but an empty manufacturer string
        // is still used as the label.
        String label = (d.getDeviceName() != null && !d.getDeviceName().isEmpty())
                ? d.getDeviceName()
                : (d.getManufacturer() != null ? d.getManufacturer() : d.getTypeLabel());
        // Locale.US keeps the tag stable under any default locale, e.g. "legacy:ads_b". A null
        // threat gives severity index 1. Other values are clamped to 0..4 (7 becomes 4, -2 becomes
        // 0), so Severity needs at least five constants.
        b.from("legacy:" + d.getType().name().toLowerCase(java.util.Locale.US))
         .identifier(id).label(label)
         .summary(d.getSummary())
         .severity(BusDetection.Severity.values()[
             d.getThreatLevel() == null ? 1 : Math.max(0, Math.min(4, d.getThreatLevel().value))]);
        if (d.getManufacturer() != null) b.manufacturer(d.getManufacturer());
        if (d.getOperatorId()  != null) b.operator(d.getOperatorId());
        // RSSI values of 0 or at or below -990 are treated as unset.
        if (d.getRssi() > -990 && d.getRssi() != 0) b.rssi(d.getRssi());
        if (d.getFrequencyHz() > 0) b.freq(d.getFrequencyHz());
        if (d.getModulationType() != null) b.modulation(d.getModulationType());
        // A latitude and longitude that are both zero count as no fix. The drone location wins
        // over the plain position, and only one of the two is set.
        if (d.getDroneLat() != 0 || d.getDroneLon() != 0) {
            b.droneLocation(d.getDroneLat(), d.getDroneLon(), d.getDroneAlt());
        } else if (d.getLatitude() != 0 || d.getLongitude() != 0) {
            b.position(d.getLatitude(), d.getLongitude());
        }
        if (d.getOperatorLat() != 0 || d.getOperatorLon() != 0)
            b.operatorLocation(d.getOperatorLat(), d.getOperatorLon());
        if (d.getDetectorLat() != 0 || d.getDetectorLon() != 0)
            b.observer(d.getDetectorLat(), d.getDetectorLon());
        // A velocity is sent if either speed or heading is non-zero.
        if (d.getDroneSpeed() != 0 || d.getDroneHeading() != 0)
            b.velocity(d.getDroneSpeed(), d.getDroneHeading());
        if (d.getBearing() != 0) b.bearing(d.getBearing());
        if (d.getNotes() != null) b.notes(d.getNotes());
        return b;
    }
}
