/* Stand-in for androidx.activity.result.ActivityResultCallback (no reachable registry serves androidx.activity). */
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
