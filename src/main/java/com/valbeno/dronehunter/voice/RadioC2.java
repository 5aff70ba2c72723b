package com.valbeno.dronehunter.voice;

/**
 * The radio's command surface for voice. Most of these verbs take structured
 * args (a frequency, a gain, a radius, a kind) and return the text to speak.
 */
public interface RadioC2 {
    // ---- Tuning / demod ----
    /** Tune to {@code hz}. True if the retune took; false otherwise. */
    boolean tune(long hz);
    /** Why the last {@link #tune} was refused, spoken after the failure
     * message. Null when there is nothing to add. */
    default String tuneRefusal() { return null; }
    /** Start demodulating the named signal. Returns the reply to speak, or
     * null if the kind is unknown/unsupported. */
    String startDemod(String kind);
    /** Stop a named demod. Returns the reply to speak, or null if unknown. */
    String stopDemod(String kind);
    /** Set the tuner gain; true on success. */
    boolean setGain(int gain);

    // ---- Scan / analysis ----
    /** Run a scan; returns a spoken summary, null if it could not run.
     * {@code freqHz} is null when no frequency was given. */
    String scan(String mode, Long freqHz);
    /** List what is decoded now, limited to {@code max} items. A {@code kind}
     * of "any" means everything. */
    String listDetections(String kind, int max);

    // ---- Geofence ----
    /** Set the geofence radius around the operator; spoken confirmation, or
     * null if the operator's location is unavailable. */
    String setGeofence(double radiusMeters);
    /** Clear the geofence; spoken confirmation. */
    String clearGeofence();

    // ---- High-level / missions ----
    /** A short spoken summary of the system state. */
    String status();
    /** Run the self-test and return a spoken result. */
    String diagnostic();
    /** Stop everything now and return a spoken confirmation. */
    String stopAll();
    /** Launch a named mission; spoken confirmation or null. */
    String startMission(String mission);
}
