/* Stand-in for androidx.activity.result.ActivityResultLauncher (no reachable registry serves androidx.activity). */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
