/*
 * Wraps one ActionBar and keeps the app's own hide request beside it. Callers change the flag
 * first and then apply it, and the bar's shown state then follows the flag alone.
 */
package app.messages;

import android.app.ActionBar;

/**
 * A screen's action bar with the app's own hidden flag: set hiddenByApp, then call
 * updateVisibility to hide or show the bar to match it.
 */
public final class ActionBarCompat {
    public final ActionBar actionBar;
    /**
     * True once the app has asked for the bar to be hidden.
     */
    public boolean hiddenByApp;

    public ActionBarCompat(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Hides the bar while hiddenByApp is set and shows it otherwise. fromSystem tells whether the
     * change comes from the system rather than the app; the bar is updated the same way either way.
     */
    public void updateVisibility(boolean fromSystem) {
        if (hiddenByApp) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
