package com.valbeno.dronehunter.aviation;

import com.valbeno.dronehunter.bus.SicilyAirports;
import com.valbeno.dronehunter.model.OperatingRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * ACARS uplink channel lists, split by region: the Americas or Europe.
 */
public final class AviationChannels {
    /** US/Canada channel list. */
    public static final List<Long> ACARS_NA = Arrays.asList(
            129_125_000L, 130_025_000L, 130_425_000L, 130_450_000L, 131_125_000L, 131_550_000L,
            136_700_000L, 136_750_000L, 136_800_000L, 136_850_000L);

    /** Europe: the SicilyAirports POA channels plus 131.825 MHz. */
    public static final List<Long> ACARS_EU;
    static {
        // Copy first, so the add below does not modify the SicilyAirports list.
        List<Long> eu = new ArrayList<>(SicilyAirports.ACARS_POA_EU);
        // The contains check avoids a duplicate entry if the POA list already has 131.825 MHz.
        if (!eu.contains(131_825_000L)) eu.add(131_825_000L);
        ACARS_EU = Collections.unmodifiableList(eu);
    }

    private AviationChannels() {}

    static boolean inAmericas(double lat, double lon, String region) {
        return OperatingRegion.inAmericas(lat, lon, region);
    }

    static List<Long> acarsFor(double lat, double lon, String region) {
        // Any position outside the Americas gets the European list.
        return inAmericas(lat, lon, region) ? ACARS_NA : ACARS_EU;
    }

    /** The channel list for the current operating region. */
    public static List<Long> acars() { return OperatingRegion.americas() ? ACARS_NA : ACARS_EU; }

}
