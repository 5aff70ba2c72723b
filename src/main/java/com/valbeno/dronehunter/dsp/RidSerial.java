package com.valbeno.dronehunter.dsp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remote ID serial-number rules (CTA-2063-A):
 *
 *  - Character set: 0-9 and A-Z without I and O.
 *  - Layout: 4-char manufacturer code, 1 length character (1-9, A-F),
 *    then exactly that many characters of the manufacturer serial.
 *
 * Manufacturer codes map to makers through a fixed verified table and a
 * table learned at runtime.
 */
public final class RidSerial {

    private static final String CHARSET = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    // Known manufacturer codes; never overwritten by learned entries.
    private static final Map<String, String> VERIFIED = new ConcurrentHashMap<>();
    static {
        VERIFIED.put("1581", "DJI");
        VERIFIED.put("1748", "Autel Robotics");
        VERIFIED.put("1701", "Percepto");
        VERIFIED.put("1587", "AgEagle (senseFly)");
        VERIFIED.put("1588", "Parrot");
        VERIFIED.put("1596", "Dronetag");
        VERIFIED.put("1785", "Watts Innovations");
    }
    // Makers learned at runtime; reported with a "(learned)" suffix.
    private static final Map<String, String> LEARNED = new ConcurrentHashMap<>();

    private RidSerial() {}

    /** valid=false means the serial is NON-COMPLIANT with CTA-2063-A. */
    public static final class Parsed {
        public final String raw;
        public final String mfrCode;     // first 4 characters, or null
        public final int declaredLen;    // the length-character value, or 0
        public final String mfrSerial;   // chars after the length character
        public final boolean valid;
        public final String problem;     // why it is invalid, null when valid
        Parsed(String raw, String mfrCode, int declaredLen, String mfrSerial,
               boolean valid, String problem) {
            this.raw = raw; this.mfrCode = mfrCode; this.declaredLen = declaredLen;
            this.mfrSerial = mfrSerial; this.valid = valid; this.problem = problem;
        }
    }

    public static Parsed parse(String raw) {
        if (raw == null) return new Parsed(null, null, 0, null, false, "empty");
        // Surrounding whitespace is tolerated; the trimmed form is what gets stored and checked.
        String s = raw.trim();
        // Minimum is 4 code characters, 1 length character and at least 1 serial character.
        // Checking length first makes substring(0, 4) below safe.
        if (s.length() < 6) return new Parsed(s, null, 0, null, false,
                "too short for CTA-2063-A (" + s.length() + " chars)");
        for (int i = 0; i < s.length(); i++)
            if (CHARSET.indexOf(s.charAt(i)) < 0)
                return new Parsed(s, s.substring(0, 4), 0, null, false,
                        "character '" + s.charAt(i) + "' not allowed (0-9, A-Z without I/O)");
        String code = s.substring(0, 4);
        char lc = s.charAt(4);
        // '1'-'9' give 1-9 and 'A'-'F' give 10-15; '0' gives 0 and other characters give -1, and
        // both are rejected. A serial whose fifth character is 'F' must be 20 characters long.
        int declared = (lc >= '1' && lc <= '9') ? lc - '0'
                    : (lc >= 'A' && lc <= 'F') ? lc - 'A' + 10 : -1;
        if (declared < 1) return new Parsed(s, code, 0, null, false,
                "length character '" + lc + "' invalid");
        String tail = s.substring(5);
        // The tail must match the declared length exactly; longer serials are rejected too.
        if (tail.length() != declared)
            return new Parsed(s, code, declared, tail, false,
                    "declares " + declared + " serial chars, carries " + tail.length());
        return new Parsed(s, code, declared, tail, true, null);
    }

    /** Best-known maker for a code: verified facts first, learned inferences
     *  flagged as such; null when nothing is known. */
    public static String maker(String mfrCode) {
        if (mfrCode == null) return null;
        String v = VERIFIED.get(mfrCode);
        if (v != null) return v;
        String l = LEARNED.get(mfrCode);
        return l != null ? l + " (learned)" : null;
    }

    /** Store a learned maker for a code. Never overwrites a verified fact or
     *  an earlier learned entry. */
    public static void learn(String code, String maker) {
        if (code == null || maker == null || maker.isEmpty()) return;
        if (VERIFIED.containsKey(code)) return;
        // The first learned maker for a code wins; later learn calls for that code are ignored.
        LEARNED.putIfAbsent(code, maker);
    }

    /** Snapshot of learnings for persistence. */
    public static Map<String, String> learnedSnapshot() { return new HashMap<>(LEARNED); }
    /** Restore previously persisted learnings without replacing existing ones. */
    public static void restoreLearned(Map<String, String> m) {
        if (m == null) return;
        // Persisted entries for verified codes may land here, but maker() checks VERIFIED first
        // and never shows them.
        m.forEach(LEARNED::putIfAbsent);
    }

    /** One-line human-readable description of a serial. */
    public static String describe(String raw) {
        Parsed p = parse(raw);
        // Reports the untrimmed raw string, not p.raw.
        if (!p.valid) return "serial " + raw + " is NOT CTA-2063-A compliant: " + p.problem;
        String maker = maker(p.mfrCode);
        return "serial " + raw + " \u00b7 "
                + (maker == null ? "manufacturer code " + p.mfrCode + " (unlisted)" : maker);
    }
}
