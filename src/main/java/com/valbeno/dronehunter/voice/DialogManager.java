package com.valbeno.dronehunter.voice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multi-turn voice dialog on top of {@link VoiceIntent}.
 *
 * <p>Two jobs. First, context carryover: "again", "never mind", slot fill-in, and
 * remembered last demod/freq/gain. Second, ask-back: when required info is missing
 * (a bare "tune" with no frequency, "start" with no receiver, a gain with no number),
 * return a {@code clarify} prompt and remember the pending action so the user's bare
 * answer ("162", "ais") completes it.
 */
public final class DialogManager {

    /** A pending question expires if no answer arrives within this many milliseconds. */
    static final long PENDING_TTL_MS = 15000;

    private String lastDemodKind;
    private Long lastFreqHz;
    private Integer lastGain;
    private String lastListKind;
    private ToolCall lastActionable;   // last state-changing action, for "do that again"

    private String pendingName;                 // action awaiting an argument
    private String pendingSlot;                 // which arg it's waiting on
    private Map<String, String> pendingArgs;
    private long pendingAtMs;
    private long clockMs;

    public DialogManager() {}

    public boolean isAwaitingAnswer() {
        return pendingName != null;
    }

    public void reset() {
        lastDemodKind = null;
        lastFreqHz = null;
        lastGain = null;
        lastListKind = null;
        lastActionable = null;
        clearPending();
    }

    /**
     * Resolve one utterance into a ToolCall, using context + pending answers.
     *
     * <p>Returns a {@code clarify} ToolCall when it needs to ask back or cancel —
     * otherwise the parsed action.
     */
    public ToolCall resolve(String text) {
        return resolve(text, System.currentTimeMillis());
    }

    /** {@link #resolve(String)} with an explicit clock (ms) — for deterministic tests. */
    ToolCall resolve(String text, long nowMs) {
        // "don't stop the AIS"-style retraction: undo a stop, say nothing ran.
        String snapLastDemod = lastDemodKind;
        String snapLastList = lastListKind;
        Long snapLastFreq = lastFreqHz;
        Integer snapLastGain = lastGain;
        ToolCall snapLastAct = lastActionable;
        // resolveInner may overwrite the remembered fields. These snapshots let a negated stop
        // roll them back so nothing looks as if it ran.
        ToolCall res = resolveInner(text, nowMs);

        boolean resultIsStop = res != null && VoiceIntent.STOP_ACTIONS.contains(res.name);
        // This also catches a stop that became an ask-back. For example, "don't stop" with no
        // receiver leaves pendingName set to the stop action.
        boolean resultIsPendingStop = res != null && "clarify".equals(res.name)
                && pendingName != null && VoiceIntent.STOP_ACTIONS.contains(pendingName);
        if ((resultIsStop || resultIsPendingStop) && text != null && VoiceIntent.hasNegator(text)) {
            // Drop the pending question too, or a later bare "ais" would complete the retracted
            // stop.
            clearPending();
            lastDemodKind = snapLastDemod;
            lastListKind = snapLastList;
            lastFreqHz = snapLastFreq;
            lastGain = snapLastGain;
            lastActionable = snapLastAct;
            return clarify("Okay, not stopping.");
        }
        return res;
    }

