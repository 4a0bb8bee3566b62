/*
 * Stand-in for androidx.activity.result.ActivityResultCallback (androidx.activity is served only
 * as an AAR). Only the members the app calls are here.
 */
package androidx.activity.result;

/**
 * Receives the result of an activity that a launcher started; registered together with the
 * launcher.
 */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
