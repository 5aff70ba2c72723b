/*
 * Checks the app's screens and mode settings under Robolectric. Registry data is seeded, the list
 * activities are built, and their text is read back through a depth-first walk of the view tree
 * (texts, find, root). The field-record test clicks its buttons through find and checks the
 * session files written under the activity's acoustic directory. The map and field-mode tests call
 * MapWeb, OperatingMode and FieldModeController directly and read the stored preference.
 */
package com.valbeno.dronehunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import com.valbeno.dronehunter.detection.FieldSession;
import com.valbeno.dronehunter.net.MacRegistry;
import com.valbeno.dronehunter.satcom.IridiumRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** All text on the screen, buttons included, one view per line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // One line is added per TextView in depth-first order. Buttons are TextViews, so their
        // labels appear too, while views holding no text add nothing.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static View find(View v, String text) {
        // This returns the first TextView in depth-first order whose text contains the fragment,
        // or null, so an ambiguous fragment matches whichever view comes first in the tree.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    @Test public void listScreensShowTheirRegistryRows() {
        // Both registries are singletons that live for the whole process, so each is cleared
        // before seeding to keep rows from other tests off the screen.
        MacRegistry.get().clear();
        // A first octet of 02 has the locally administered bit set, which the screen is expected
        // to show as "randomized (private)".
        MacRegistry.get().record("02:11:22:33:44:55", MacRegistry.Source.BLE, "Beacon-7", -61, 1_000L);
        MacRegistry.get().classify("02:11:22:33:44:55", "tracker");
        String mac = texts(root(Robolectric.buildActivity(MacListActivity.class).setup().get()));
        assertTrue(mac, mac.contains("02:11:22:33:44:55") && mac.contains("Beacon-7") && mac.contains("tracker")
            && mac.contains("randomized (private)") && mac.contains("-61 dBm"));

        IridiumRegistry.get().clear();
        // The frequency is passed in Hz: 1,626,270,000 / 1e6 is shown as "1626.2700 MHz", and the
        // position shows with three decimals as "48.500, 11.250".
        IridiumRegistry.get().recordSatellite(27, 12, 48.5, 11.25, 780, true, 1_626_270_000L, -90f, 2_000L);
        IridiumRegistry.get().recordPaging(12345, 3, 1_626_000_000L, -95f, 3_000L);
        String iri = texts(root(Robolectric.buildActivity(IridiumListActivity.class).setup().get()));
        assertTrue(iri, iri.contains("SAT-27") && iri.contains("beam 12") && iri.contains("48.500, 11.250")
            && iri.contains("RIC-12345") && iri.contains("1626.2700 MHz"));
    }

    @Test public void fieldRecordStartMarkStopWritesTheSessionUnderAcoustic() throws Exception {
        Activity a = Robolectric.buildActivity(FieldRecordActivity.class).setup().get();
        File dir = new File(a.getExternalFilesDir(null), "acoustic");
        find(root(a), "Start session").performClick();
        // Between Start and Stop a session id must be readable from the directory, and after Stop
        // it must be null, which the test uses as proof that the session is both open and closed
        // on disk.
        String id = FieldSession.current(dir);
        assertNotNull("RECORD sentinel in " + dir, id);
        find(root(a), "\u2691 overhead").performClick();
        // Starting the session writes a mark of its own, so one tap on overhead gives a count of
        // 2, which the screen must also show.
        assertEquals("start + overhead", 2, FieldSession.markCount(dir));
        assertTrue(texts(root(a)).contains("2 mark(s)"));
        find(root(a), "Stop session").performClick();
        assertNull(FieldSession.current(dir));
        // The CSV is named from the id read while recording, and it must hold both the overhead
        // and the stop marks.
        String csv = new String(Files.readAllBytes(new File(dir, "marks-" + id + ".csv").toPath()));
        assertTrue(csv, csv.contains(",overhead,") && csv.contains(",stop,"));
    }

    @Test public void mapIsAScriptedWebViewOnTheFeedServer() {
        WebView w = (WebView) MapWeb.create(RuntimeEnvironment.getApplication());
        // The map loads from the feed server's fixed loopback port, 8091, with JavaScript and DOM
        // storage both enabled.
        assertEquals("http://127.0.0.1:8091/", shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled() && w.getSettings().getDomStorageEnabled());
    }

    @Test public void fieldModeForbidsSpeechAndEagerMapAndPersists() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The mode read before any apply must be BENCH.
        assertEquals(OperatingMode.Mode.BENCH, OperatingMode.current(ctx));
        FieldModeController.apply(ctx, OperatingMode.Mode.FIELD);
        OperatingMode.Mode m = OperatingMode.current(ctx);
        assertTrue(OperatingMode.isField(ctx));
        assertFalse(OperatingMode.allowSpeech(m) || OperatingMode.buildMapEagerly(m) || OperatingMode.keepScreenOn(m));
        assertEquals("haptic", FieldModeController.alert(ctx));
        // FIELD must be persisted by name under operating_mode in the cgdh_relay preferences, not
        // just held in memory.
        assertEquals("FIELD", ctx.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE).getString("operating_mode", null));
        // Applying BENCH again must restore speech, the eager map and the visual alert.
        FieldModeController.apply(ctx, OperatingMode.Mode.BENCH);
        assertTrue(OperatingMode.allowSpeech(OperatingMode.current(ctx)) && OperatingMode.buildMapEagerly(OperatingMode.current(ctx)));
        assertEquals("visual", FieldModeController.alert(ctx));
    }
}
