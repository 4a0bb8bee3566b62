/*
 * Wraps a GestureTracker built from a context and a gesture listener, and forwards initialisation
 * and every touch event to it. init has to run before the first handleTouch.
 */
package messages;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import gesture.GestureTracker;

/**
 * A screen's touch handling: hands each touch event to a GestureTracker, which reports the
 * gestures (a fling among them) to the listener.
 */
public final class TouchDetector {
    public final GestureTracker tracker;

    public TouchDetector(Context context, GestureDetector.OnGestureListener listener) {
        this.tracker = new GestureTracker(context, listener);
    }

    /**
     * Reads the touch and fling thresholds; call once before the first event.
     */
    public void init() {
        tracker.init();
    }

    /**
     * Returns true when the listener consumed the event.
     */
    public boolean handleTouch(MotionEvent event) {
        // The return value is the tracker's own, unchanged.
        return tracker.handleTouch(event);
    }
}
