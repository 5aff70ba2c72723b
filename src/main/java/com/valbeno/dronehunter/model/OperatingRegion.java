package com.valbeno.dronehunter.model;

import java.util.Locale;

// Decides whether the app is operating in the Americas, from the last known
// position or, without one, from the locale's country code.
public final class OperatingRegion {

    private OperatingRegion() {}

    // NaN means no position has been set yet.
    private static volatile double lat = Double.NaN;
    private static volatile double lon = Double.NaN;

    public static void setPosition(double latitude, double longitude) {
        // Exactly (0,0) counts as no fix, so that point is never stored and the previous position
        // stays.
        if (latitude == 0d && longitude == 0d) return;  // "no fix" sentinel, ignore
        lat = latitude;
        lon = longitude;
    }

    // With a known position, anything west of -30° longitude counts as the
    // Americas; otherwise the country code decides.
    public static boolean inAmericas(double latitude, double longitude, String countryCode) {
        // Only NaN means no position, and latitude plays no other part. For example, longitude -74
        // gives true and 2.3 gives false.
        boolean hasLiveFix = !Double.isNaN(latitude) && !Double.isNaN(longitude);
        if (hasLiveFix) {
            return longitude < -30.0;
        }
        if (countryCode == null) return false;
        // Locale.US keeps the uppercase mapping independent of the device language. Codes not
        // listed, including an empty one, give false.
        switch (countryCode.toUpperCase(java.util.Locale.US)) {
            case "US": case "CA": case "MX": case "BR": case "AR":
            case "CL": case "CO": case "PE": case "PR": case "GU":
            case "VI":
                return true;
            default:
                return false;
        }
    }

    public static boolean americas() {
        return inAmericas(lat, lon, java.util.Locale.getDefault().getCountry());
    }

    // Hop frequencies for the Americas set or the set used elsewhere.
    public static long[] sikHopsHz(boolean americas) {
        // Builds a fresh array on each call, so callers may change it.
        return americas
                ? new long[] { 433_920_000L, 916_200_000L, 921_000_000L, 925_800_000L }
                : new long[] { 433_200_000L, 433_920_000L, 868_300_000L };
    }

    // FHSS center frequency for the region.
    public static long fhssCenterHz(boolean americas) {
        return americas ? 915_000_000L : 868_300_000L;
    }
}
