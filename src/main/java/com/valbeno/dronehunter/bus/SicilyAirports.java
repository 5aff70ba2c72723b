/*
 * Static reference data for aviation monitoring: airport voice channels with reference points, VOR
 * beacons, and fixed emergency, surveillance and datalink frequencies. Every frequency is a long
 * in Hz, so callers can compare these values directly with tuned or detected frequencies.
 */
package com.valbeno.dronehunter.bus;

import java.util.Arrays;
import java.util.List;

/**
 * Sicily (and southern-Italy) airport + radionavigation reference table.
 *
 * <p>The static, well-known frequencies this app needs to identify
 * aviation traffic without anyone manually typing them in the UI.</p>
 */
public final class SicilyAirports {
    /**
     * Holds only static data and is never instantiated.
     */
    private SicilyAirports() { }

    /** Voice channel descriptor. */
    public static class Channel {
        /**
         * Free-form tag, not an enum, so lookups must match the exact string.
         */
        public final String purpose;     // "TWR", "ATIS", "APP", "GND", …
        /**
         * Hz, not MHz: 118.7 MHz is stored as 118_700_000.
         */
        public final long   freqHz;
        public Channel(String purpose, long freqHz) {
            this.purpose = purpose; this.freqHz = freqHz;
        }
    }

    /** Airport row — multiple comm channels + reference point. */
    public static class Airport {
        /**
         * Frequencies are not unique across rows: LICJ and LICC both list TWR at 118_700_000, so a
         * lookup by frequency alone can return either airport.
         */
        public final String icao;
        public final String name;
        public final double lat, lon;
        public final List<Channel> channels;
        public Airport(String icao, String name, double lat, double lon,
                        Channel... channels) {
            this.icao = icao; this.name = name;
            this.lat  = lat;  this.lon  = lon;
            // Arrays.asList gives a fixed-size list, so adding or removing channels throws. A
            // constructor called with no channels yields an empty list.
            this.channels = Arrays.asList(channels);
        }
    }

    /** VOR/DME beacon row. */
    public static class VorBeacon {
        public final String id;          // 3-letter designator
        public final String name;
        public final long   freqHz;
        /**
         * PRS, CAT and TRP reuse the exact coordinates of LICJ, LICC and LICT, so a nearest-point
         * search can tie between a beacon and its airport.
         */
        public final double lat, lon;
        public VorBeacon(String id, String name, long freqHz, double lat, double lon) {
            this.id = id; this.name = name; this.freqHz = freqHz;
            this.lat = lat; this.lon = lon;
        }
    }

    // ── Major Sicily airports ─────────────────────────────────────────────
    public static final List<Airport> ALL = Arrays.asList(
        new Airport("LICJ", "Palermo Punta Raisi",       38.17590, 13.09100,
            new Channel("ATIS", 127_300_000L),
            new Channel("TWR",  118_700_000L),
            new Channel("GND",  121_900_000L),
            new Channel("APP",  119_050_000L)),
        new Airport("LICC", "Catania Fontanarossa",      37.46680, 15.06640,
            new Channel("ATIS", 125_900_000L),
            new Channel("TWR",  118_700_000L),
            new Channel("GND",  121_800_000L),
            new Channel("APP",  129_900_000L)),
        new Airport("LICT", "Trapani Birgi",            37.91140, 12.48810,
            new Channel("ATIS", 127_975_000L),
            new Channel("TWR",  119_550_000L),
            new Channel("APP",  124_200_000L)),
        new Airport("LICR", "Reggio Calabria",          38.07120, 15.65160,
            new Channel("TWR",  118_400_000L),
            new Channel("APP",  119_650_000L)),
        new Airport("LICD", "Lampedusa",                35.49790, 12.61810,
            new Channel("TWR",  118_500_000L)),
        new Airport("LICG", "Pantelleria",              36.81650, 11.96900,
            new Channel("TWR",  118_350_000L)),
        new Airport("LICZ", "Sigonella NAS",            37.40170, 14.92240,
            new Channel("TWR",  130_550_000L)),
        new Airport("LICB", "Comiso",                   36.99470, 14.60710,
            new Channel("TWR",  118_625_000L))
    );

    // ── VOR/DME beacons (southern Italy) ──────────────────────────────────
    public static final List<VorBeacon> VOR_BEACONS = Arrays.asList(
        new VorBeacon("PRS", "Palermo VOR/DME",  116_400_000L, 38.17590, 13.09100),
        new VorBeacon("CAT", "Catania VOR/DME",  114_700_000L, 37.46680, 15.06640),
        new VorBeacon("TRP", "Trapani VOR",      112_400_000L, 37.91140, 12.48810),
        new VorBeacon("PNZ", "Ponza VOR",        115_750_000L, 40.89390, 12.96270)
    );

    /**
     * International comm + locator channels worth scanning:
     *   - 121.5 MHz: aviation emergency / ELT
     *   - 406.025 MHz: COSPAS-SARSAT EPIRB / PLB beacons
     *   - 1090 MHz: ADS-B
     *   - 1030 MHz: SSR interrogation uplink
     */
    public static final long AIR_EMERGENCY = 121_500_000L;
    /**
     * Same value as AIR_EMERGENCY, so comparing by frequency cannot tell the two names apart.
     */
    public static final long ELT_121_5     = 121_500_000L;
    public static final long ELT_406       = 406_025_000L;
    public static final long ADSB          = 1_090_000_000L;
    public static final long SSR_UPLINK    = 1_030_000_000L;

    /** VDL2 / ACARS channels for the Italian/EUR region. */
    public static final List<Long> VDL2_CHANNELS_EU = Arrays.asList(
        136_725_000L, 136_775_000L, 136_825_000L, 136_875_000L, 136_975_000L
    );

    /**
     * These sit 25 kHz away from the VDL2 list: 136.700, 136.750 and so on, against 136.725 and
     * 136.775. The two lists share no value, and each frequency maps to one service.
     */
    public static final List<Long> ACARS_POA_EU = Arrays.asList(
        131_525_000L, 131_725_000L, 136_700_000L, 136_750_000L,
        136_800_000L, 136_850_000L, 136_900_000L, 136_950_000L
    );
}
