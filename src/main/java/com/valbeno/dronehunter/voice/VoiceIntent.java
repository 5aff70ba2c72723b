/*
 * Turns a transcribed voice utterance into a ToolCall (an action name, string arguments and a
 * confidence) using fixed keyword rules, with no network or model. parse runs parseRules, which
 * normalizes the text and walks an ordered chain of rule blocks; the first matching block returns,
 * so earlier blocks win over later, softer ones. The demodKind and detectionKind helpers map
 * keywords to a kind string, and FrequencyParser and Missions supply numbers and mission ids.
 * parse then turns any stop-type result into "unknown" when the raw text holds a negation.
 */
package com.valbeno.dronehunter.voice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Offline intent parser. Maps a transcribed utterance to a tool call with
 * keyword rules only (short, lowercase, punctuation sparse input).
 * Order matters: destructive stops and specific commands are checked before
 * softer phrasing.
 */
public final class VoiceIntent {

    private VoiceIntent() {}

    // Stop-type actions: a negated mention ("do not stop recording") must not
    // trigger them.
    static final Set<String> STOP_ACTIONS = new HashSet<>(Arrays.asList(
            "stop_all", "stop_demod", "mute_alerts", "clear_geofence"));
    // Negation scanner: explicit negator words, any \w+n't contraction, and
    // negated modals.
    private static final Pattern NEGATOR = Pattern.compile(
            "\\b(don't|dont|do not|does not|never|cannot|can not|no need"
                    + "|\\w+n't|(?:should|must|will|would|shall|could|may|might) not)\\b");
    static { // sanity check that an apostrophe word still matches on word boundaries
        // Class initialization fails with IllegalStateException if \b around an apostrophe word
        // cannot find "don't" in a sample phrase, so a regex engine that treats the apostrophe
        // differently is caught at load.
        if (!Pattern.compile("\\bdon't\\b").matcher("please don't stop").find())
            throw new IllegalStateException("negator pattern broken");
    }

    /** True if the utterance contains a negator; "never mind" is not counted. */
    static boolean hasNegator(String lowered) {
        // straighten curly quotes and backticks to a plain apostrophe first
        String n = lowered.toLowerCase()
                .replace('’', '\'').replace('‘', '\'').replace('`', '\'')
                .replace("never mind", " ").replace("nevermind", " ");
        // "never mind" and "nevermind" are blanked first, so "never mind, stop all" still yields a
        // negator-free string and keeps its stop, while "never stop" still matches "never".
        return NEGATOR.matcher(n).find();
    }

    /**
     * Public entry point, which accepts null and blank text and returns "unknown" at 0.0 for them.
     */
    public static ToolCall parse(String text) {
        ToolCall c = parseRules(text);
        // The negation veto applies only to STOP_ACTIONS. For example, "do not stop everything"
        // first parses to stop_all, hasNegator finds "do not", and the result becomes unknown.
        // "don't tune 100 mhz" keeps its tune call because tune is not a stop action.
        if (c != null && STOP_ACTIONS.contains(c.name) && text != null && hasNegator(text))
            return ToolCall.of("unknown", 0.0);
        return c;
    }

