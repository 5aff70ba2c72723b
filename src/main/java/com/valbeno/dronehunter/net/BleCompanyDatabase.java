package com.valbeno.dronehunter.net;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/** Resolves the 16-bit Bluetooth SIG *company identifier* found in BLE
 *  manufacturer-specific advertisement data to the company's name.
 *
 *  <p>Where {@link OuiDatabase} attributes the *radio* by MAC, this
 *  attributes the company a beacon puts in its scan data.
 *
 *  <p>Loaded once in the background from {@code assets/ble_company_ids.txt}
 *  (one "decimal-id TAB name" entry per line).
 */
public final class BleCompanyDatabase {

    private static final String TAG = "BleCompanyDatabase";
    private static final BleCompanyDatabase INSTANCE = new BleCompanyDatabase();

    /** company-id -> company name. Null until loaded. */
    private volatile Map<Integer, String> table;
    private volatile boolean loading;

    public static BleCompanyDatabase get() { return INSTANCE; }

    private BleCompanyDatabase() { }

    public boolean isLoaded() { return table != null; }

    /** Kicks off a background load. Safe to call from onCreate. No-op if
     *  already loaded or loading. */
    public synchronized void init(final Context ctx) {
        // A failed load leaves table null and clears loading in the finally block, so a later
        // init() starts a fresh attempt.
        if (table != null || loading) return;
        loading = true;
        // The thread holds the application context rather than the caller's, which may be an
        // Activity.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            Map<Integer, String> m = new HashMap<>(4096);
            try (InputStream in = app.getAssets().open("ble_company_ids.txt");
                 BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = br.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // Skips lines with no tab (-1) or an empty id field (0); a non-numeric id is
                    // dropped by the catch below.
                    if (tab <= 0) continue;
                    try {
                        int id = Integer.parseInt(line.substring(0, tab));
                        // A repeated id keeps the name from its last line.
                        m.put(id, line.substring(tab + 1));
                    } catch (NumberFormatException ignored) { }
                }
                // Published only after the whole file is parsed, so vendor() sees either null or
                // the complete map.
                table = m;
                Log.i(TAG, "BLE company-ID registry loaded: " + m.size() + " vendors");
            } catch (Throwable t) {
                Log.e(TAG, "BLE company-ID load failed", t);
            } finally {
                loading = false;
            }
        }, "ble-company-load").start();
    }

    /** @return the SIG company name for {@code id}, or null if not loaded /
     *  unknown. Never throws. */
    public String vendor(int id) {
        // The volatile field is read once so the null check and the lookup use the same map.
        Map<Integer, String> t = table;
        if (t == null) return null;
        return t.get(id);
    }
}
