/*
 * Draws the Iridium registry as a list. RegistryListActivity calls refresh on every resume and on
 * Refresh. This override reads one registry snapshot, writes a count title, and adds one coloured
 * text row per entry, cut at MAX_ROWS.
 */
package com.valbeno.dronehunter;

import com.valbeno.dronehunter.satcom.IridiumRegistry;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Iridium satellites and paging RICs heard by the Iridium scan ({@link IridiumRegistry}), newest first. */
public class IridiumListActivity extends RegistryListActivity {
    @Override void refresh() {
        List<IridiumRegistry.Entry> rows = IridiumRegistry.get().snapshot();
        // Picks singular or plural: a size of 1 gives "1 entry", while 0 or 2 give "entries".
        title.setText("\uD83D\uDEF0 Iridium \u2014 " + rows.size() + " entr" + (rows.size() == 1 ? "y" : "ies"));
        list.removeAllViews();
        if (rows.isEmpty()) list.addView(text("Nothing heard yet. Run the Iridium Scan (RHCP/patch antenna).", "#90A4AE"));
        for (int i = 0; i < rows.size() && i < MAX_ROWS; i++) {
            IridiumRegistry.Entry e = rows.get(i);
            // Satellite rows show the beam and either a position or "no position". Every other
            // kind is shown as a paging entry with its message format.
            String what = e.kind == IridiumRegistry.Kind.SATELLITE
                ? e.key + "  beam " + e.beamId + (e.hasPosition
                    ? String.format(Locale.US, "  \u00b7 %.3f, %.3f  %.0f km", e.lat, e.lon, e.altKm) : "  \u00b7 no position")
                : e.key + "  \u00b7 paging, format " + e.msgFormat;
            list.addView(text(what + String.format(Locale.US, "\n%.4f MHz  \u00b7 %.1f dB  \u00b7 heard %d\u00d7  \u00b7 %s \u2192 %s",
                e.freqHz / 1e6, e.rssiLast, e.count, hms.format(new Date(e.firstSeenMs)), hms.format(new Date(e.lastSeenMs))),
                e.kind == IridiumRegistry.Kind.SATELLITE ? "#E0F7FA" : "#FFE082"));
        }
        more(rows.size());
    }
}
