package com.valbeno.dronehunter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valbeno.dronehunter.net.MacRegistry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Every MAC seen by the Wi-Fi and BLE scans ({@link MacRegistry}), newest first. Built in code. */
public class MacListActivity extends Activity {
    /** The registry can hold 20 000 devices; one view each would stall the screen. */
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
        List<MacRegistry.Entry> rows = MacRegistry.get().snapshot();
        title.setText("\uD83D\uDCC7 MAC List \u2014 " + rows.size() + " device(s)");
        list.removeAllViews();
        if (rows.isEmpty()) list.addView(text("Nothing seen yet. Start Wi-Fi / BLE scanning.", "#90A4AE"));
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.US);
        for (int i = 0; i < rows.size() && i < MAX_ROWS; i++) {
            MacRegistry.Entry e = rows.get(i);
            list.addView(text(e.mac + "  \u00b7 " + e.source + "  \u00b7 " + MacRegistry.displayVendor(e)
                + (e.label != null ? "\n\"" + e.label + "\"" : "")
                + (e.classification != null ? "  [" + e.classification + "]" : "")
                + "\nRSSI " + e.rssiLast + " dBm (best " + e.rssiBest + ")  \u00b7 seen " + e.count + "\u00d7  \u00b7 "
                + hms.format(new Date(e.firstSeenMs)) + " \u2192 " + hms.format(new Date(e.lastSeenMs)),
                e.randomized ? "#B0BEC5" : "#E0F7FA"));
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
