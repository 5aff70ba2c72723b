/*
 * Turns one ToolCall into a spoken reply by switching on its name, reading typed arguments with
 * fallbacks, calling the matching RadioC2 method and replacing a null result with a fixed fallback
 * sentence. A null call, a null name, "unknown" or any unmatched name yields DIDNT_CATCH. Any
 * Throwable from argument handling or the radio becomes one generic apology, so callers always get
 * text back. No state is kept between calls, so dispatches can come in any order.
 */
package com.valbeno.dronehunter.voice;

/**
 * The Commander: executes one {@link ToolCall} against a {@link RadioC2} and
 * returns the text to speak. Stateless and free of Android.
 *
 * Nothing ever throws: every call is wrapped and degrades to a spoken apology.
 */
public final class RadioCommandBus {

    private RadioCommandBus() {}

    public static final String HELP =
            "I can tune the radio, set gain, start receivers like A-D-S-B, AIS "
                    + "or pagers, scan a band, report what I see, and set a "
                    + "geofence. Try: start AIS, tune to 900 megahertz, set gain "
                    + "to 30, or what do you see.";

    public static final String DIDNT_CATCH =
            "Sorry, I didn't catch a command. Try 'start AIS' or 'scan 900 megahertz'.";

    /** Execute {@code call} against {@code c2}; never throws. */
    public static String dispatch(ToolCall call, RadioC2 c2) {
        // Checked before the try so a missing or unrecognized verb gets the retry hint rather than
        // the error apology.
        if (call == null || call.name == null || call.name.equals("unknown")) {
            return DIDNT_CATCH;
        }
        try {
            switch (call.name) {
                case "tune": {
                    // argLong falls back to -1 when freq_hz is absent or not a whole number, so
                    // "437.2" and a missing key both reach the "didn't get a frequency" reply;
                    // zero is rejected too.
                    long hz = call.argLong("freq_hz", -1);
                    if (hz <= 0) return "I didn't get a frequency.";
                    if (c2.tune(hz)) {
                        return "Tuning to " + FrequencyParser.speak(hz) + ".";
                    }
                    // Asked only after tune returned false; RadioC2's default returns null, which
                    // leaves just the failure sentence.
                    String refusal = c2.tuneRefusal();
                    return "I couldn't tune to " + FrequencyParser.speak(hz) + "."
                            + (refusal == null ? "" : " " + refusal);
                }
                case "set_gain": {
                    int gain = call.argInt("gain", -1);
                    // A missing or unparsable gain becomes -1 and prompts for a value, while 0 is
                    // passed on as a real gain.
                    if (gain < 0) return "What gain would you like?";
                    return c2.setGain(gain) ? "Gain set to " + gain + "."
                            : "I couldn't set the gain.";
                }
                case "start_demod": {
                    String kind = call.arg("kind");
                    String msg = c2.startDemod(kind);
                    return msg == null ? "I don't know how to receive "
                            + Kinds.display(kind) + "." : msg;
                }
                case "stop_demod": {
                    String kind = call.arg("kind");
                    String msg = c2.stopDemod(kind);
                    return msg == null ? "I don't know how to stop "
                            + Kinds.display(kind) + "." : msg;
                }
                case "scan_band": {
                    String mode = call.arg("mode", "ism_sweep");
                    // A missing frequency is passed on as null.
                    String msg = c2.scan(mode, call.has("freq_hz")
                            ? call.argLong("freq_hz", 0) : null);
                    return msg == null ? "I can't run that scan." : msg;
                }
                case "list_detections": {
                    // Defaults are kind "any" (everything) and at most 10 items; unlike the
                    // neighbouring cases, the result has no null fallback.
                    return c2.listDetections(call.arg("kind", "any"),
                            call.argInt("max", 10));
                }
                case "set_geofence": {
                    // The radius defaults to 500 metres when absent or not a number; a null reply
                    // means the operator's location is unavailable.
                    double radius = call.argDouble("radius_m", 500);
                    String msg = c2.setGeofence(radius);
                    return msg == null ? "I need your location to set a geofence." : msg;
                }
                case "clear_geofence":
                    return c2.clearGeofence();
                case "radio_status":
                    return c2.status();
                case "run_diagnostic":
                    return c2.diagnostic();
                case "stop_all":
                    return c2.stopAll();
                case "start_mission": {
                    String msg = c2.startMission(call.arg("mission"));
                    return msg == null ? "I couldn't launch that mission." : msg;
                }
                case "help":
                    return HELP;
                case "clarify":
                    // The clarify prompt supplied with the call is spoken verbatim, with a generic
                    // request as the fallback.
                    return call.arg("prompt", "Could you say that again?");
                case "cancel":
                    return "Okay, never mind.";
                default:
                    return DIDNT_CATCH;
            }
        } catch (Throwable t) {
            // Never let a bad command escape to the caller.
            return "Something went wrong running that command.";
        }
    }
}
