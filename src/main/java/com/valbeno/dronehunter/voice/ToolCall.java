package com.valbeno.dronehunter.voice;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One structured command the operator asked for: a verb plus its arguments.
 * {@link RadioCommandBus} consumes it, so the executor never cares where
 * the command came from.
 *
 * Arguments are plain string-to-string; frequencies are passed as decimal Hz.
 */
public final class ToolCall {
    public final String name;
    public final Map<String, String> args;
    /** How confident the parser was in this command. */
    public final double confidence;

    public ToolCall(String name, Map<String, String> args, double confidence) {
        this.name = name;
        // A null map becomes an empty one. A given map is stored by reference, not copied, so
        // later changes show through.
        this.args = args == null ? new LinkedHashMap<String, String>() : args;
        this.confidence = confidence;
    }

    /** Builds a call with args from alternating key/value pairs. */
    public static ToolCall of(String name, double confidence, String... kv) {
        Map<String, String> a = new LinkedHashMap<>();
        // A trailing key with no value is ignored, and a repeated key keeps its last value.
        for (int i = 0; i + 1 < kv.length; i += 2) a.put(kv[i], kv[i + 1]);
        return new ToolCall(name, a, confidence);
    }

    public String arg(String k) { return args.get(k); }

    public String arg(String k, String fallback) {
        String v = args.get(k);
        return v != null ? v : fallback;
    }

    /**
     * A missing key, a null value or out-of-range text all yield the fallback; the same holds for
     * the two parsers below.
     */
    public long argLong(String k, long fallback) {
        try { return Long.parseLong(args.get(k)); } catch (Exception e) { return fallback; }
    }

    public int argInt(String k, int fallback) {
        try { return Integer.parseInt(args.get(k)); } catch (Exception e) { return fallback; }
    }

    public double argDouble(String k, double fallback) {
        try { return Double.parseDouble(args.get(k)); } catch (Exception e) { return fallback; }
    }

    /**
     * True even when the key maps to null.
     */
    public boolean has(String k) { return args.containsKey(k); }

    @Override
    public String toString() {
        // Locale.US keeps the decimal separator a dot.
        return "ToolCall{" + name + " " + args + " conf=" + String.format(Locale.US, "%.2f", confidence) + "}";
    }
}
