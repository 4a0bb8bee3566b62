/*
 * Replaces the library's result-registry registration with two parallel lists. Registering adds a
 * contract and a callback at the same index, and the returned launcher starts the contract's
 * intent with a request code that encodes that index. onActivityResult decodes the code back into
 * the index, then parses and delivers the result. The lists only grow, so no code is reused within
 * one screen instance.
 */
package app.messages;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import contract.ResultContract;

import java.util.ArrayList;

/**
 * Base of the app's screens. It starts activities for a result through launchers: each launcher
 * registered here gets its own request code, and onActivityResult hands the result for that code
 * to the callback registered with it. It also gives the action bar as an ActionBarCompat.
 */
public class BaseActivity extends Activity {
    /**
     * Request code of the first registered launcher; the next ones follow in registration order,
     * so a recreated screen that registers in the same order gets the same codes.
     */
    public static final int FIRST_REQUEST_CODE = 4096;

    private final ArrayList<ResultContract> resultContracts = new ArrayList<>();
    private final ArrayList<ActivityResultCallback<ActivityResult>> resultCallbacks = new ArrayList<>();
    private ActionBarCompat actionBarCompat;

    /**
     * Returns a launcher whose launch(intent) starts the intent for a result; the result reaches
     * callback as an ActivityResult.
     */
    public final ActivityResultLauncher<Intent> registerForActivityResult(final ResultContract contract,
            final ActivityResultCallback<ActivityResult> callback) {
        // The index is taken before the add, so the first launcher gets 4096 and the second 4097.
        final int requestCode = FIRST_REQUEST_CODE + resultCallbacks.size();
        resultContracts.add(contract);
        resultCallbacks.add(callback);
        return new ActivityResultLauncher<Intent>() {
            @Override
            public void launch(Intent input) {
                // requestCode is captured per launcher, and the screen itself is the context.
                startActivityForResult(contract.createIntent(BaseActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 4097 gives index 1. Codes below 4096 or past the last launcher reach only the
        // superclass call.
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < resultCallbacks.size()) {
            resultCallbacks.get(index).onActivityResult(resultContracts.get(index).parseResult(resultCode, data));
        }
    }

    /**
     * The window's action bar, or null when the theme has none. The same ActionBarCompat is
     * returned on every call, so its hiddenByApp flag lasts as long as the screen.
     */
    public ActionBarCompat getSupportActionBar() {
        // While getActionBar keeps returning null it is asked again on every call.
        if (actionBarCompat == null) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBarCompat = new ActionBarCompat(actionBar);
            }
        }
        return actionBarCompat;
    }
}
