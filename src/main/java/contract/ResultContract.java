/*
 * Identity contract: createIntent hands the caller's Intent back unchanged, and parseResult only
 * pairs the result code with the data intent. The launcher and the callback therefore see exactly
 * what the activities exchanged.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

/**
 * Starts an activity for a result: the launcher's input is the Intent to start, and what the
 * activity returns comes back as an ActivityResult with its result code and data intent.
 */
public final class ResultContract {

    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    public ActivityResult parseResult(int resultCode, Intent data) {
        return new ActivityResult(resultCode, data);
    }
}
