/*
 * Turns voice-command intents into calls on a live HunterEngine and returns a short sentence to
 * speak back, or null when the request is not recognized or cannot be carried out. Most receiver
 * start and stop requests pass through a shared pair of helpers that check the engine's on-state
 * before running a toggle. Detection questions merge the engine's own list with a DetectionBus
 * snapshot and sort them by distance. The hardware diagnostic runs on its own thread; its result
 * reaches the user only through the consumer given to setLaterReply, so that consumer should be
 * set before diagnostic is called.
 */
package com.valbeno.dronehunter.voice;

import com.valbeno.dronehunter.HunterEngine;
import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.model.Detection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Concrete wiring of {@link RadioC2} onto the live {@link HunterEngine}.
 *
 * {@link VoiceIntent} never sees the engine; only this class does.
 */
public final class VoiceC2Adapter implements RadioC2 {

    /** Guards the long-running diagnostic so a re-asked "run diagnostic" can't pile up scans. */
    private final AtomicBoolean diagnosing = new AtomicBoolean();
    /** Speaks a follow-up reply later, set by the service; null-safe. */
    private volatile Consumer<String> laterReply;

    /**
     * Every command goes to this engine; it is set once in the constructor and never replaced.
     */
    private final HunterEngine e;

    public VoiceC2Adapter(HunterEngine engine) { this.e = engine; }

    @Override
    public boolean tune(long centerHz) { return e.voiceTune(centerHz); }

    /** Reads the engine's SDR gating state and words the refusal. Null = tuning allowed. */
    @Override
    public String tuneRefusal() {
        // The SDR mode is read before the connection check, but it is only used once the radio is
        // known to be connected.
        String mode = e.activeSdr();
        if (!e.sdrConnected()) return "The radio isn't connected.";
        // Only block when something is running. "idle" is the ready state, so tuning is allowed.
        if (!"idle".equals(mode)) {
            return "The radio is busy with " + mode + ". Stop it first to tune by hand.";
        }
        return null;
    }

    @Override
    public boolean setGain(int gain) { return e.voiceGain(gain); }

    @Override
    public String startDemod(String kind) {
        // A null kind returns null, just like an unrecognized kind in the default branch, so the
        // caller can tell "not understood" apart from a spoken refusal.
        if (kind == null) return null;
        // Checked here before the kind is looked up, so a disconnected radio gives this reply even
        // for a kind the switch does not know.
        if (!e.sdrConnected()) return "The radio isn't connected. Plug in the dongle first.";
        String name = Kinds.display(kind);
        switch (kind) {
            // Listen.
            case "voice_fm":
                // The two voice cases share one toggle method and differ only in the boolean they
                // pass. The FM check uses voiceVhfOn so that a running airband listen does not
                // count as FM already running.
                return start(name, this::voiceVhfOn, () -> e.toggleVoice(false));
            case "voice_airband":
                return start(name, e::voiceAirband, () -> e.toggleVoice(true));
            // Toggle scans.
            case "adsb":      return start(name, e::adsbOn,      e::toggleAdsb);
            case "pocsag":    return start(name, e::pocsagOn,    e::togglePocsag);
            case "rtl433":    return start(name, e::rtl433On,    e::toggleRtl433);
            case "acars":     return start(name, e::acarsOn,     e::toggleAcars);
            case "aprs":      return start(name, e::aprsOn,      e::toggleAprs);
            case "elt":       return start(name, e::eltOn,       e::toggleElt);
            case "cw":        return start(name, e::cwOn,        e::toggleCw);
            case "dsc":       return start(name, e::dscOn,       e::toggleDsc);
            case "ais":       return start(name, e::aisOn,       e::toggleAis);
            case "mavlink":   return start(name, e::mavlinkOn,   e::toggleMavlink);
            case "crossfire": return start(name, e::crossfireOn, e::toggleCrossfire);
            case "iridium":   return start(name, e::iridiumOn,   e::toggleIridium);
            case "flex":    return start(name, e::flexOn,    e::toggleFlex);
            case "rs41":    return start(name, e::rs41On,    e::toggleRs41);
            case "rtty":    return start(name, e::rttyOn,    e::toggleRtty);
            case "uat":     return start(name, e::uatOn,     e::toggleUat);
            case "lte":     return start(name, e::lteOn,     e::toggleLte);
            case "rds":     return start(name, e::rdsOn,     e::toggleRds);
            case "aero":    return start(name, e::aeroOn,    e::toggleAero);
            case "wmbus":   return start(name, e::wmbusOn,   e::toggleWmbus);
            // Inmarsat does not go through start(). It calls startInmarsat with a fixed frequency
            // instead of a toggle, and because there is no try/catch here, an exception from the
            // engine propagates to the caller.
            case "inmarsat": {
                // Starts on a fixed default frequency.
                if (!e.sdrConnected()) return "The radio isn't connected.";
                if (e.inmarsatOn()) return name + " is already running.";
                // Captured before starting so stoppedNote can name the receiver that was active
                // beforehand.
                String prev = e.activeSdr();
                e.startInmarsat(1541450000L);
                return "Starting " + name + "." + stoppedNote(prev);
            }
            default:
                return null; // unknown kind
        }
    }