    private ToolCall resolveInner(String text, long nowMs) {
        if (text == null) return ToolCall.of("unknown", 0.0);
        clockMs = nowMs;
        // Staleness is measured from pendingAtMs, which ask() set. An answer 20000 ms later is
        // parsed as a fresh utterance, not as a slot fill.
        if (isAwaitingAnswer() && (nowMs - pendingAtMs) > PENDING_TTL_MS) clearPending();

        String t = text.toLowerCase().trim();
        // Punctuation becomes spaces so the phrase lists below match "stop, ais!" the same as
        // "stop ais".
        t = t.replaceAll("[,!?;:]", " ");
        t = t.replaceAll("\\s+", " ").trim();
        if (t.isEmpty()) return ToolCall.of("unknown", 0.0);

        // Cancel phrases only mean something while a question is open. Otherwise they fall through
        // to normal parsing.
        if (isAwaitingAnswer() && any(t, "never mind", "nevermind", "forget it", "forget that",
                "cancel that")) {
            clearPending();
            return ToolCall.of("cancel", 1.0);
        }

        // The parser gets the raw text, not the normalized copy.
        ToolCall parsed = VoiceIntent.parse(text);

        if (isAwaitingAnswer()) {
            ToolCall completed = null;
            // Only try to consume this turn as a filled-in slot when the parser found
            // nothing or only a low-confidence guess. A recognized command with its own
            // meaning (eg "stop AIS" while awaiting gain) must reach the parse path below.
            if (isUnknown(parsed) || parsed.confidence < 0.7) {
                completed = tryComplete(t);
            }
            // The pending question gets exactly one turn. Whether or not the answer fits, it is
            // cleared, and a non-answer is handled as a new command.
            clearPending();
            if (completed != null) return checked(remember(completed));
            // else fall through: parse + context resolution below
        }

        // Remember comes before the range check. checked() then undoes lastActionable if the tune
        // turns out to be out of range.
        if (!isUnknown(parsed)) return checked(remember(parsed));

        // Context carry-over handles these before falling back to an ask-back prompt.
        ToolCall contextual = resolveContextual(t);
        // Clarify and unknown calls leave remembered state untouched. Only the inferred start/stop
        // calls update it.
        remember(contextual);
        return contextual;
    }

    private ToolCall resolveContextual(String t) {
        if (any(t, "again", "one more time", "same as before", "same thing", "repeat that",
                "say that again")) {
            // A fresh copy, so the caller never shares the args map with the remembered call.
            if (lastActionable != null) return copyOf(lastActionable);
            return clarify("I haven't run a command yet. Try 'start AIS' or 'tune to 900 megahertz'.");
        }

        boolean stop = any(t, "stop", "turn off", "turn it off", "shut off", "shut it off",
                "shut down", "disable", "kill it", "cease", "quit");
        boolean start = any(t, "start", "turn on", "turn it on", "enable", "activate", "fire up",
                "bring up", "begin", "power up", "resume");

        if (stop) {
            // Confidence 0.8 marks the receiver as inferred from context rather than spoken.
            if (lastDemodKind != null) return demodCall("stop_demod", lastDemodKind, 0.8);
            return ask("stop_demod", "kind", "Stop which receiver? For example, AIS or A-D-S-B.");
        }
        if (start) {
            if (lastDemodKind != null) return demodCall("start_demod", lastDemodKind, 0.8);
            return ask("start_demod", "kind", "Start which receiver? For example, AIS or A-D-S-B.");
        }

        if (any(t, "tune", "frequency", "dial", "change frequency", "change the frequency",
                "go to a frequency")) {
            return ask("tune", "freq_hz", "To what frequency? For example, 162 megahertz.");
        }
        if (t.contains("gain")) {
            return ask("set_gain", "gain", "What gain, from zero to forty nine?");
        }

        return ToolCall.of("unknown", 0.0);
    }

    /** Try to turn a bare utterance into the pending action's missing argument. */
    private ToolCall tryComplete(String a) {
        // Start from the pending action's args so filled slots build on them. ask() always sets
        // this map alongside pendingName.
        Map<String, String> args = new LinkedHashMap<>(pendingArgs);
        switch (pendingSlot) {
            case "freq_hz": {
                Long hz = FrequencyParser.parseHz(a);
                if (hz == null) return null;
                args.put("freq_hz", String.valueOf(hz));
                return new ToolCall(pendingName, args, 0.85);
            }
            case "kind": {
                String kind = VoiceIntent.demodKind(a);
                if (kind == null) return null;
                args.put("kind", kind);
                return new ToolCall(pendingName, args, 0.85);
            }
            case "gain": {
                // Anything with a frequency unit is not a gain answer. "24 megahertz" would
                // otherwise become gain 24.
                if (hasFreqUnit(a)) return null;
                Integer g = FrequencyParser.parseGain(a);
                if (g == null) return null;
                args.put("gain", String.valueOf(g));
                return new ToolCall(pendingName, args, 0.85);
            }
            default:
                return null;
        }
    }

