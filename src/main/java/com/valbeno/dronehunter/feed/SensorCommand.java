/*
 * Builds immutable sensor commands through static factories and checks and serializes them for
 * sending. Each FOCUS_SENSORS factory starts a params object with focusParams, adds its own
 * fields, and finishes through focus, which fixes NORMAL priority, a 900 s lifetime and a required
 * ack. setStealth builds its own params without a cmd_type. A caller is expected to run validate,
 * which returns a reason string or null, before posting toJson.
 */
package com.valbeno.dronehunter.feed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Builds a C2 sensor command. All builder methods are pure, with no android deps.
 *
 * <p>Shape: {@code {type, priority, target_gateway_id, target_sensor_ids:[], params:{cmd_type,...},
 * issuer, issued_at, expires_at, require_ack}} — note NO top-level {@code cmd_type}; the dispatched
 * op is in {@code params.cmd_type} only.
 */
public final class SensorCommand {

    /**
     * Top-level command types; validate rejects any type other than these two.
     */
    public static final String TYPE_FOCUS_SENSORS = "FOCUS_SENSORS";
    public static final String TYPE_SET_STEALTH = "SET_STEALTH";

    /**
     * Values carried only in params.cmd_type; validate's FOCUS_SENSORS branch accepts exactly
     * these seven.
     */
    public static final String CMD_REPORT_STATUS = "REPORT_STATUS";
    public static final String CMD_NETWORK_SCAN_DUMP = "NETWORK_SCAN_DUMP";
    public static final String CMD_SET_THRESHOLD = "SET_THRESHOLD";
    public static final String CMD_ENTER_STEALTH = "ENTER_STEALTH";
    public static final String CMD_EXIT_STEALTH = "EXIT_STEALTH";
    public static final String CMD_FOCUS_FREQ = "FOCUS_FREQ";
    public static final String CMD_SET_TX_POWER = "SET_TX_POWER";

    /**
     * Every factory here uses NORMAL; validate still accepts any of the four.
     */
    public static final String PRIORITY_CRITICAL = "CRITICAL";
    public static final String PRIORITY_HIGH = "HIGH";
    public static final String PRIORITY_NORMAL = "NORMAL";
    public static final String PRIORITY_LOW = "LOW";

    /** Default command lifetime in seconds. */
    static final long DEFAULT_TTL_S = 900;
    /** Longest allowed command lifetime (24h). */
    static final long MAX_TTL_S = 86400;

    private final String type;
    private final String priority;
    private final String targetGatewayId;
    private final JsonObject params;
    private final String issuer;
    /**
     * Epoch seconds. The factories set expiresAtS to issuedAtS + DEFAULT_TTL_S, so nowS 1000 gives
     * an expiry of 1900.
     */
    private final long issuedAtS;
    private final long expiresAtS;
    private final boolean requireAck;
    private final String label;

    private SensorCommand(String type, String priority, String targetGatewayId, JsonObject params,
                          String issuer, long issuedAtS, long expiresAtS, boolean requireAck, String label) {
        this.type = type;
        this.priority = priority;
        this.targetGatewayId = targetGatewayId;
        this.params = params;
        this.issuer = issuer;
        this.issuedAtS = issuedAtS;
        this.expiresAtS = expiresAtS;
        this.requireAck = requireAck;
        this.label = label;
    }

    /** Human label for the sheet/history line, e.g. "Report status". */
    public String label() { return label; }

    public String targetGatewayId() { return targetGatewayId; }

    /**
     * Needs no extra params, so the command carries only cmd_type inside params.
     */
    public static SensorCommand reportStatus(String gw, String issuer, long nowS) {
        return focus(gw, issuer, nowS, "Report status", focusParams(CMD_REPORT_STATUS));
    }

    public static SensorCommand networkScanDump(String gw, String issuer, long nowS) {
        return focus(gw, issuer, nowS, "Scan networks", focusParams(CMD_NETWORK_SCAN_DUMP));
    }

