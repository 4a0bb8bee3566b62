/*
 * Keeps gesture detection as explicit state. Each event updates a velocity tracker and the
 * pointers' focus point, then switches on the action. Down schedules the timed messages by the
 * event's down time; a move either stays inside the touch slop or becomes a scroll that cancels
 * them; up chooses between double tap, end of long press, single tap and fling. The handler and
 * the fields stillDown, inLongPress and deferConfirmSingleTap are shared with MessageHandler.
 * Without init, the slop and velocity limits stay 0, so any move scrolls.
 */
package gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import app.messages.MessageHandler;

/**
 * Turns a stream of touch events into gestures for an OnGestureListener: down, show-press, single
 * tap, long press, scroll and fling, and the double-tap callbacks when the listener also
 * implements OnDoubleTapListener. Its timed parts (show-press what 1, long press what 2, confirmed
 * single tap what 3) run as messages of a MessageHandler in its gesture role.
 */
public final class GestureTracker {
    public static final int SHOW_PRESS = 1;
    public static final int LONG_PRESS = 2;
    public static final int TAP = 3;
    /**
     * A second down sooner than this after the first up is not a double tap.
     */
    private static final int DOUBLE_TAP_MIN_TIME = 40;
    /**
     * These timeouts are read once, when the class loads, from the framework-wide defaults rather
     * than per display.
     */
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    public final Context context;
    public final GestureDetector.OnGestureListener listener;
    public final GestureDetector.OnDoubleTapListener doubleTapListener;
    public final MessageHandler handler;

    /**
     * Holds a copy of the latest down, owned here and recycled when replaced. It is handed to
     * onScroll, onFling and onDoubleTap as the gesture's start.
     */
    public MotionEvent currentDownEvent;
    public boolean stillDown;
    /**
     * Only ever cleared in this class; if it has been set by the time of the up, the single tap is
     * confirmed at the up.
     */
    public boolean deferConfirmSingleTap;
    /**
     * Cleared here. While it is set, moves are ignored and the up ends with neither a tap nor a
     * fling.
     */
    public boolean inLongPress;

    /**
     * The copy of the last up, kept for the double-tap timing check on the next down.
     */
    private MotionEvent previousUpEvent;
    private boolean isDoubleTapping;
    private boolean alwaysInTapRegion;
    /**
     * Always set and cleared together with alwaysInTapRegion, since no larger slop is tracked.
     */
    private boolean alwaysInBiggerTapRegion;
    /**
     * Squared so that distances compare without a square root: a slop of 8 px gives 64.
     */
    private int touchSlopSquare;
    private int doubleTapSlopSquare;
    private int minimumFlingVelocity;
    private int maximumFlingVelocity;
    private float lastFocusX;
    private float lastFocusY;
    private float downFocusX;
    private float downFocusY;
    private VelocityTracker velocityTracker;

    /**
     * Must be built on a thread with a Looper (the UI thread); the timed messages run there.
     */
    public GestureTracker(Context context, GestureDetector.OnGestureListener listener) {
        this.context = context;
        this.listener = listener;
        // Cast once here. A null means the double-tap branches are skipped and no TAP message is
        // ever scheduled.
        this.doubleTapListener = listener instanceof GestureDetector.OnDoubleTapListener
                ? (GestureDetector.OnDoubleTapListener) listener : null;
        this.handler = new MessageHandler(this);
    }

    /**
     * Reads the touch slop, the double-tap slop and the fling velocity limits for the context's
     * display. Call it once before the first event.
     */
    public void init() {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        int doubleTapSlop = configuration.getScaledDoubleTapSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        touchSlopSquare = touchSlop * touchSlop;
        doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
    }

