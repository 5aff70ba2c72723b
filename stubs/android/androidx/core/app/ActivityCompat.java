/* Stand-in for androidx.core.app.ActivityCompat (no reachable registry serves androidx.core). */
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    protected ActivityCompat() {}

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls Activity.requestPermissions directly, so it needs API 23, with none of the
        // library's fallback for older platforms.
        activity.requestPermissions(permissions, requestCode);
    }
}