    /**
     * Focus the sensor on one frequency. {@code chanHint} is passed through to the firmware as its
     * channel hint; {@code freqMhz} is the point.
     */
    public static SensorCommand focusFreq(String gw, String issuer, long nowS,
                                          double freqMhz, int durationSec, int chanHint) {
        // The param keys are the names validate reads back; for FOCUS_FREQ it range-checks
        // freq_mhz.
        JsonObject p = focusParams(CMD_FOCUS_FREQ);
        p.addProperty("freq_mhz", freqMhz);
        p.addProperty("duration_sec", durationSec);
        p.addProperty("chan_hint", chanHint);
        // Locale.US keeps a dot decimal separator whatever the device locale, so 433.92 gives the
        // label "Focus 433.920 MHz".
        return focus(gw, issuer, nowS, String.format(Locale.US, "Focus %.3f MHz", freqMhz), p);
    }

    public static SensorCommand setThreshold(String gw, String issuer, long nowS, int modelId, int thresholdPct) {
        JsonObject p = focusParams(CMD_SET_THRESHOLD);
        p.addProperty("model_id", modelId);
        p.addProperty("threshold_pct", thresholdPct);
        // validate later requires thresholdPct to fall in 0–100; the factory itself does not clamp
        // it.
        return focus(gw, issuer, nowS, "Set threshold " + thresholdPct + "%", p);
    }

    public static SensorCommand setTxPower(String gw, String issuer, long nowS, int txPowerDbm) {
        JsonObject p = focusParams(CMD_SET_TX_POWER);
        p.addProperty("tx_power_dbm", txPowerDbm);
        return focus(gw, issuer, nowS, "Set TX power " + txPowerDbm + " dBm", p);
    }

    /** Sensor-side stealth: enable with a TX power and duration, disable without them. */
    public static SensorCommand setStealth(String gw, String issuer, long nowS,
                                           boolean enable, int txPowerDbm, int durationMin) {
        // No cmd_type here, so validate skips the FOCUS_SENSORS checks and only looks at enable
        // and tx_power_dbm.
        JsonObject p = new JsonObject();
        p.addProperty("enable", enable);
        // When disabling, txPowerDbm and durationMin are dropped, and validate then skips the
        // power range check.
        if (enable) {
            p.addProperty("tx_power_dbm", txPowerDbm);
            p.addProperty("duration_min", durationMin);
        }
        return new SensorCommand(TYPE_SET_STEALTH, PRIORITY_NORMAL, gw, p, issuer,
                nowS, nowS + DEFAULT_TTL_S, true, enable ? "Enter stealth" : "Exit stealth");
    }

    /**
     * Common path for every focus-style factory, so all of them share the same type, priority,
     * lifetime and ack flag.
     */
    private static SensorCommand focus(String gw, String issuer, long nowS, String label, JsonObject params) {
        return new SensorCommand(TYPE_FOCUS_SENSORS, PRIORITY_NORMAL, gw, params, issuer,
                nowS, nowS + DEFAULT_TTL_S, true, label);
    }

    private static JsonObject focusParams(String cmdType) {
        JsonObject p = new JsonObject();
        p.addProperty("cmd_type", cmdType);
        return p;
    }