    @Override
    public String stopDemod(String kind) {
        // Unlike startDemod, there is no connection check, so a stop request is answered from the
        // engine's on-state alone.
        if (kind == null) return null;
        String name = Kinds.display(kind);
        switch (kind) {
            case "voice_fm":  return stop(name, this::voiceVhfOn,  () -> e.toggleVoice(false));
            case "voice_airband": return stop(name, e::voiceAirband,  () -> e.toggleVoice(true));
            case "adsb":      return stop(name, e::adsbOn,      e::toggleAdsb);
            case "pocsag":    return stop(name, e::pocsagOn,    e::togglePocsag);
            case "rtl433":    return stop(name, e::rtl433On,    e::toggleRtl433);
            case "acars":     return stop(name, e::acarsOn,     e::toggleAcars);
            case "aprs":      return stop(name, e::aprsOn,      e::toggleAprs);
            case "elt":       return stop(name, e::eltOn,       e::toggleElt);
            case "cw":        return stop(name, e::cwOn,        e::toggleCw);
            case "dsc":       return stop(name, e::dscOn,       e::toggleDsc);
            case "ais":       return stop(name, e::aisOn,       e::toggleAis);
            case "mavlink":   return stop(name, e::mavlinkOn,   e::toggleMavlink);
            case "crossfire": return stop(name, e::crossfireOn, e::toggleCrossfire);
            case "iridium":   return stop(name, e::iridiumOn,   e::toggleIridium);
            case "flex":    return stop(name, e::flexOn,    e::toggleFlex);
            case "rs41":    return stop(name, e::rs41On,    e::toggleRs41);
            case "rtty":    return stop(name, e::rttyOn,    e::toggleRtty);
            case "uat":     return stop(name, e::uatOn,     e::toggleUat);
            case "lte":     return stop(name, e::lteOn,     e::toggleLte);
            case "rds":     return stop(name, e::rdsOn,     e::toggleRds);
            case "aero":    return stop(name, e::aeroOn,    e::toggleAero);
            case "wmbus":   return stop(name, e::wmbusOn,   e::toggleWmbus);
            case "inmarsat":
                if (!e.inmarsatOn()) return name + " isn't running.";
                e.stopInmarsat();
                return "Stopped " + name + ".";
            default:              return null;
        }
    }

    /** True only for a plain FM VOICE listen (not the airband toggle). */
    private boolean voiceVhfOn() { return e.voiceOn() && !e.voiceAirband(); }

    /** Start a demod via {@code toggle}, with honest feedback. No-op + message if already on. */
    private String start(String name, BooleanSupplier isOn, Runnable toggle) {
        // The steps run in order: connected, not already on, record the previous mode, then
        // toggle. The toggle runs only when the receiver is off, which lets the same toggle method
        // serve both start and stop.
        if (!e.sdrConnected()) return "The radio isn't connected. Plug in the dongle first.";
        if (isOn.getAsBoolean()) return name + " is already running.";
        String prev = e.activeSdr();
        // Any Throwable from the toggle turns into a failure sentence, so "Starting" is spoken
        // only when the toggle returned normally.
        try { toggle.run(); } catch (Throwable t) {
            return "I couldn't start " + name + ".";
        }
        // Mention the receiver that was running before, if any.
        return "Starting " + name + "." + stoppedNote(prev);
    }