    /** Update remembered state from a successfully parsed call; return it unchanged. */
    private ToolCall remember(ToolCall call) {
        // A null call is normalized to an unknown call, so callers never receive null.
        if (call == null || isUnknown(call)) return call == null ? ToolCall.of("unknown", 0.0) : call;
        switch (call.name) {
            case "start_demod":
            case "stop_demod":
                if (call.arg("kind") != null) lastDemodKind = call.arg("kind");
                lastActionable = call;
                break;
            case "tune":
                // If freq_hz is missing, the previous frequency, or 0, is used as the default.
                lastFreqHz = call.argLong("freq_hz", lastFreqHz == null ? 0L : lastFreqHz);
                lastActionable = call;
                break;
            case "set_gain":
                lastGain = call.argInt("gain", lastGain == null ? 0 : lastGain);
                lastActionable = call;
                break;
            case "scan_band":
            case "list_detections":
                if ("list_detections".equals(call.name)) lastListKind = call.arg("kind", "any");
                lastActionable = call;
                break;
            case "clear_geofence":
            case "set_geofence":
            case "stop_all":
            case "run_diagnostic":
            case "radio_status":
                lastActionable = call;
                break;
            default:
                break;   // not a repeatable action; nothing to remember
        }
        return call;
    }

    /**
     * Convert a tune outside the radio's range (24 to 1766 MHz) into a clarify
     * prompt that asks for a valid frequency.
     */
    private ToolCall checked(ToolCall call) {
        if (call == null || !"tune".equals(call.name)) return call;
        long hz = call.argLong("freq_hz", -1);
        if (FrequencyParser.tunable(hz)) return call;
        // Identity check: remember() stored this exact object, so only that entry is forgotten.
        if (lastActionable == call) lastActionable = null;
        // A missing freq_hz reads as -1. That gives no spoken frequency, just the range prompt.
        String spoken = hz > 0 ? FrequencyParser.speak(hz) + " is outside the radio's range. " : "";
        return ask("tune", "freq_hz",
                spoken + "Say a frequency between 24 and 1766 megahertz.");
    }

    private ToolCall ask(String pendingName, String pendingSlot, String prompt) {
        this.pendingName = pendingName;
        this.pendingSlot = pendingSlot;
        this.pendingArgs = new LinkedHashMap<>();
        // clockMs comes from the current resolve call, so the TTL uses the same clock as the
        // test-injected time.
        this.pendingAtMs = clockMs;
        return clarify(prompt);
    }

    private static ToolCall clarify(String prompt) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("prompt", prompt);
        return new ToolCall("clarify", a, 0.5);
    }

    private static ToolCall demodCall(String name, String kind, double confidence) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("kind", kind);
        return new ToolCall(name, a, confidence);
    }

    private static ToolCall copyOf(ToolCall c) {
        return new ToolCall(c.name, new LinkedHashMap<String, String>(c.args), c.confidence);
    }

    private void clearPending() {
        pendingName = null;
        pendingSlot = null;
        pendingArgs = null;
    }

    private static boolean isUnknown(ToolCall c) {
        return c == null || c.name == null || c.name.equals("unknown");
    }

    private static boolean hasFreqUnit(String a) {
        return any(a, "hertz", "hurts", "mhz", "khz", "ghz", " hz");
    }

    private static boolean any(String haystack, String... needles) {
        for (String n : needles) if (haystack.indexOf(n) >= 0) return true;
        return false;
    }
}