    /** The POST body; {@code target_sensor_ids} is always sent empty. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("priority", priority);
        o.addProperty("target_gateway_id", targetGatewayId);
        // Only the gateway id addresses the command.
        o.add("target_sensor_ids", new JsonArray());
        o.add("params", params);
        o.addProperty("issuer", issuer);
        o.addProperty("issued_at", issuedAtS);
        o.addProperty("expires_at", expiresAtS);
        o.addProperty("require_ack", requireAck);
        return o;
    }

    /**
     * Pre-flight checks before sending. Returns a reason string, or {@code null} when the command
     * is fine to send.
     */
    public String validate() {
        // Checks run in a fixed order and the first failure is returned, so a bad type is reported
        // even if later fields are also wrong.
        if (!TYPE_FOCUS_SENSORS.equals(type) && !TYPE_SET_STEALTH.equals(type)) return "unsupported command type " + type;
        if (!PRIORITY_CRITICAL.equals(priority) && !PRIORITY_HIGH.equals(priority)
                && !PRIORITY_NORMAL.equals(priority) && !PRIORITY_LOW.equals(priority)) return "bad priority " + priority;
        if (targetGatewayId == null || targetGatewayId.trim().isEmpty()) return "no target sensor";
        if (issuer == null || issuer.trim().isEmpty()) return "no issuer";
        if (params == null) return "no params";
        // A zero or negative timestamp fails before the TTL math is done.
        if (issuedAtS <= 0 || expiresAtS <= 0) return "timestamps must be positive epoch seconds";
        // With the factories' values, ttl is 900, which passes both the >0 and ≤86400 checks.
        long ttl = expiresAtS - issuedAtS;
        if (ttl <= 0) return "expiry must be after issue";
        if (ttl > MAX_TTL_S) return "expiry more than 24h out";
        if (TYPE_FOCUS_SENSORS.equals(type)) {
            if (!params.has("cmd_type") || params.get("cmd_type").isJsonNull()) return "FOCUS_SENSORS needs a cmd_type";
            String ct = params.get("cmd_type").getAsString();
            // Only the command types the firmware dispatches are accepted.
            if (!CMD_REPORT_STATUS.equals(ct) && !CMD_NETWORK_SCAN_DUMP.equals(ct)
                    && !CMD_FOCUS_FREQ.equals(ct) && !CMD_SET_THRESHOLD.equals(ct)
                    && !CMD_ENTER_STEALTH.equals(ct) && !CMD_EXIT_STEALTH.equals(ct)
                    && !CMD_SET_TX_POWER.equals(ct)) {
                return "cmd_type not dispatched by firmware: " + ct;
            }
            if (CMD_FOCUS_FREQ.equals(ct)) {
                // The -1 default lies outside every range below, so a missing, null or non-numeric
                // value is rejected. For example, an absent freq_mhz reads as -1, which is below
                // 150.
                double f = num(params, "freq_mhz", -1);
                // 150–960 MHz inclusive.
                if (f < 150 || f > 960) return "freq_mhz out of range (150–960 MHz)";
            } else if (CMD_SET_TX_POWER.equals(ct)) {
                double p = num(params, "tx_power_dbm", -1);
                if (p < 2 || p > 22) return "tx_power_dbm out of range (2–22 dBm)";
            } else if (CMD_SET_THRESHOLD.equals(ct)) {
                double t = num(params, "threshold_pct", -1);
                if (t < 0 || t > 100) return "threshold_pct out of range (0–100)";
            } else if (CMD_ENTER_STEALTH.equals(ct)) {
                // An ENTER_STEALTH sent as a focus command must carry tx_power_dbm in params, with
                // the same 2–22 dBm bounds as SET_TX_POWER.
                double p = num(params, "tx_power_dbm", -1);
                if (p < 2 || p > 22) return "tx_power_dbm out of range (2–22 dBm)";
            }
        }
        // The power check applies only when enable is present and true. A SET_STEALTH with enable
        // false or absent passes with no power field.
        if (TYPE_SET_STEALTH.equals(type) && params.has("enable") && params.get("enable").getAsBoolean()) {
            double p = num(params, "tx_power_dbm", -1);
            if (p < 2 || p > 22) return "tx_power_dbm out of range (2–22 dBm)";
        }
        return null;
    }

    /**
     * Returns dflt when params is null, the key is absent or JSON null, the value cannot be read
     * as a number (the exception is swallowed), or it is NaN or infinite. Callers therefore only
     * ever see a finite number.
     */
    private static double num(JsonObject p, String k, double dflt) {
        if (p == null || !p.has(k) || p.get(k).isJsonNull()) return dflt;
        try {
            double v = p.get(k).getAsDouble();
            return Double.isFinite(v) ? v : dflt;
        } catch (Exception e) {
            return dflt;
        }
    }
}
