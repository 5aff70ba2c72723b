/*
 * Builds a form in code (airframe, capture checkboxes, start/stop, distance, note and one mark
 * button per FieldSession kind) and routes every button to a FieldSession call on one fixed
 * directory. The activity keeps no session state of its own: start, mark and stop each end with
 * showStatus, which asks FieldSession for the current session id and mark count. So the status
 * line follows what FieldSession reports, including a session left running from an earlier visit.
 * IOExceptions from any call go to fail, which logs and toasts them and never rethrows.
 */
package com.valbeno.dronehunter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbeno.dronehunter.detection.FieldSession;

import java.io.File;
import java.io.IOException;

/**
 * Field-session recorder (⏺ REC): starts, marks and stops a {@link FieldSession}. The session
 * lives in {@code <extFiles>/acoustic}, because the acoustic and IQ recorders watch the
 * {@code RECORD} sentinel there.
 */
public class FieldRecordActivity extends Activity {
    private static final String TAG = "FieldRecord";
    /**
     * Assigned once in onCreate before any button exists, so every handler and showStatus pass the
     * same directory to FieldSession.
     */
    private File dir;
    private TextView status;
    private EditText airframe, distance, note;
    private CheckBox audio, iq, rf;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        dir = new File(getExternalFilesDir(null), "acoustic");
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#0B1020"));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 14, 16, 14);
        scroll.addView(root);

        TextView title = new TextView(this); title.setText("\u23FA Field session recorder");
        title.setTextColor(Color.WHITE); title.setTextSize(18);
        root.addView(title);
        status = new TextView(this); status.setTextColor(Color.parseColor("#80DEEA")); status.setTextSize(14);
        status.setPadding(0, 8, 0, 8);
        root.addView(status);

        airframe = field("airframe (e.g. Mavic 3)", InputType.TYPE_CLASS_TEXT);
        root.addView(airframe);
        // Audio and RF log start ticked and IQ unticked; the boxes are read only inside start(),
        // so changing them later does not touch a session already started.
        audio = check("Audio", true); iq = check("IQ", false); rf = check("RF log", true);
        LinearLayout opts = row(); opts.addView(audio); opts.addView(iq); opts.addView(rf);
        root.addView(opts);
        LinearLayout startStop = row();
        startStop.addView(button("\u25B6 Start session", "#2E7D32", v -> start()));
        startStop.addView(button("\u25A0 Stop session", "#C62828", v -> stop()));
        root.addView(startStop);

        distance = field("distance m (optional)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        note = field("note (optional)", InputType.TYPE_CLASS_TEXT);
        root.addView(distance); root.addView(note);
        LinearLayout marks = null;
        for (int i = 0; i < FieldSession.KINDS.length; i++) {
            // Three mark buttons per row: a new row is created and added whenever the index is a
            // multiple of 3, so six kinds give rows holding indices 0–2 and 3–5.
            if (i % 3 == 0) { marks = row(); root.addView(marks); }
            // Copied into a final local so each click lambda captures its own kind string.
            final String kind = FieldSession.KINDS[i];
            marks.addView(button("\u2691 " + kind, "#37474F", v -> mark(kind)));
        }
        root.addView(button("\u2715 Close", "#455A64", v -> finish()));
        setContentView(scroll);
        // Called at creation so a session still running from before is shown at once.
        showStatus();
    }

    private void start() {
        try {
            String id = FieldSession.start(dir, airframe.getText().toString().trim(),
                audio.isChecked(), iq.isChecked(), rf.isChecked());
            toast("Recording session " + id);
        } catch (IOException e) { fail("start", e); }
        showStatus();
    }

    private void mark(String kind) {
        if (FieldSession.current(dir) == null) { toast("Start a session first"); return; }
        // NaN stands for "no distance": an empty or unparsable field (for example "" or "12..5")
        // leaves m as NaN instead of blocking the mark.
        double m = Double.NaN;
        try { m = Double.parseDouble(distance.getText().toString().trim()); } catch (NumberFormatException ignored) { }
        try {
            FieldSession.mark(dir, kind, airframe.getText().toString().trim(), m, note.getText().toString().trim());
            // The note is cleared only after a successful mark, so a failed mark keeps the typed
            // note for another try.
            note.setText("");
            toast("Marked " + kind);
        } catch (IOException e) { fail("mark", e); }
        showStatus();
    }

    private void stop() {
        // The id is read before stop so the toast can name the session; with no session running,
        // stop is still called but no toast appears.
        String id = FieldSession.current(dir);
        try { FieldSession.stop(dir); if (id != null) toast("Session " + id + " stopped"); }
        catch (IOException e) { fail("stop", e); }
        showStatus();
    }

    private void showStatus() {
        String id = FieldSession.current(dir);
        status.setText(id == null ? "No session running. Files go to " + dir
            : "\u25CF Recording " + id + " \u2014 " + FieldSession.markCount(dir) + " mark(s)");
    }

    private void fail(String what, IOException e) {
        Log.w(TAG, what + " failed", e);
        toast("Session " + what + " failed: " + e.getMessage());
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    private LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); return r; }

    private EditText field(String hint, int type) {
        EditText e = new EditText(this); e.setHint(hint); e.setInputType(type); e.setSingleLine(true);
        e.setTextColor(Color.WHITE); e.setHintTextColor(Color.parseColor("#607D8B"));
        return e;
    }

    private CheckBox check(String label, boolean on) {
        CheckBox c = new CheckBox(this); c.setText(label); c.setChecked(on); c.setTextColor(Color.WHITE);
        return c;
    }

    private Button button(String label, String color, View.OnClickListener click) {
        Button b = new Button(this); b.setText(label); b.setTextColor(Color.WHITE); b.setAllCaps(false);
        b.setBackgroundColor(Color.parseColor(color)); b.setTextSize(12); b.setOnClickListener(click);
        // -2 is LayoutParams.WRAP_CONTENT for both width and height, so each button sizes to its
        // label inside its row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMargins(5, 3, 5, 3);
        b.setLayoutParams(lp);
        return b;
    }
}