    /** Stop a demod. No-op + message if it wasn't running. */
    private String stop(String name, BooleanSupplier isOn, Runnable toggle) {
        // When the receiver is already off the toggle is skipped, so asking twice cannot switch it
        // back on.
        if (!isOn.getAsBoolean()) return name + " isn't running.";
        try { toggle.run(); } catch (Throwable t) {
            return "I couldn't stop " + name + ".";
        }
        return "Stopped " + name + ".";
    }

    private String stoppedNote(String prev) {
        // A null or "idle" previous mode adds nothing. For example, prev "pocsag" makes the reply
        // "Starting X. Stopped pocsag."
        return (prev != null && !prev.equals("idle")) ? " Stopped " + prev + "." : "";
    }

    @Override
    public String scan(String kind, Long centerHz) {
        if (kind == null) return null;
        String where = "";
        // The frequency is only mentioned in the reply if it is non-null, positive and voiceTune
        // accepted it; otherwise the scan still starts and the reply has no "at" phrase.
        if (centerHz != null && centerHz > 0 && e.voiceTune(centerHz)) {
            where = " at " + FrequencyParser.speak(centerHz);
        }
        switch (kind) {
            case "ism_sweep":
                e.startIsmSweep();
                return "Sweeping the I S M band" + where + ".";
            case "direction":
                e.startDirection();
                return "Starting direction finding" + where + ".";
            case "rf_survey":
                e.startRfSurvey();
                return "Running an R F survey" + where + ".";
            default:
                return null; // unknown kind
        }
    }

    @Override
    public String listDetections(String kind, int n) {
        // Answered from both the engine's detections and the central detection bus, matched on a
        // lowercased "type device" haystack. Counts are spoken as words.
        Map<String, Item> byContact = new LinkedHashMap<>();
        // Each source has its own try, so a failure in one still lets the other's items be
        // counted. Each contact counts once, keyed by its MAC or identifier (else its label), and
        // its latest report gives the label and distance.
        try { // engine-local detections
            for (Detection d : e.detections()) {
                String hay = (d.getTypeLabel() + " " + nz(d.getDeviceName())).toLowerCase();
                if (!matchKind(hay, kind)) continue;
                String lbl = !nz(d.getDeviceName()).isEmpty() ? d.getDeviceName() : d.getTypeLabel();
                // Putting into a LinkedHashMap means a later report with the same key replaces the
                // stored item but keeps its first position. A distance of zero or less is stored
                // as NaN, meaning unknown.
                byContact.put(d.getMacAddress() != null ? d.getMacAddress() : lbl,
                        new Item(lbl, d.getDistance() > 0f ? d.getDistance() : Double.NaN));
            }
        } catch (Throwable ignored) { }
        try { // central bus
            // Bus entries are keyed by identifier when it is non-empty, otherwise by label. A bus
            // entry whose key equals an engine entry's key therefore overwrites it.
            for (BusDetection d : DetectionBus.get().snapshot()) {
                String hay = (d.getType().name() + " " + nz(d.getLabel())).toLowerCase();
                if (!matchKind(hay, kind)) continue;
                String lbl = !nz(d.getLabel()).isEmpty() ? d.getLabel() : d.getType().name();
                byContact.put(!nz(d.getIdentifier()).isEmpty() ? d.getIdentifier() : lbl, new Item(lbl,
                        d.getDistanceMeters() > 0 ? d.getDistanceMeters() : Double.NaN));
            }
        } catch (Throwable ignored) { }
        List<Item> items = new ArrayList<>(byContact.values());

        // For example, kind "ship" gives "No ships right now." A kind outside the four known nouns
        // falls back to "No contacts right now."
        if (items.isEmpty()) {
            return (kind == null || kind.equals("any"))
                    ? "I don't see anything right now."
                    : "No " + plural(kind, 2) + " right now.";
        }
        // NaN distances are mapped to Double.MAX_VALUE so unknown distances sort last.
        // Collections.sort is stable, so items with equal distances keep their insertion order.
        Collections.sort(items, (a, b) -> Double.compare(
                Double.isNaN(a.dist) ? Double.MAX_VALUE : a.dist,
                Double.isNaN(b.dist) ? Double.MAX_VALUE : b.dist));
        int total = items.size();
        // For example, three drone matches start the reply with "three drones." and one aircraft
        // gives "one aircraft."
        StringBuilder sb = new StringBuilder()
                .append(spoken(total)).append(' ').append(plural(kind, total)).append('.');
        Item nearest = items.get(0);
        // Because unknown distances sort last, a NaN at index 0 means that no item has a distance.
        if (!Double.isNaN(nearest.dist)) {
            sb.append(" Nearest is ").append(nearest.label)
              .append(", about ").append(speakDistance(nearest.dist)).append(" out.");
        } else {
            // No positions yet; read a few labels, not every one.
            int k = Math.min(3, total);
            sb.append(' ');
            for (int i = 0; i < k; i++) {
                if (i > 0) sb.append(", ");
                sb.append(items.get(i).label);
            }
            sb.append('.');
        }
        return sb.toString();
    }

