/*
 * Turns a setup link into a checked map of preference values plus warnings for the user, without
 * writing anything itself. parse checks the scheme and host, splits the raw query on '&',
 * percent-decodes each name and value separately, trims the value and hands it to accept. accept
 * routes by name to a pattern, to baseUrl or to sensors. Only values that pass reach toWrite; each
 * rejected value adds one warning and parsing moves on to the next pair. The class holds no state
 * between calls.
 */
package com.valbeno.dronehunter.config;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a setup link into the settings {@code ConfigureActivity} shows and, after the user
 * consents, writes (all with {@code putString} into {@code cgdh_relay}).
 *
 * <p>Link format: {@code cgdh://setup?<key>=<value>&<key>=<value>...}, values percent-encoded
 * (form encoding: a literal {@code +} must be sent as {@code %2B}).
 * Each parameter name is the preference key it sets:
 * <ul>
 *   <li>{@code c2_base}: command server, {@code https://host[:port]} (a bare host gets https://)</li>
 *   <li>{@code c2_op_session}, {@code c2_op_callsign}: operator session token and callsign</li>
 *   <li>{@code status_token}: bearer key of the LAN sensors; {@code interop_token}: the key sensors
 *       report to C2 with</li>
 *   <li>{@code ble_pin}: BLE sensor operator PIN (4–12 digits)</li>
 *   <li>{@code status_sensors}: LAN sensors to poll, {@code host[:port]} or http(s) URLs separated
 *       by commas</li>
 *   <li>{@code assess_base}, {@code assess_token}: artifact assessment server and key</li>
 *   <li>{@code feed_token}: key of this phone's {@code /api/picture}</li>
 *   <li>{@code waveforge_base}, {@code waveforge_key}: RF classifier server and key</li>
 *   <li>{@code rtl_tcp}: an rtl_tcp server to use as the SDR, {@code host:port}</li>
 * </ul>
 * Example: {@code cgdh://setup?c2_base=c2.example&c2_op_callsign=ALPHA1&c2_op_session=tok&status_sensors=192.168.1.20,192.168.1.21:8080}.
 * A parameter that is unknown, empty or malformed is left out and named in a warning; the rest
 * of the link still applies.
 */
public final class ConfigureLink {

    /** What a link sets up. */
    public static final class Config {
        /** True when at least one setting is usable. */
        public boolean any;
        /** Human-readable notes on the parts that were left out; never null. */
        public final List<String> warnings = new ArrayList<>();
        /** Preference key → string value, in link order. */
        public final Map<String, String> toWrite = new LinkedHashMap<>();
    }

    /**
     * The C2 servers the code names as its defaults (C2Ingest/Publisher/Beacon, C2Session,
     * ConfigureActivity). A LAN sensor is handed a C2 key, so it is only pointed at one of these.
     */
    private static final Set<String> APPROVED_C2 = new HashSet<>(Arrays.asList(
            "c2.example", "c2.relay.example", "c2.relay-host.example"));

    /**
     * Allows printable ASCII from '!' to '~', so no spaces or control characters, and 1 to 512 of
     * them.
     */
    private static final Pattern TOKEN = Pattern.compile("[\\x21-\\x7e]{1,512}");
    private static final Pattern CALLSIGN = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    private static final Pattern PIN = Pattern.compile("\\d{4,12}");
    /**
     * The port is required here, written as 1 to 5 digits.
     */
    private static final Pattern RTL_TCP = Pattern.compile("[A-Za-z0-9.-]+:\\d{1,5}");
    /**
     * Group 1 holds the optional ':port' so that sensors can range-check it with portOk.
     */
    private static final Pattern HOST_PORT = Pattern.compile("[A-Za-z0-9.-]+(:\\d{1,5})?");

    private ConfigureLink() {}

    /** True when {@code host} is one of the approved C2 servers (case-insensitive). */
    public static boolean isApprovedC2Host(String host) {
        if (host == null) return false;
        // Example: ' C2.Example. ' becomes 'c2.example', because one trailing dot, the absolute
        // DNS form, is stripped.
        String h = host.trim().toLowerCase(Locale.US);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return APPROVED_C2.contains(h);
    }

    /** Parses a link's data string; an empty one gives an empty config with no warnings. */
    public static Config parse(String link) {
        Config c = new Config();
        String s = link == null ? "" : link.trim();
        if (s.isEmpty()) return c;
        URI u;
        try {
            u = new URI(s);
        } catch (Exception e) {
            c.warnings.add("The link could not be read.");
            return c;
        }
        if (!"cgdh".equalsIgnoreCase(u.getScheme()) || !"setup".equalsIgnoreCase(u.getHost())) {
            c.warnings.add("This is not a setup link.");
            return c;
        }
        // The raw query keeps escapes intact, so an encoded '&' (%26) or '=' (%3D) inside a value
        // does not split the pair.
        String q = u.getRawQuery();
        if (q == null || q.isEmpty()) {
            c.warnings.add("The setup link carries no settings.");
            return c;
        }
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // A pair with no '=' gets an empty value and is skipped below with an 'is empty'
            // warning.
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            // decode gives null for a malformed escape such as '%G1'; the whole pair is then
            // dropped, even when only the value is bad.
            if (key == null || value == null) {
                c.warnings.add("A setting in the link is badly encoded and was skipped.");
                continue;
            }
            // Only the value is trimmed; a key with spaces matches no case in accept and is
            // reported as unknown.
            value = value.trim();
            if (value.isEmpty()) {
                c.warnings.add("'" + key + "' is empty and was skipped.");
                continue;
            }
            String v = accept(key, value, c.warnings);
            // A repeated key overwrites the earlier value but keeps the position of its first
            // occurrence, as LinkedHashMap does.
            if (v != null) c.toWrite.put(key, v);
        }
        c.any = !c.toWrite.isEmpty();
        return c;
    }

    /** The value to store for {@code key}, or null (with a warning) when it is unusable. */
    private static String accept(String key, String value, List<String> warnings) {
        switch (key) {
            case "c2_base": {
                String base = baseUrl(value);
                if (base == null) { warnings.add("The command server address is not a web address."); return null; }
                // base has already parsed as a URI, so create does not throw here. An unapproved
                // host is still stored; the warning only informs the user.
                String host = URI.create(base).getHost();
                if (!isApprovedC2Host(host)) {
                    warnings.add("Command server " + host + " is not an approved server: sensors will not report to it.");
                }
                return base;
            }
            case "assess_base":
            case "waveforge_base": {
                String base = baseUrl(value);
                if (base == null) warnings.add("'" + key + "' is not a web address and was skipped.");
                return base;
            }
            case "c2_op_callsign":
                // The callsign is stored in upper case: 'alpha_1' becomes 'ALPHA_1'.
                if (CALLSIGN.matcher(value).matches()) return value.toUpperCase(Locale.US);
                warnings.add("The callsign may only hold letters, digits, '-' and '_' (up to 32).");
                return null;
            case "ble_pin":
                if (PIN.matcher(value).matches()) return value;
                warnings.add("The sensor PIN must be 4 to 12 digits.");
                return null;
            case "status_sensors":
                // Returns the cleaned list, or null when no entry passes.
                return sensors(value, warnings);
            case "rtl_tcp":
                if (RTL_TCP.matcher(value).matches()) return value;
                warnings.add("The rtl_tcp server must be host:port.");
                return null;
            case "c2_op_session":
            case "status_token":
            case "interop_token":
            case "assess_token":
            case "feed_token":
            case "waveforge_key":
                if (TOKEN.matcher(value).matches()) return value;
                warnings.add("'" + key + "' is not a usable key (spaces or over 512 characters).");
                return null;
            default:
                warnings.add("Unknown setting '" + key + "' was ignored.");
                return null;
        }
    }

    /** {@code value} as {@code http(s)://host[:port][/path]} without a trailing slash, or null. */
    private static String baseUrl(String value) {
        String v = value;
        String lower = v.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            if (lower.contains("://")) return null;
            v = "https://" + v;
        }
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        try {
            URI u = new URI(v);
            // Rejects a value where URI finds no host, or finds a query string or user info such
            // as 'user@'.
            if (u.getHost() == null || u.getQuery() != null || u.getUserInfo() != null) return null;
        } catch (Exception e) {
            return null;
        }
        return v;
    }

    /** The usable entries of a sensor list, joined with ", "; null when none is usable. */
    private static String sensors(String value, List<String> warnings) {
        List<String> ok = new ArrayList<>();
        // Form decoding has already turned '+' into a space, so '+' also acts as a separator,
        // along with commas, semicolons and whitespace.
        for (String tok : value.split("[,;\\s]+")) {
            if (tok.isEmpty()) continue;
            String lower = tok.toLowerCase(Locale.US);
            boolean url = lower.startsWith("http://") || lower.startsWith("https://");
            // For a URL, only host[:port] remains once the scheme and trailing slashes are
            // removed, so a URL with a path fails the pattern.
            String hostPort = url ? tok.substring(tok.indexOf("://") + 3).replaceAll("/+$", "") : tok;
            Matcher m = HOST_PORT.matcher(hostPort);
            boolean good = m.matches() && (m.group(1) == null || portOk(m.group(1).substring(1)));
            // Duplicates are dropped by exact, case-sensitive text; each token is kept as written,
            // scheme included.
            if (good) { if (!ok.contains(tok)) ok.add(tok); }
            else warnings.add("Sensor '" + tok + "' is not a host or address and was skipped.");
        }
        // Entries are joined with ', ', a form that the split above reads back into the same
        // entries.
        return ok.isEmpty() ? null : String.join(", ", ok);
    }

    private static boolean portOk(String p) {
        // At most 5 digits reach this point, so parseInt cannot overflow.
        int port = Integer.parseInt(p);
        return port >= 1 && port <= 65535;
    }

    private static String decode(String s) {
        try {
            // The charset-name overload declares a checked exception, and a malformed escape
            // throws IllegalArgumentException; both cases end as null.
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return null;
        }
    }
}
