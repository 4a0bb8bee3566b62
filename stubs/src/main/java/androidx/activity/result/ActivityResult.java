/*
 * Stand-in for androidx.activity.result.ActivityResult (androidx.activity is served only as an
 * AAR). Only the members the app calls are here.
 */
package androidx.activity.result;

import android.content.Intent;

/**
 * The result an activity started for a result returned: its result code and its data intent,
 * which is null when the activity set none.
 */
public final class ActivityResult {
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