    /**
     * Feeds one touch event. Returns true when a listener callback consumed it.
     */
    public boolean handleTouch(MotionEvent event) {
        final int action = event.getActionMasked();
        if (velocityTracker == null) {
            // Created lazily on the first event after an up or a cancel, both of which recycle it
            // and set it to null.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        // The focus is the mean of the pointers that stay down.
        final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        // With two pointers at x 100 and 300 and the second lifting, only the first counts: focusX
        // = 100 / 1 = 100, not 200.
        final int skipIndex = pointerUp ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        final int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        final int div = pointerUp ? count - 1 : count;
        final float focusX = sumX / div;
        final float focusY = sumY / div;

        boolean handled = false;
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Resetting both focus points keeps the scroll from jumping when the set of
                // pointers, and so the mean, changes.
                downFocusX = lastFocusX = focusX;
                downFocusY = lastFocusY = focusY;
                // A second finger ends any tap, press or double tap in progress.
                cancelTaps();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                downFocusX = lastFocusX = focusX;
                downFocusY = lastFocusY = focusY;
                break;

            case MotionEvent.ACTION_DOWN:
                if (doubleTapListener != null) {
                    // A pending TAP means the previous up came recently enough that no single tap
                    // has been confirmed yet.
                    boolean hadTapMessage = handler.hasMessages(TAP);
                    if (hadTapMessage) {
                        // Removed either way: a double tap replaces it with the double-tap
                        // callbacks, and otherwise a new one is sent below.
                        handler.removeMessages(TAP);
                    }
                    if (currentDownEvent != null && previousUpEvent != null && hadTapMessage
                            && isConsideredDoubleTap(currentDownEvent, previousUpEvent, event)) {
                        // Stays set until up or cancel, routing later moves and the up to
                        // onDoubleTapEvent; onDoubleTap itself gets the first down.
                        isDoubleTapping = true;
                        handled |= doubleTapListener.onDoubleTap(currentDownEvent);
                        handled |= doubleTapListener.onDoubleTapEvent(event);
                    } else {
                        handler.sendEmptyMessageDelayed(TAP, DOUBLE_TAP_TIMEOUT);
                    }
                }
                downFocusX = lastFocusX = focusX;
                downFocusY = lastFocusY = focusY;
                if (currentDownEvent != null) {
                    currentDownEvent.recycle();
                }
                // The copy is needed because the framework may reuse the passed event after this
                // call.
                currentDownEvent = MotionEvent.obtain(event);
                alwaysInTapRegion = true;
                alwaysInBiggerTapRegion = true;
                stillDown = true;
                inLongPress = false;
                deferConfirmSingleTap = false;
                handler.removeMessages(LONG_PRESS);
                // Timed from the event's own down time: a down at t, with a tap timeout of 100 and
                // a long-press timeout of 500, gives show-press at t+100 and long press at t+600.
                handler.sendEmptyMessageAtTime(LONG_PRESS,
                        currentDownEvent.getDownTime() + TAP_TIMEOUT + LONG_PRESS_TIMEOUT);
                handler.sendEmptyMessageAtTime(SHOW_PRESS, currentDownEvent.getDownTime() + TAP_TIMEOUT);
                handled |= listener.onDown(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (inLongPress || currentDownEvent == null) {
                    break;
                }
                // The distance is old minus new, so it is positive when the focus moves left or
                // up.
                final float scrollX = lastFocusX - focusX;
                final float scrollY = lastFocusY - focusY;
                if (isDoubleTapping) {
                    handled |= doubleTapListener.onDoubleTapEvent(event);
                } else if (alwaysInTapRegion) {
                    // Measured from the down focus, not the last one, so slow drift adds up: with
                    // slop 8 (64), a move of 6 and 6 gives 72 and leaves the tap region.
                    final int deltaX = (int) (focusX - downFocusX);
                    final int deltaY = (int) (focusY - downFocusY);
                    int distance = (deltaX * deltaX) + (deltaY * deltaY);
                    if (distance > touchSlopSquare) {
                        handled = listener.onScroll(currentDownEvent, event, scrollX, scrollY);
                        lastFocusX = focusX;
                        lastFocusY = focusY;
                        alwaysInTapRegion = false;
                        alwaysInBiggerTapRegion = false;
                        // Leaving the slop cancels tap, show-press and long press, so the gesture
                        // can now only be a scroll or a fling.
                        handler.removeMessages(TAP);
                        handler.removeMessages(SHOW_PRESS);
                        handler.removeMessages(LONG_PRESS);
                    }
                } else if ((Math.abs(scrollX) >= 1) || (Math.abs(scrollY) >= 1)) {
                    // Moves below one pixel are not reported and keep adding up, because lastFocus
                    // changes only when a scroll is reported.
                    handled = listener.onScroll(currentDownEvent, event, scrollX, scrollY);
                    lastFocusX = focusX;
                    lastFocusY = focusY;
                }
                break;

            case MotionEvent.ACTION_UP:
                stillDown = false;
                // Copied before the branches so that it becomes previousUpEvent whichever branch
                // runs.
                MotionEvent currentUpEvent = MotionEvent.obtain(event);
                if (isDoubleTapping) {
                    handled |= doubleTapListener.onDoubleTapEvent(event);
                } else if (inLongPress) {
                    // After a long press the pending TAP is dropped, so no single-tap confirmation
                    // follows.
                    handler.removeMessages(TAP);
                    inLongPress = false;
                } else if (alwaysInTapRegion) {
                    handled = listener.onSingleTapUp(event);
                    // Without the flag, the pending TAP message confirms the tap later if no
                    // second down arrives first.
                    if (deferConfirmSingleTap && doubleTapListener != null) {
                        doubleTapListener.onSingleTapConfirmed(event);
                    }
                } else if (currentDownEvent != null) {
                    // A move that left the tap region ends as a fling when it is fast enough.
                    final int pointerId = event.getPointerId(0);
                    // A unit of 1000 gives pixels per second, with each axis clamped to
                    // maximumFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    final float velocityY = velocityTracker.getYVelocity(pointerId);
                    final float velocityX = velocityTracker.getXVelocity(pointerId);
                    // Either axis alone is enough: with a minimum of 50, velocities of 40 across
                    // and 60 down make a fling.
                    if ((Math.abs(velocityY) > minimumFlingVelocity) || (Math.abs(velocityX) > minimumFlingVelocity)) {
                        handled = listener.onFling(currentDownEvent, event, velocityX, velocityY);
                    }
                }
                if (previousUpEvent != null) {
                    previousUpEvent.recycle();
                }
                previousUpEvent = currentUpEvent;
                // Recycled after each up, so the next event obtains a new tracker.
                velocityTracker.recycle();
                velocityTracker = null;
                isDoubleTapping = false;
                deferConfirmSingleTap = false;
                // Show-press and long press are dropped, while a pending TAP stays so it can
                // confirm the tap after the double-tap timeout.
                handler.removeMessages(SHOW_PRESS);
                handler.removeMessages(LONG_PRESS);
                break;

            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
        }
        return handled;
    }

    /**
     * Unlike cancelTaps, this also recycles the velocity tracker and clears stillDown. The tracker
     * is never null here, because handleTouch obtains it before the switch.
     */
    private void cancel() {
        handler.removeMessages(SHOW_PRESS);
        handler.removeMessages(LONG_PRESS);
        handler.removeMessages(TAP);
        velocityTracker.recycle();
        velocityTracker = null;
        isDoubleTapping = false;
        stillDown = false;
        alwaysInTapRegion = false;
        alwaysInBiggerTapRegion = false;
        deferConfirmSingleTap = false;
        inLongPress = false;
    }

    /**
     * Used when a second pointer goes down: the touch stays down and the tracker is kept, so
     * velocity keeps accumulating.
     */
    private void cancelTaps() {
        handler.removeMessages(SHOW_PRESS);
        handler.removeMessages(LONG_PRESS);
        handler.removeMessages(TAP);
        isDoubleTapping = false;
        alwaysInTapRegion = false;
        alwaysInBiggerTapRegion = false;
        deferConfirmSingleTap = false;
        inLongPress = false;
    }

    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
        // A first tap that left the slop never counts toward a double tap.
        if (!alwaysInBiggerTapRegion) {
            return false;
        }
        // The gap runs from the first up to the second down: with a timeout of 300, a gap of 250
        // passes and a gap of 20 fails the 40 minimum.
        final long deltaTime = secondDown.getEventTime() - firstUp.getEventTime();
        if (deltaTime > DOUBLE_TAP_TIMEOUT || deltaTime < DOUBLE_TAP_MIN_TIME) {
            return false;
        }
        // Coordinates are truncated to int before subtracting, and the compare is strict, so a
        // distance exactly at the slop fails.
        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
        return (deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare);
    }
}