    @Override public String setGeofence(double m) {
        // A false result from voiceGeofence returns null and leaves the wording to the caller.
        // Otherwise, 1500 meters is spoken as "1.5 kilometers around you."
        return e.voiceGeofence(m)
                ? "Geofence set, " + speakDistance(m) + " around you."
                : null;
    }

    @Override public String clearGeofence() {
        // Cleared unconditionally, so the same confirmation is returned even when no geofence was
        // set.
        e.clearGeofence();
        return "Geofence cleared.";
    }

    @Override public String status() {
        if (!e.sdrConnected()) return "The radio isn't connected.";
        String active = e.activeSdr();
        StringBuilder sb = new StringBuilder("Radio connected. ");
        // The frequency and gain are added only when the reported center frequency is positive.
        // Any exception while reading them drops only that part of the reply.
        sb.append(active.equals("idle") ? "Idle." : "Running " + active + ".");
        try {
            long hz = e.sdr().getCenterFrequency();
            if (hz > 0) {
                sb.append(" Tuned to ").append(FrequencyParser.speak(hz))
                  .append(", gain ").append(e.sdr().getGain()).append('.');
            }
        } catch (Throwable ignored) { /* radio state unavailable; skip */ }
        return sb.toString();
    }

    /** Wired by the service so the deferred diagnostic result has somewhere to go. */
    public void setLaterReply(Consumer<String> sink) { this.laterReply = sink; }

    @Override public String diagnostic() {
        // There are four guards: a missing or disconnected radio, a busy receiver, and a
        // diagnostic that is already running. Only a request that passes all four starts a thread.
        if (e.sdr() == null || !e.sdrConnected()) return "No radio connected to test.";
        // The diagnostic retunes the radio; refuse if a receiver is using it.
        String mode = e.activeSdr();
        if (!"idle".equals(mode)) return "Stop " + mode + " first; the diagnostic retunes the radio.";
        // compareAndSet lets exactly one concurrent caller flip the flag from false to true. The
        // worker thread clears it in finally, before the result is delivered.
        if (!diagnosing.compareAndSet(false, true)) return "The diagnostic is already running.";
        // Run on a background thread and deliver the result later through laterReply.
        new Thread(() -> {
            String result;
            try {
                result = e.sdr().runHardwareDiagnostic();
                // An empty or null result is replaced with a generic sentence, so the consumer
                // always receives something speakable.
                if (result == null || result.isEmpty()) result = "Diagnostic complete.";
            } catch (Throwable t) { result = "The diagnostic couldn't run."; }
            finally { diagnosing.set(false); }
            // laterReply is read once into a local, so a concurrent setLaterReply cannot change it
            // between the null check and the call. If no sink is set, the result is dropped.
            Consumer<String> sink = laterReply;
            if (sink != null) { try { sink.accept(result); } catch (Throwable ignored) {} }
        }, "VoiceDiagnostic").start();
        // This reply is returned immediately, before the diagnostic finishes; the real result
        // arrives later through the sink.
        return "Running the radio diagnostic. This takes a few seconds.";
    }

