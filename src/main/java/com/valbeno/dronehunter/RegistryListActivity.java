/*
 * Base screen for registry lists. onCreate builds the layout in code and stores title and list.
 * onResume then calls the subclass's refresh, which clears list, adds rows through text and
 * finishes with more. Rows must only be built from refresh, after onCreate has set these fields.
 */
package com.valbeno.dronehunter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The list screens of a registry (MACs, Iridium): a title with Refresh and Close over a scrolling
 * list, built in code and refilled on every resume.
 */
abstract class RegistryListActivity extends Activity {
    /** A registry can hold thousands of rows; one view each would stall the screen. */
    static final int MAX_ROWS = 300;
    /**
     * SimpleDateFormat is not thread-safe; here it is used only from refresh, on the UI thread.
     */
    final SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.US);
    LinearLayout list;
    TextView title;

    /** Fills the title and the list from the registry. */
    abstract void refresh();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#0B1020")); root.setPadding(16, 14, 16, 14);
        LinearLayout top = new LinearLayout(this);
        title = new TextView(this); title.setTextColor(Color.WHITE); title.setTextSize(18);
        // Width 0 with weight 1 makes the title take all the space left beside the two buttons; -2
        // is wrap-content height.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(title);
        top.addView(button("\u21BB Refresh", "#37474F", v -> refresh()));
        top.addView(button("\u2715 Close", "#455A64", v -> finish()));
        root.addView(top);
        ScrollView scroll = new ScrollView(this);
        // Height 0 with weight 1 gives the scroll view the rest of the screen below the top bar.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll);
        setContentView(root);
    }

    /**
     * Refilling on each resume shows registry changes made while the screen was hidden.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    /** The "… N more" line under a list cut at MAX_ROWS. */
    void more(int rows) {
        // With 450 rows, 300 are shown and this adds "… 150 more"; at 300 rows or fewer, nothing
        // is added.
        if (rows > MAX_ROWS) list.addView(text("\u2026 " + (rows - MAX_ROWS) + " more", "#90A4AE"));
    }

    TextView text(String s, String color) {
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
