/*
 * Keeps a fixed list of voice-selectable survey missions, each with an id, a name to speak back,
 * trigger phrases and a short description. match scans a phrase for the first trigger it contains,
 * byId looks a mission up by exact id, and spoken turns an id into its spoken name, falling back
 * to the id.
 */
package com.valbeno.dronehunter.voice;

import java.util.Arrays;
import java.util.List;

/**
 * Named survey missions an operator can ask for by voice.
 */
public final class Missions {

    /**
     * Holds final references to one mission's id, spoken name, trigger phrases and description;
     * instances can only be built within this package.
     */
    public static final class Mission {
        public final String id;
        /** Spoken confirmation phrase. */
        public final String spokenName;
        /** Lowercase trigger phrases (any match activates). */
        public final String[] aliases;
        /** One-line description of the mission. */
        public final String blurb;

        Mission(String id, String spokenName, String[] aliases, String blurb) {
            this.id = id;
            this.spokenName = spokenName;
            this.aliases = aliases;
            this.blurb = blurb;
        }
    }

    /**
     * Arrays.asList gives a fixed-size list, and its order sets match priority: a phrase naming
     * two missions resolves to whichever comes first here.
     */
    public static final List<Mission> ALL = Arrays.asList(
            new Mission("drone", "Drone Hunt",
                    new String[]{"drone", "drones", "uav", "quadcopter", "counter drone", "counter-drone"},
                    "WiFi + Bluetooth Remote ID + acoustic + RF survey (motor/ESC sub-harmonics, occupancy, OFDM control links) — multi-modal drone net; drone-OUI MACs flagged automatically."),
            new Mission("meshtastic", "Meshtastic / LoRa",
                    new String[]{"meshtastic", "mesh radio", "mesh network", "lora", "mesh"},
                    "Tunes 915 MHz and watches the LoRa/Meshtastic band for CSS activity (occupancy). Packet decode is best-effort — presence detection is reliable."),
            new Mission("aviation", "Aviation",
                    new String[]{"aviation", "aircraft", "aeronautical", "airplane", "air traffic"},
                    "ADS-B 1090 MHz — live aircraft with ICAO/callsign/position to the map."),
            new Mission("maritime", "Maritime",
                    new String[]{"maritime", "marine", "vessel", "ship", "naval", "boat"},
                    "AIS 162 MHz — ships/vessels with MMSI + position to the map."),
            new Mission("cellular", "Cellular",
                    new String[]{"cellular", "lte", "cell tower", "cell site", "cell network", "cell scan"},
                    "LTE downlink cell scan (PSS/SSS → PCI) across US bands — tower census / rogue-cell watch — plus the WiFi/BLE MAC-OUI census running alongside."),
            new Mission("spectrum", "Spectrum Survey",
                    new String[]{"spectrum", "full spectrum", "all signals", "wideband", "survey everything", "survey"},
                    "WiFi + Bluetooth + ISM sweep (433/868/915/1090) — broad signal census across the band plan."));

    /** Match a mission from a phrase (substring), or null if none is mentioned. */
    public static Mission match(String phrase) {
        if (phrase == null) return null;
        String p = phrase.toLowerCase();
        // Matching is plain substring search on the lowercased phrase, and the first alias found
        // wins; for example "survey drones" hits "drone" in the drone mission before the spectrum
        // mission's "survey" is ever tried.
        for (Mission m : ALL)
            for (String a : m.aliases)
                if (p.contains(a)) return m;
        return null;
    }

    public static Mission byId(String id) {
        // Ids are compared exactly and case-sensitively; null or an unlisted id yields null.
        if (id == null) return null;
        for (Mission m : ALL) if (m.id.equals(id)) return m;
        return null;
    }

    /** Friendly spoken name for a mission id, or the id itself if unknown. */
    public static String spoken(String id) {
        // An unknown id is returned as is, and a null id gives back null.
        Mission m = byId(id);
        return m != null ? m.spokenName : id;
    }

    private Missions() {}
}
