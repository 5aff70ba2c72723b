/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (no reachable registry serves appcompat).
 * A framework Activity that also offers the activity-result API the app calls.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.HashMap;
import java.util.Map;

public class AppCompatActivity extends Activity {
    private final Map<Integer, Object[]> registered = new HashMap<>();
    private int nextRequest = 0x7100;

    /** Each registration gets its own request code; the result comes back through onActivityResult. */
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        // No lifecycle check here: the library throws when registering after the activity is
        // STARTED, while this stub accepts a registration at any time.
        final int code = nextRequest++;
        registered.put(code, new Object[] { contract, callback });
        return new ActivityResultLauncher<I>() {
            @Override public void launch(I input) {
                startActivityForResult(contract.createIntent(AppCompatActivity.this, input), code);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] r = registered.get(requestCode);
        if (r == null) { super.onActivityResult(requestCode, resultCode, data); return; }
        ActivityResultContract<Object, Object> contract = (ActivityResultContract<Object, Object>) r[0];
        ((ActivityResultCallback<Object>) r[1]).onActivityResult(contract.parseResult(resultCode, data));
    }
}
