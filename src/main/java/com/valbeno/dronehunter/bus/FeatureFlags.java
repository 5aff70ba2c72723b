/*
 * Stores one on/off switch per named key in a private SharedPreferences file, always reached
 * through the application context. Reads default to true, so a flag that was never written counts
 * as enabled, and writes go through apply().
 */
package com.valbeno.dronehunter.bus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tiny SharedPreferences-backed feature flags. Defaults are all ON.
 */
public final class FeatureFlags {

    /**
     * These strings are the stored preference keys, so renaming one makes existing installs read
     * that feature as never set, which means enabled.
     */
    public static final String F_ADSB           = "tierA_adsb";
    public static final String F_AIRBAND        = "tierA_airband";
    public static final String F_BLE_RID        = "tierA_ble_rid";
    public static final String F_WIFI_RID       = "tierA_wifi_rid";
    public static final String F_BLE_VENDOR     = "tierA_ble_vendor";
    public static final String F_GNSS_INTEGRITY = "tierA_gnss";
    public static final String F_CELL_TOWER     = "tierA_cell";
    public static final String F_BAROMETER      = "tierA_baro";

    public static final String F_VOR            = "tierB_vor";
    public static final String F_ELT            = "tierB_elt";
    public static final String F_VDL2           = "tierB_vdl2";
    public static final String F_ACARS          = "tierB_acars";
    public static final String F_JAERO          = "tierB_jaero";
    public static final String F_MODES_MIL      = "tierB_modes_mil";
    public static final String F_MAVLINK        = "tierB_mavlink";
    public static final String F_CROSSFIRE      = "tierB_crossfire";
    public static final String F_ACOUSTIC       = "tierB_acoustic";
    public static final String F_RTL433         = "tierB_rtl433";

    /**
     * Holds all 18 keys above; a new flag constant must also be added here by hand to appear to
     * code that iterates this array.
     */
    public static final String[] ALL_FLAGS = new String[]{
            F_ADSB, F_AIRBAND, F_BLE_RID, F_WIFI_RID, F_BLE_VENDOR,
            F_GNSS_INTEGRITY, F_CELL_TOWER, F_BAROMETER,
            F_VOR, F_ELT, F_VDL2, F_ACARS, F_JAERO, F_MODES_MIL,
            F_MAVLINK, F_CROSSFIRE, F_ACOUSTIC, F_RTL433
    };

    private static final String PREFS = "cg_dronehunter_features";

    private FeatureFlags() {}

    /**
     * The default true also applies to any key never set, including a misspelled one.
     */
    public static boolean enabled(Context ctx, String flag) {
        return prefs(ctx).getBoolean(flag, true);
    }

    /**
     * apply() updates the in-memory preferences at once and writes the file in the background, so
     * a later enabled() call sees the new value though no success result is returned.
     */
    public static void set(Context ctx, String flag, boolean v) {
        prefs(ctx).edit().putBoolean(flag, v).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
