package com.valbeno.dronehunter.net;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/** Resolves the vendor for a MAC address using the IEEE OUI registry.
 *
 *  <p>The first three octets of a MAC form the Organizationally Unique
 *  Identifier assigned to the radio manufacturer; this maps that to the
 *  registered organization name.
 *
 *  <p>Loaded lazily once from {@code assets/oui.txt}. The load is
 *  asynchronous and query methods return null until it completes, so
 *  callers never block on it.
 */
public final class OuiDatabase {

    private static final String TAG = "OuiDatabase";
    private static final OuiDatabase INSTANCE = new OuiDatabase();

    /** OUI (first 3 octets, packed into the low 24 bits of an int) ->
     *  organization name. Null until the asset has been read. */
    private volatile Map<Integer, String> table;

    /** True while the background load is in flight (so a second init() is
     *  a no-op). */
    private volatile boolean loading;

    public static OuiDatabase get() { return INSTANCE; }

    private OuiDatabase() { }

    public boolean isLoaded() { return table != null; }

    /** Kicks off a background load of {@code assets/oui.txt}. Safe to call
     *  from onCreate; cheap to call repeatedly (no-op once loaded or while
     *  in flight). The app context is held only for the asset read. */
    public synchronized void init(final Context ctx) {
        if (table != null || loading) return;
        // A failed load clears loading while table is still null, so a later init() starts a fresh
        // attempt.
        loading = true;
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            Map<Integer, String> m = new HashMap<>(65536);
            try (InputStream in = app.getAssets().open("oui.txt");
                 BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = br.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // Require exactly the 6-hex-digit OUI field before the
                    // first tab, matching the 6-digit key ouiOf builds; other
                    // lines are skipped entirely.
                    if (tab != 6) continue;
                    try {
                        // Non-hex text in the first six characters throws, and only that line is
                        // skipped.
                        int oui = Integer.parseInt(line.substring(0, 6), 16);
                        // A repeated OUI keeps the name from its last line.
                        m.put(oui, line.substring(tab + 1));
                    } catch (NumberFormatException ignored) { }
                }
                // Published only after the whole file is parsed, so vendor() sees either null or
                // the complete map.
                table = m;
                Log.i(TAG, "OUI registry loaded: " + m.size() + " vendors");
            } catch (Throwable t) {
                Log.e(TAG, "OUI load failed", t);
            } finally {
                loading = false;
            }
        }, "oui-load").start();
    }

    /** @return the IEEE vendor for {@code mac}, or null if unknown / not
     *  loaded / mac is malformed. Never throws. */
    public String vendor(String mac) {
        // The volatile field is read once so the null check and the lookup use the same map.
        Map<Integer, String> t = table;
        if (t == null || mac == null) return null;
        int oui = ouiOf(mac);
        return oui < 0 ? null : t.get(oui);
    }

    /** @return true if the address is *locally administered* (bit 0x02 set
     *  in the first octet) — typically a randomized/private MAC rather than
     *  one assigned by a hardware vendor. The multicast bit (0x01) is not
     *  considered. */
    public static boolean isRandomized(String mac) {
        int first = firstOctet(mac);
        // Bit 0x02 is set when the first octet's second hex digit is 2, 3, 6, 7, A, B, E or F,
        // e.g. "02:..." or "DA:...".
        return first >= 0 && (first & 0x02) != 0;
    }

    /** Packs the first three octets of {@code mac} into a 24-bit int, or
     *  -1 if fewer than six hex digits are present. Non-hex characters
     *  (separators) are ignored, in any case. */
    private static int ouiOf(String mac) {
        String hex = hexOnly(mac);
        if (hex.length() < 6) return -1;
        try {
            // Example: "00:1a:2b:33:44:55" becomes "001A2B", then 0x001A2B. Colons, dashes or no
            // separators give the same key.
            return Integer.parseInt(hex.substring(0, 6), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int firstOctet(String mac) {
        String hex = hexOnly(mac);
        // Fewer than two hex digits, including empty input, gives -1, which isRandomized treats as
        // not randomized.
        if (hex.length() < 2) return -1;
        try {
            return Integer.parseInt(hex.substring(0, 2), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String hexOnly(String mac) {
        StringBuilder sb = new StringBuilder(12);
        // Stops at 12 digits, the length of a full 48-bit MAC; callers read only the first 2 or 6.
        for (int i = 0; i < mac.length() && sb.length() < 12; i++) {
            char c = mac.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
                sb.append(c);
            }
        }
        return sb.toString().toUpperCase();
    }
}
