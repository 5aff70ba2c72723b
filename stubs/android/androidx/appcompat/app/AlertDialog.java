/*
 * Stand-in for androidx.appcompat.app.AlertDialog (no reachable registry serves appcompat):
 * the framework's AlertDialog with the Builder members the app calls.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Extends the framework AlertDialog; the library class extends AppCompatDialog instead.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) { super(context); }

    /**
     * Takes only a CharSequence title, message, view, cancelable flag and two buttons; the library
     * builder also takes resource ids, icons, lists and a neutral button.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title, message, positive, negative;
        private DialogInterface.OnClickListener onPositive, onNegative;
        private View view;
        private boolean cancelable = true;

        public Builder(Context context) { this.context = context; }
        public Builder setTitle(CharSequence t) { title = t; return this; }
        public Builder setMessage(CharSequence m) { message = m; return this; }
        public Builder setView(View v) { view = v; return this; }
        public Builder setCancelable(boolean b) { cancelable = b; return this; }
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) {
            positive = text; onPositive = l; return this;
        }
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) {
            negative = text; onNegative = l; return this;
        }

        public AlertDialog create() {
            AlertDialog d = new AlertDialog(context);
            if (title != null) d.setTitle(title);
            if (message != null) d.setMessage(message);
            if (view != null) d.setView(view);
            d.setCancelable(cancelable);
            if (positive != null) d.setButton(BUTTON_POSITIVE, positive, onPositive);
            if (negative != null) d.setButton(BUTTON_NEGATIVE, negative, onNegative);
            return d;
        }

        public AlertDialog show() { AlertDialog d = create(); d.show(); return d; }
    }
}
