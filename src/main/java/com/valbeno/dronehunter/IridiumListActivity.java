package com.valbeno.dronehunter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valbeno.dronehunter.satcom.IridiumRegistry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Iridium satellites and paging RICs heard by the Iridium scan ({@link IridiumRegistry}), newest first. */
public class IridiumListActivity extends Activity {
    /** Paging churn can fill the registry to thousands of RICs; show the newest only. */
    private static final int MAX_ROWS = 300;
    private LinearLayout list;
    private TextView title;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#0B1020")); root.setPadding(16, 14, 16, 14);
        LinearLayout top = new LinearLayout(this);
        title = new TextView(this); title.setTextColor(Color.WHITE); title.setTextSize(18);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(title);
        top.addView(button("\u21BB Refresh", "#37474F", v -> refresh()));
        top.addView(button("\u2715 Close", "#455A64", v -> finish()));
        root.addView(top);
        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll);
        setContentView(root);
    }

    @Override protected void onResume() { super.onResume(); refresh(); }

    private void refresh() {
        List<IridiumRegistry.Entry> rows = IridiumRegistry.get().snapshot();
        title.setText("\uD83D\uDEF0 Iridium \u2014 " + rows.size() + " entr" + (rows.size() == 1 ? "y" : "ies"));
        list.removeAllViews();
        if (rows.isEmpty()) list.addView(text("Nothing heard yet. Run the Iridium Scan (RHCP/patch antenna).", "#90A4AE"));
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.US);
        for (int i = 0; i < rows.size() && i < MAX_ROWS; i++) {
            IridiumRegistry.Entry e = rows.get(i);
            String what = e.kind == IridiumRegistry.Kind.SATELLITE
                ? e.key + "  beam " + e.beamId + (e.hasPosition
                    ? String.format(Locale.US, "  \u00b7 %.3f, %.3f  %.0f km", e.lat, e.lon, e.altKm) : "  \u00b7 no position")
                : e.key + "  \u00b7 paging, format " + e.msgFormat;
            list.addView(text(what + String.format(Locale.US, "\n%.4f MHz  \u00b7 %.1f dB  \u00b7 heard %d\u00d7  \u00b7 %s \u2192 %s",
                e.freqHz / 1e6, e.rssiLast, e.count, hms.format(new Date(e.firstSeenMs)), hms.format(new Date(e.lastSeenMs))),
                e.kind == IridiumRegistry.Kind.SATELLITE ? "#E0F7FA" : "#FFE082"));
        }
        if (rows.size() > MAX_ROWS) list.addView(text("\u2026 " + (rows.size() - MAX_ROWS) + " more", "#90A4AE"));
    }

    private TextView text(String s, String color) {
        TextView t = new TextView(this); t.setText(s); t.setTextColor(Color.parseColor(color));
        t.setTextSize(13); t.setPadding(4, 8, 4, 8);
        return t;
    }

    private Button button(String label, String color, View.OnClickListener click) {
        Button b = new Button(this); b.setText(label); b.setTextColor(Color.WHITE); b.setAllCaps(false);
        b.setBackgroundColor(Color.parseColor(color)); b.setTextSize(12);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMargins(5, 3, 5, 3);
        b.setLayoutParams(lp); b.setOnClickListener(click);
        return b;
    }
}
