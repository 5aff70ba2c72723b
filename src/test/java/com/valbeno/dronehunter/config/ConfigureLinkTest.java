/*
 * Checks ConfigureLink.parse on setup links. Accepted settings are normalised into toWrite,
 * unusable or unknown parts become warnings in the order they appear, and any is false when
 * nothing can be written.
 */
package com.valbeno.dronehunter.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class ConfigureLinkTest {

    @Test public void setupLinkYieldsTheSettingsAndWarnsAboutTheUnusableParts() {
        ConfigureLink.Config c = ConfigureLink.parse("cgdh://setup?c2_base=c2.example%2F"
                + "&c2_op_session=s3ss10n&c2_op_callsign=alpha1&status_token=k3y&ble_pin=4821"
                + "&status_sensors=192.168.1.20,http://192.168.1.21:8080/,sensor_1,10.0.0.5:99999"
                + "&assess_base=https%3A%2F%2Fassess.example&waveforge_key=wf&color=red&feed_token=&rtl_tcp=127.0.0.1:1234");
        assertTrue(c.any);
        assertEquals("https://c2.example", c.toWrite.get("c2_base"));
        assertEquals("s3ss10n", c.toWrite.get("c2_op_session"));
        // The callsign is upper-cased.
        assertEquals("ALPHA1", c.toWrite.get("c2_op_callsign"));
        assertEquals("k3y", c.toWrite.get("status_token"));
        assertEquals("4821", c.toWrite.get("ble_pin"));
        // The LAN pollers read status_sensors.
        assertEquals("192.168.1.20, http://192.168.1.21:8080/", c.toWrite.get("status_sensors"));
        assertEquals("https://assess.example", c.toWrite.get("assess_base"));
        assertEquals("wf", c.toWrite.get("waveforge_key"));
        assertEquals("127.0.0.1:1234", c.toWrite.get("rtl_tcp"));
        // Nine settings are written; color and the empty feed_token are not among them.
        assertEquals(9, c.toWrite.size());
        assertEquals(Arrays.asList("Sensor 'sensor_1' is not a host or address and was skipped.",
                "Sensor '10.0.0.5:99999' is not a host or address and was skipped.",
                "Unknown setting 'color' was ignored.", "'feed_token' is empty and was skipped."), c.warnings);
    }

    @Test public void unusableLinksWriteNothing() {
        ConfigureLink.Config badPin = ConfigureLink.parse("cgdh://setup?ble_pin=12ab");
        // A PIN containing letters is rejected, which leaves nothing to write.
        assertFalse(badPin.any);
        assertEquals(Arrays.asList("The sensor PIN must be 4 to 12 digits."), badPin.warnings);
        // A link with another scheme and host is refused as a whole with one warning, even though
        // its c2_base would be valid.
        ConfigureLink.Config other = ConfigureLink.parse("https://c2.example/setup?c2_base=c2.example");
        assertFalse(other.any);
        assertEquals(1, other.warnings.size());
        // An empty string gives neither settings nor warnings.
        ConfigureLink.Config none = ConfigureLink.parse("");
        assertFalse(none.any);
        assertTrue(none.warnings.isEmpty());
    }
}
