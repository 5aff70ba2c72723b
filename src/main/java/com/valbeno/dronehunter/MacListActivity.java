/*
 * Lists the MAC registry. Each resume or Refresh takes one snapshot, sets a device-count title,
 * and adds a text row per entry up to MAX_ROWS, with the overflow count added by more.
 */
package com.valbeno.dronehunter;

import com.valbeno.dronehunter.net.MacRegistry;

import java.util.Date;
import java.util.List;

/** Every MAC seen by the Wi-Fi and BLE scans ({@link MacRegistry}), newest first. */
public class MacListActivity extends RegistryListActivity {
    @Override void refresh() {
        List<MacRegistry.Entry> rows = MacRegistry.get().snapshot();
        title.setText("\uD83D\uDCC7 MAC List \u2014 " + rows.size() + " device(s)");
        list.removeAllViews();
        if (rows.isEmpty()) list.addView(text("Nothing seen yet. Start Wi-Fi / BLE scanning.", "#90A4AE"));
        for (int i = 0; i < rows.size() && i < MAX_ROWS; i++) {
            MacRegistry.Entry e = rows.get(i);
            // The label and classification appear only when non-null, and randomized addresses are
            // drawn grey instead of cyan.
            list.addView(text(e.mac + "  \u00b7 " + e.source + "  \u00b7 " + MacRegistry.displayVendor(e)
                + (e.label != null ? "\n\"" + e.label + "\"" : "")
                + (e.classification != null ? "  [" + e.classification + "]" : "")
                + "\nRSSI " + e.rssiLast + " dBm (best " + e.rssiBest + ")  \u00b7 seen " + e.count + "\u00d7  \u00b7 "
                + hms.format(new Date(e.firstSeenMs)) + " \u2192 " + hms.format(new Date(e.lastSeenMs)),
                e.randomized ? "#B0BEC5" : "#E0F7FA"));
        }
        more(rows.size());
    }
}
