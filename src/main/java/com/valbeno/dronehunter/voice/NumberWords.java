package com.valbeno.dronehunter.voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses spoken English number words (and plain digits) into numbers, with
 * digit-by-digit handling for runs of single digits ("three seven zero zero"
 * -> 3700 rather than 37).
 */
public final class NumberWords {
    /**
     * Word-to-value tables; every key is lower case, and both public entry points lower-case their
     * input before lookup.
     */
    private static final Map<String, Long> UNIT = new HashMap<>();
    private static final Map<String, Long> TENS = new HashMap<>();
    private static final Map<String, Long> SCALE = new HashMap<>();

    static {
        // The array index is the value, so "seven" maps to 7 and "nineteen" to 19.
        String[] units = {"zero", "one", "two", "three", "four", "five", "six", "seven",
                "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen",
                "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
        for (int i = 0; i < units.length; i++) UNIT.put(units[i], (long) i);
        // Spoken zero, as in "four oh six". These count as single digits, so they join digit runs
        // and give 406.
        UNIT.put("oh", 0L);
        UNIT.put("o", 0L);
        TENS.put("twenty", 20L); TENS.put("thirty", 30L);
        TENS.put("forty", 40L); TENS.put("fifty", 50L);
        TENS.put("sixty", 60L); TENS.put("seventy", 70L);
        TENS.put("eighty", 80L); TENS.put("ninety", 90L);
        SCALE.put("hundred", 100L);
        SCALE.put("thousand", 1000L);
        SCALE.put("million", 1000000L);
        SCALE.put("billion", 1000000000L);
    }

    /**
     * Matches an unsigned integer or decimal; a leading minus is never part of a match.
     */
    private static final Pattern NUMERAL =
            Pattern.compile("\\d+(?:\\.\\d+)?");

    private NumberWords() {}

    private static boolean isNumberWord(String w) {
        return UNIT.containsKey(w) || TENS.containsKey(w) || SCALE.containsKey(w)
                || w.equals("point");
    }

    private static boolean isSingleDigitWord(String w) {
        // Excludes ten to nineteen, so "ten five" is not read digit by digit.
        return UNIT.containsKey(w) && UNIT.get(w) <= 9;
    }

    /**
     * The first number mentioned anywhere in {@code text}: "234.675 MHz",
     * "tune to two three four six seven five", "what's on four four one point
     * two five" -- digits or number words. Null when there is no number.
     */
    public static Double firstNumber(String text) {
        if (text == null) return null;
        // Hyphens split "twenty-five" into two words. "441 point 25" is joined into "441.25" so
        // the numeral pattern sees one number.
        String t = text.toLowerCase().replace('-', ' ')
                .replaceAll("(\\d+)\\s+point\\s+(\\d+)", "$1.$2");
        Matcher digits = NUMERAL.matcher(t);
        String[] toks = t.split("\\s+");
        // Character offset of the first numeral, or MAX_VALUE when there is none, so any word run
        // wins.
        int digitStart = digits.find() ? digits.start() : Integer.MAX_VALUE;
        // offset counts characters up to token i, assuming one separator character per token.
        int wordIndex = -1, wordEnd = -1, offset = 0;
        for (int i = 0; i < toks.length; i++) {
            // A run may contain "point" but cannot begin with it.
            if (isNumberWord(toks[i]) && !toks[i].equals("point")) {
                wordIndex = i;
                wordEnd = i;
                while (wordEnd < toks.length && isNumberWord(toks[wordEnd])) wordEnd++;
                break;
            }
            offset += toks[i].length() + 1;
        }
        int wordStartOffset = wordIndex == -1 ? Integer.MAX_VALUE : offset;
        if (digitStart == Integer.MAX_VALUE && wordIndex == -1) return null;
        Double parsed = null;
        // Whichever number starts earlier in the text wins; on a tie the numeral is used.
        if (digitStart <= wordStartOffset) {
            // The earlier find() advanced the matcher, so reset before find() returns that same
            // first numeral.
            digits.reset();
            if (digits.find()) {
                try { parsed = Double.parseDouble(digits.group()); } catch (Exception ignored) {}
            }
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = wordIndex; i < wordEnd; i++) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(toks[i]);
            }
            // Only the contiguous run of number words is parsed, e.g. "four four one point two
            // five" gives 441.25.
            parsed = wordsToNumber(sb.toString());
        }
        return parsed;
    }

    /**
     * Parse {@code text} as a number. Accepts digits ("1060"), decimals
     * ("437.2") and number words ("four three seven").
     * Returns null if nothing numeric can be recovered.
     */
    public static Double wordsToNumber(String text) {
        if (text == null) return null;
        String t = text.toLowerCase().replace('-', ' ').trim();
        if (t.isEmpty()) return null;

        Matcher m = NUMERAL.matcher(t);
        // The whole string must be a numeral; "tune 437" falls through to the word path.
        if (m.matches()) {
            try { return Double.parseDouble(t); } catch (Exception e) { return null; }
        }

        String[] tokens = t.split("\\s+");
        List<String> words = new ArrayList<>();
        for (String tok : tokens) {
            // Non-number tokens are dropped, so "tune to four three" keeps "four three".
            if (isNumberWord(tok)) words.add(tok);
        }
        if (words.isEmpty()) {
            // No recognizable number words at all. As a last resort, pull a
            // digit group out of a mixed token like "eleven00".
            Matcher dig = NUMERAL.matcher(t);
            if (dig.find()) {
                try { return Double.parseDouble(dig.group()); } catch (Exception ignored) {}
            }
            return null;
        }

        // Only the first "point" splits. A later one is not in UNIT and is skipped in the
        // fraction.
        int point = words.indexOf("point");
        List<String> intWords = point < 0 ? words : words.subList(0, point);
        List<String> fracWords = point < 0 ? Collections.emptyList()
                : words.subList(point + 1, words.size());

        // An empty integer part parses as 0, so "point five" gives 0.5.
        Long whole = parseIntPart(intWords);
        if (whole == null) return null;
        if (fracWords.isEmpty()) return (double) whole;

        StringBuilder frac = new StringBuilder();
        for (String w : fracWords) {
            Long v = UNIT.get(w);
            // Only 0-9 words form decimals. "twenty" in "point twenty five" is skipped, giving .5.
            if (v != null && v <= 9) frac.append(v);
        }
        if (frac.length() == 0) return (double) whole;
        try {
            return Double.parseDouble(whole + "." + frac);
        } catch (Exception e) {
            return (double) whole;
        }
    }

    private static Long parseIntPart(List<String> words) {
        // An empty list counts as zero.
        if (words.isEmpty()) return 0L;

        // Digit-by-digit: a run of 0-9 words like "three seven zero zero" is
        // appended into one digit string. Requires at least two words.
        boolean allSmall = words.size() > 1;
        for (String w : words) if (!isSingleDigitWord(w)) { allSmall = false; break; }
        if (allSmall) {
            StringBuilder sb = new StringBuilder();
            for (String w : words) sb.append(UNIT.get(w));
            // A run too long for a long falls through to the grammar below. Leading zeros are
            // lost: "zero seven" gives 7.
            try { return Long.parseLong(sb.toString()); } catch (Exception ignored) {}
        }

        // General english number grammar: "two thousand four hundred".
        long total = 0, current = 0;
        String prev = null;
        for (String w : words) {
            // A tens word right after a unit or teen word ("four twenty") is
            // not English number grammar, so give up.
            if (prev != null && TENS.containsKey(w) && UNIT.containsKey(prev)) {
                return null;
            }
            if (SCALE.containsKey(w)) {
                long scale = SCALE.get(w);
                if (scale == 100) {
                    // "hundred" multiplies the pending group, and a bare "hundred" means 100:
                    // "three hundred twenty" gives 320.
                    current = (current == 0 ? 1 : current) * scale;
                } else {
                    // Larger scales close the group into total: "two thousand four hundred" gives
                    // 2000 + 400 = 2400.
                    if (current == 0) current = 1;
                    total += current * scale;
                    current = 0;
                }
            } else if (TENS.containsKey(w)) {
                current += TENS.get(w);
            } else if (UNIT.containsKey(w)) {
                current += UNIT.get(w);
            }
            prev = w;
        }
        return total + current;
    }
}