    @Override public String stopAll() {
        // Stops every SDR receiver only. Wi-Fi/BLE/acoustic detection are not stopped.
        try { e.stopAllSdrConsumers(null); } catch (Throwable ignored) { }
        return "Stopped all radio receivers, including the radio drone-link scans. Wi-Fi, "
                + "Bluetooth and acoustic detection are still running.";
    }

    @Override public String startMission(String kind) {
        // The engine's own sentence is returned unchanged. Any Throwable becomes a generic failure
        // reply.
        try { return e.startMission(kind); }
        catch (Throwable t) { return "I couldn't launch that mission."; }
    }

    // ---- "how many …?" helpers ------------------------------------------------------------

    /** Does the drone/ship/aircraft/pager filter accept this "type device" haystack? */
    private static boolean matchKind(String hay, String kind) {
        // Null and "any" accept every detection. The default branch below also accepts every
        // detection for kinds outside these four.
        if (kind == null || kind.equals("any")) return true;
        switch (kind) {
            case "drone":
                // This is plain substring matching on the already lowercased haystack, so the
                // needles must stay lowercase. For example, a label containing "MAVLink" becomes
                // "mavlink" and counts as a drone.
                return hay.contains("drone") || hay.contains("remote id") || hay.contains("remote_id")
                        || hay.contains("mavlink") || hay.contains("crossfire") || hay.contains("fpv")
                        || hay.contains("uav");
            case "aircraft":
                return hay.contains("adsb") || hay.contains("ads-b") || hay.contains("ads_b")
                        || hay.contains("aircraft") || hay.contains("aero") || hay.contains("uat")
                        || hay.contains("plane") || hay.contains("flight");
            case "ship":
                return hay.contains("ais") || hay.contains("ship") || hay.contains("vessel")
                        || hay.contains("boat");
            case "pager":
                return hay.contains("pocsag") || hay.contains("pager") || hay.contains("flex");
            default: // any other kind accepts everything
                return true;
        }
    }

    private static String plural(String kind, int n) {
        String noun;
        // Null falls back to "any", which the switch maps to "contact".
        if (kind == null) kind = "any";
        switch (kind) {
            case "drone":    noun = "drone";    break;
            case "ship":     noun = "ship";     break;
            case "aircraft": noun = "aircraft"; break;
            case "pager":    noun = "pager";    break;
            default:             noun = "contact";  break;
        }
        // Only a count of exactly one is singular, so zero reads as "zero drones", and "aircraft"
        // never takes an "s".
        if (n == 1) return noun;
        return noun.equals("aircraft") ? "aircraft" : noun + "s";
    }

    /** Small counts as words sound more natural. */
    private static String spoken(int n) {
        String[] w = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten"};
        // Counts from 0 to 10 are spoken as words; anything larger, or negative, falls back to
        // digits.
        return (n >= 0 && n <= 10) ? w[n] : String.valueOf(n);
    }

    /** A spoken distance phrase: "400 meters", "1.2 kilometers". */
    static String speakDistance(double meters) {
        if (meters >= 1000) {
            // Rounded to one decimal by working in hundreds of meters. For example, 1234 becomes
            // round(12.34)=12, then 1.2, spoken as "1.2 kilometers"; 1950 becomes 20, then 2.0,
            // spoken as "2 kilometers".
            double km = Math.round(meters / 100.0) / 10.0;   // 1 decimal
            return String.format(Locale.US,
                    km == Math.floor(km) ? "%.0f kilometers" : "%.1f kilometers", km);
        }
        // Distances below 1000 are rounded to the nearest 50 with a floor of 50. For example, 420
        // gives round(8.4)*50=400, 10 gives 0 and is raised to 50, and 980 gives 1000, spoken as
        // "1000 meters" rather than kilometers.
        long m = Math.round(meters / 50.0) * 50.0 > 0 ? Math.round(meters / 50.0) * 50L : 50L;
        return m + " meters";
    }

    /**
     * Turns a null name or label into an empty string, so concatenation and isEmpty checks never
     * see null.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * Holds one contact's spoken label and its distance in meters, where NaN marks an unknown
     * distance and sorts last.
     */
    private static final class Item {
        final String label; final double dist;
        Item(String l, double d) { label = l; dist = d; }
    }
}
