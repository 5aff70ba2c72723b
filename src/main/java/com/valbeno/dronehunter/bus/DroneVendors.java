package com.valbeno.dronehunter.bus;

import java.util.Arrays;
import java.util.List;

/**
 * Known drone vendors with their BLE manufacturer IDs, Wi-Fi OUI prefixes
 * (first 3 bytes of a MAC) and BLE advertised name substrings.
 */
public final class DroneVendors {

    /**
     * Plain holder. The arrays are stored as passed, so the entries in ALL share them with whoever
     * built them.
     */
    public static class Vendor {
        public final String name;
        public final int bleManufacturerId;   // 0 if unknown
        public final String[] wifiOuiPrefixes; // first 3 bytes, uppercase, colon-separated
        public final String[] bleNamePatterns; // BLE advertised name substrings
        public Vendor(String name, int bleManufacturerId, String[] wifiOuiPrefixes, String[] bleNamePatterns) {
            this.name = name;
            this.bleManufacturerId = bleManufacturerId;
            this.wifiOuiPrefixes = wifiOuiPrefixes;
            this.bleNamePatterns = bleNamePatterns;
        }
    }

    /**
     * Every matcher returns the first vendor that matches, so list order decides ties. Holy Stone
     * is last and is reached only when no earlier ID, prefix or pattern matched.
     */
    public static final List<Vendor> ALL = Arrays.asList(
            new Vendor("DJI",
                    3507,
                    new String[]{"60:60:1F", "34:D2:62", "10:F4:1A", "48:1C:B9"},
                    new String[]{"Mavic", "Avata", "Mini", "Phantom", "Inspire", "DJI"}),
            new Vendor("Parrot",
                    0x0270,
                    new String[]{"90:03:B7", "00:12:1C", "A0:14:3D"},
                    new String[]{"Anafi", "Bebop", "Disco", "Parrot"}),
            new Vendor("Autel",
                    0x094E,
                    new String[]{"84:20:96"},
                    new String[]{"EVO", "Autel"}),
            new Vendor("Skydio",
                    2739,
                    new String[]{"FC:F5:28"},
                    new String[]{"Skydio"}),
            new Vendor("Yuneec",
                    0x0258,
                    new String[]{"40:90:DE"},
                    new String[]{"Typhoon", "Yuneec"}),
            new Vendor("Holy Stone",
                    0,
                    new String[]{},
                    new String[]{"HS720", "HS175", "HS"})
    );

    /** Returns matching vendor for a BLE manufacturer id, or null. */
    public static Vendor matchManufacturerId(int id) {
        // Holy Stone has ID 0 ("unknown"), so passing 0 returns Holy Stone rather than null.
        for (Vendor v : ALL) {
            if (v.bleManufacturerId == id) return v;
        }
        return null;
    }

    /** Returns matching vendor for a BSSID, or null. */
    public static Vendor matchMac(String mac) {
        if (mac == null) return null;
        // Dashes become colons and the prefix is the first 8 characters, e.g. "60-60-1f-aa-bb-cc"
        // gives "60:60:1F". Input shorter than 8 characters returns null. A vendor with an empty
        // prefix list never matches.
        String upper = mac.toUpperCase().replace("-", ":");
        if (upper.length() < 8) return null;
        String prefix = upper.substring(0, 8);
        for (Vendor v : ALL) {
            for (String p : v.wifiOuiPrefixes) {
                if (prefix.equalsIgnoreCase(p)) return v;
            }
        }
        return null;
    }

    /** Returns matching vendor for a BLE name substring, or null. */
    public static Vendor matchName(String name) {
        if (name == null) return null;
        for (Vendor v : ALL) {
            for (String p : v.bleNamePatterns) {
                // Case-insensitive substring test, e.g. "my MAVIC 3" matches DJI through "Mavic".
                if (name.toLowerCase().contains(p.toLowerCase())) return v;
            }
        }
        return null;
    }

    private DroneVendors() {}
}