    private static ToolCall parseRules(String text) {
        if (text == null) return ToolCall.of("unknown", 0.0);
        // Normalization lowercases the text, straightens the right curly quote, turns , ! ? ; :
        // into spaces and collapses runs of whitespace, so "Stop,  all!" becomes "stop all".
        // Periods and hyphens survive, which keeps decimals and phrases like "ads-b" intact.
        String p = text.toLowerCase().replace('’', '\'').trim()
                .replaceAll("[,!?;:]", " ").replaceAll("\\s+", " ").trim();
        if (p.isEmpty()) return ToolCall.of("unknown", 0.0);
        // The demod kind is computed once from the normalized text. The hard-stop test uses it to
        // let "shut down the airband" skip stop_all and reach the named-demod stop further down.
        String dk = demodKind(p);

        // ── hard stop (decisive override) ────────────────────────────────────
        if (any(p, "stop everything", "stop all", "kill everything", "turn everything off",
                "stop all receivers", "cease all")
                || (any(p, "shut down", "shut it down", "power down") && demodKind(p) == null))
            return ToolCall.of("stop_all", 0.95);

        // ── mission stop / start ─────────────────────────────────────────────
        boolean isMission = p.contains("mission")
                || any(p, "launch", "deploy");
        // "launch" or "deploy" also count as mission context. A mission context plus an abort or
        // stop word gives stop_all at 0.9, so "abort the mission" halts everything instead of
        // starting one. kw keeps "end" from firing inside "weekend".
        if (isMission
                && (any(p, "abort", "stand down", "terminate", "cancel", "halt")
                || kw(p, "stop", "end", "finish", "quit")))
            return ToolCall.of("stop_all", 0.9);
        if (isMission) {
            // Runs only in mission context. A null match falls through to the general rules
            // instead of returning unknown.
            Missions.Mission m = Missions.match(p);
            if (m != null) {
                Map<String, String> args = new LinkedHashMap<>();
                args.put("mission", m.id);
                return new ToolCall("start_mission", args, 0.95);
            }
        }

        // ── diagnostics ──────────────────────────────────────────────────────
        if (any(p, "diagnostic", "self test", "self-test", "self check",
                "self-check", "test the radio", "hardware test", "run a test",
                "check the radio", "radio check"))
            return ToolCall.of("run_diagnostic", 0.9);

        // ── alert announcer mute / unmute ────────────────────────────────────
        if (any(p, "unmute", "resume alerts", "start announcing", "start talking",
                "talk to me", "turn alerts on", "enable alerts", "announcements on"))
            return ToolCall.of("unmute_alerts", 0.9);
        // kw matches "mute" on word boundaries, so "unmute" never reaches this branch; the unmute
        // phrases are also tested first. mute_alerts is a stop action, so "don't mute" is vetoed
        // in parse.
        if (kw(p, "mute") || any(p, "be quiet", "quiet down", "stop talking", "stop announcing",
                "silence alerts", "no alerts", "turn alerts off", "disable alerts",
                "shush", "announcements off", "stop the callouts"))
            return ToolCall.of("mute_alerts", 0.9);

        // ── help ────────────
        if (any(p, "what can you do", "what can i say", "help me", "list commands",
                "what commands", "how do i use") || p.equals("help"))
            return ToolCall.of("help", 0.8);

        // ── radio status read-back
        if (any(p, "status", "what are you doing", "what's the radio", "whats the radio",
                "are you connected", "what's tuned", "whats tuned", "what frequency",
                "current frequency", "report status", "radio status", "what's your status",
                "whats your status"))
            return ToolCall.of("radio_status", 0.9);

        // ── geofence disarm (before set) ─────────────────────────────────────
        if (any(p, "clear geofence", "remove geofence", "disable geofence", "cancel geofence",
                "clear the geofence", "clear fence", "remove the fence"))
            return ToolCall.of("clear_geofence", 0.9);

        // ── geofence arm ─────────────────────────────────────────────────────
        if (any(p, "geofence", "geo fence") || (p.contains("fence") && any(p, "meter", "metre", "kilometer", "kilometre", "mile", "km"))) {
            // A radius of 500 m is used when no distance is parsed. Clearing phrases are tested
            // before this block because "clear geofence" also contains "geofence".
            Double meters = FrequencyParser.parseDistanceMeters(p);
            Map<String, String> args = new LinkedHashMap<>();
            args.put("radius_m", String.valueOf(meters != null ? meters : 500.0));
            return new ToolCall("set_geofence", args, 0.85);
        }

        // ── list detections (informational; before direction-find) ───────────
        // a generic "any"/"how many" only counts when a target kind is named.
        boolean listByVerb = any(p, "do you see", "can you see", "do you detect",
                "what are you seeing", "picking up any");
        // A generic "any" or "how many" only counts when a target kind is named. "are there any
        // drones" sets it with kind drone, while "any news" gives detectionKind null and falls
        // through. The trailing space in "any " stops "anything" from matching.
        boolean listByAny = (any(p, "any ", "how many", "see any", "got any",
                "are there any") && detectionKind(p) != null);
        // This block sits before direction-find, so "do you see any drones" lists detections
        // instead of starting a hunt. A missing kind is sent as "any", and results are capped at
        // max 10.
        if (any(p, "what do you see", "what's out there", "whats out there",
                "what have you got", "what do you have", "anything out there", "any contacts",
                "list detections", "report detections", "show me", "what can you see", "what's around", "whats around",
                "give me a report", "sitrep", "what do you got", "who's out there") || listByVerb || listByAny) {
            Map<String, String> a = new LinkedHashMap<>();
            String kind = detectionKind(p);
            a.put("kind", kind != null ? kind : "any");
            a.put("max", "10");
            return new ToolCall("list_detections", a, 0.85);
        }

        // ── stop scanning / sweeping ─────────────────────────────────────────
        if ((kw(p, "stop", "cancel", "halt", "end", "quit") || any(p, "turn off", "shut off"))
                && kw(p, "scan", "scanning", "sweep", "sweeping", "survey", "direction")) {
            // A "keep/continue scanning" phrase that also mentions stop gives unknown instead of
            // stopping.
            if (any(p, "keep scanning", "continue scanning", "keep sweeping", "continue sweeping"))
                return ToolCall.of("unknown", 0.0);
            // A stop phrase that names a demod stops only that demod. For example, "stop the lte
            // cell scan" gives stop_demod lte, while a plain "stop scanning" gives stop_all at
            // 0.85.
            if (dk != null)
                return demodCall("stop_demod", dk, 0.85);
            return ToolCall.of("stop_all", 0.85);
        }
        // ── direction-find / scan modes ──────────────────────────────────────
        if ((any(p, "scan", "sweep", "survey", "direction find", "direction-finding", "find the direction")
                && !any(p, "cell scan"))
                || (dk == null && any(p, "hunt for", "hunt ", "search for", "look for", "go hunting",
                "find drone", "find a drone"))) {
            // "direction" takes precedence over "survey", and anything else defaults to ism_sweep.
            // "cell scan" is excluded above so LTE cell scans go to the demod rules, and hunt
            // phrases count only when no demod kind is named.
            String mode = p.contains("direction") ? "direction" : (p.contains("survey") ? "rf_survey" : "ism_sweep");
            Map<String, String> a = new LinkedHashMap<>();
            a.put("mode", mode);
            // The frequency argument is optional and is added only when FrequencyParser finds one
            // in the phrase.
            Long center = FrequencyParser.parseHz(p);
            if (center != null) a.put("freq_hz", String.valueOf(center));
            return new ToolCall("scan_band", a, 0.8);
        }

        // ── gain ─────────────────────────────────────────────────────────────
        if (kw(p, "gain")) {
            // When parseGain returns null, "gain" does not end the parse and later rules still
            // run.
            Integer db = FrequencyParser.parseGain(p);
            if (db != null) {
                Map<String, String> a = new LinkedHashMap<>();
                a.put("gain", String.valueOf(db));
                return new ToolCall("set_gain", a, 0.9);
            }
        }

        // stop a named demodulator before considering start
        if (dk != null && any(p, "stop", "turn off", "disable", "quit", "kill", "cease",
                "shut off", "shut down", "power down"))
            return demodCall("stop_demod", dk, 0.85);

        // ── tune / start a demodulator ───────────────────────────────────────
        Long freq = FrequencyParser.parseHz(p);
        // A number alone does not tune: there must also be a tune verb or a frequency unit. So
        // "915 mhz" tunes, because of the unit.
        boolean hasUnit = any(p, "megahertz", "mhz", "gigahertz", "ghz", "kilohertz", "khz");
        if (freq != null && (any(p, "tune", "frequency", "freq ", "go to", "set frequency",
                "change frequency", "change to", "dial") || hasUnit)) {
            Map<String, String> a = new LinkedHashMap<>();
            a.put("freq_hz", String.valueOf(freq));
            return new ToolCall("tune", a, 0.9);
        }
        // Same result as dk, because the input string is unchanged. A start verb gives 0.85, while
        // a bare mode word falls to the final start at 0.6.
        String kind = demodKind(p);
        if (kind != null && any(p, "start", "turn on", "enable", "activate",
                "watch for", "watching for", "listen for", "listen to", "monitor",
                "monitoring", "pick up", "receive", "decode", "begin",
                "fire up", "bring up", "tune to", "tune in", "switch to", "go to",
                "put on"))
            return demodCall("start_demod", kind, 0.85);
        if (kind != null && any(p, "stop", "turn off", "disable", "quit", "kill", "cease", "shut off"))
            return demodCall("stop_demod", kind, 0.85);
        // a bare mode word → start it (most natural voice reading)
        if (kind != null) return demodCall("start_demod", kind, 0.6);

        return ToolCall.of("unknown", 0.0);
    }

