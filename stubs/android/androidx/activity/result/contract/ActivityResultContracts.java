/* Stand-in for androidx.activity.result.contract.ActivityResultContracts (no reachable registry serves androidx.activity). */
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Only OpenDocument is offered; the library's ActivityResultContracts also holds
 * RequestPermission, GetContent and many others.
 */
public final class ActivityResultContracts {
    private ActivityResultContracts() {}

    /** ACTION_OPEN_DOCUMENT for the given MIME types; the chosen Uri, or null when cancelled. */
    public static class OpenDocument extends ActivityResultContract<String[], Uri> {
        @Override public Intent createIntent(Context context, String[] mimeTypes) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    .setType("*/*");
        }
        @Override public Uri parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        }
    }
}
