/*
 * Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity is served only
 * as an AAR). Only the members the app calls are here.
 */
package androidx.activity.result;

/**
 * Starts the activity that its contract describes for the given input. The result goes to the
 * callback registered with this launcher.
 */
public abstract class ActivityResultLauncher<I> {
    /**
     * Abstract here; in androidx, launch(input) is concrete and calls launch(input, null).
     */
    public abstract void launch(I input);
}