    /**
     * Builds a call whose single argument is the demod kind, shared by the start and stop demod
     * paths.
     */
    private static ToolCall demodCall(String name, String kind, double conf) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("kind", kind);
        return new ToolCall(name, a, conf);
    }

    /** Which detections a "list" utterance is asking about, or null = all. */
    static String detectionKind(String p) {
        // The first matching group wins, so "drone flights" reports drone.
        if (kw(p, "drone", "drones", "uav", "quadcopter")) return "drone";
        if (kw(p, "aircraft", "airplane", "airplanes", "plane", "planes",
                "flight", "flights")) return "aircraft";
        if (kw(p, "ship", "ships", "vessel", "vessels", "boat", "boats")) return "ship";
        if (kw(p, "pager", "pagers")) return "pager";
        return null;
    }

    /** Which demod a command refers to from keywords, or null if none. */
    static String demodKind(String p) {
        // Checks run top to bottom and the first hit wins, so order decides overlaps. "satellite
        // phone" gives iridium before inmarsat's bare "satellite". "satcom aircraft" gives aero
        // before adsb's "aircraft". "ship" gives ais. Multi-word entries are plain substrings via
        // kw.
        if (kw(p, "lte", "cellular", "cell tower", "cell towers", "cell site", "cell sites",
                "cell scan", "cell search", "imsi", "stingray", "rogue cell", "phone tower",
                "cell network", "cellular tower")) return "lte";
        if (kw(p, "iridium", "sat phone", "satellite phone", "sat phones", "satellite phones",
                "ring alert", "iridium satellite", "satellite paging")) return "iridium";
        if (kw(p, "airband", "air band", "air traffic", "atc")) return "voice_airband";
        if (kw(p, "rds", "radio data")) return "rds";
        if (kw(p, "fm radio", "broadcast fm", "fm broadcast", "radio station", "broadcast radio")) return "voice_fm";
        if (kw(p, "jaero", "aero", "satcom aircraft")) return "aero";
        if (kw(p, "inmarsat", "std-c", "stdc", "std c", "sat-c", "satellite")) return "inmarsat";
        if (kw(p, "acars")) return "acars";
        if (kw(p, "uat", "978")) return "uat";
        if (kw(p, "ads-b", "adsb", "ads b", "aircraft", "airplane", "airplanes", "plane", "planes",
                "flight", "flights", "transponder")) return "adsb";
        if (kw(p, "ais", "ship", "ships", "vessel", "vessels", "marine", "boat", "boats")) return "ais";
        if (kw(p, "pocsag", "pager", "pagers", "paging")) return "pocsag";
        if (kw(p, "flex")) return "flex";
        if (kw(p, "dsc", "distress")) return "dsc";
        if (kw(p, "aprs")) return "aprs";
        if (kw(p, "rs41", "rs-41", "rs 41", "radiosonde", "sonde", "weather balloon")) return "rs41";
        if (kw(p, "wmbus", "w-mbus", "wireless m-bus", "water meter", "utility meter", "smart meter")) return "wmbus";
        if (kw(p, "rtl433", "rtl_433", "rtl 433", "tpms", "tire pressure", "tire", "tyre",
                "ism sensor", "ism sensors", "433 sensor")) return "rtl433";
        if (kw(p, "mavlink", "telemetry", "sik radio", "drone telemetry")) return "mavlink";
        if (kw(p, "crossfire", "elrs", "fpv", "control link", "rc link", "tbs")) return "crossfire";
        if (kw(p, "elt", "sarsat", "406", "emergency beacon", "distress beacon", "epirb", "beacon")) return "elt";
        // checked last so the broader keywords above win first.
        if (kw(p, "cw", "morse")) return "cw";
        if (kw(p, "rtty", "teletype")) return "rtty";
        return null;
    }

    /**
     * A plain substring test with no word boundaries, so "stop" also matches inside "stopped".
     * Callers add spaces, as in "hunt ", where they need a boundary.
     */
    private static boolean any(String p, String... subs) {
        for (String s : subs) if (p.indexOf(s) >= 0) return true;
        return false;
    }

    /** keyword present, matched on WORD BOUNDARIES: "testing" must not fire "test",
     * "airbands" must not fire "airband". Multi-word and hyphenated phrases keep
     * plain substring matching. */
    private static boolean kw(String p, String... words) {
        // A word containing a space or hyphen uses substring matching. All others need
        // non-alphanumeric neighbours, so "ads-b" matches anywhere, while "atc" does not match
        // inside "watch".
        for (String w : words) {
            if (w.indexOf(' ') >= 0 || w.indexOf('-') >= 0
                    ? p.indexOf(w) >= 0
                    : wordBoundary(p, w)) return true;
        }
        return false;
    }

    /** True if w occurs in p with no letter or digit directly on either side. */
    private static boolean wordBoundary(String p, String w) {
        // The search retries after each failed hit. For w = "test" in "testing test", the hit at 0
        // fails because 'i' follows, the search resumes at 4, and the hit at 8 passes.
        int from = 0;
        while (true) {
            int i = p.indexOf(w, from);
            if (i < 0) return false;
            boolean leftOk = i == 0 || !isAlnum(p.charAt(i - 1));
            int end = i + w.length();
            boolean rightOk = end >= p.length() || !isAlnum(p.charAt(end));
            if (leftOk && rightOk) return true;
            from = end;
        }
    }

    private static boolean isAlnum(char c) {
        // Only lowercase ASCII letters and digits count, so the callers' lowercased input is
        // required. Apostrophes, hyphens and non-ASCII letters act as boundaries.
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }
}
