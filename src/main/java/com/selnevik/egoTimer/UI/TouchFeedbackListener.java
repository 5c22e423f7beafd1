/*
 * Gives a view press feedback: it swaps the view's background between a pressed and a normal
 * drawable as a touch goes down, moves and lifts, and treats a lift near the down point as a
 * click. On ACTION_DOWN it records the touch point, can save the current background and calls the
 * optional press callback with the view. Moving farther than the slop from that point restores the
 * background, and a lift within the slop restores it, plays the click sound and passes the tag to
 * the main callback. The saved background and the down point are shared between the steps of one
 * gesture.
 */
package com.selnevik.egoTimer.UI;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

public class TouchFeedbackListener implements View.OnTouchListener {

    /**
     * Mutable shared default, read only by the first constructor at construction time, so changing
     * it later does not affect existing listeners.
     */
    public static int defaultSlop = 30;

    com.selnevik.egoTimer.UI.callback.ResultListener callback;
    com.selnevik.egoTimer.UI.callback.ResultListener pressCallback;
    Object tag;
    int normalResId;
    int pressedResId;
    float downX = 0;
    float downY = 0;
    /**
     * Maximum drift from the down point, per axis and in MotionEvent coordinate units, for a lift
     * to still count as a click.
     */
    int slop;
    /**
     * Value returned for handled events; only the constructor taking a consumeTouch flag can make
     * it false.
     */
    boolean consumeTouch = true;

    // when true, the background drawable present on touch down is restored instead of normalResId
    boolean restoreDrawable = false;
    Drawable savedBackground;


    public TouchFeedbackListener(com.selnevik.egoTimer.UI.callback.ResultListener callback, int normalResId,
                                 int pressedResId) {
        this.callback = callback;
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        this.slop = defaultSlop;
        consumeTouch = true;
    }

    public TouchFeedbackListener(com.selnevik.egoTimer.UI.callback.ResultListener callback, Object tag,
                                 int normalResId, int pressedResId, int slop) {
        this.callback = callback;
        this.tag = tag;
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        this.slop = slop;
        consumeTouch = true;
    }

    public TouchFeedbackListener(com.selnevik.egoTimer.UI.callback.ResultListener callback, Object tag,
                                 int normalResId, int pressedResId, int slop, com.selnevik.egoTimer.UI.callback.ResultListener pressCallback) {
        this.callback = callback;
        this.tag = tag;
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        this.slop = slop;
        consumeTouch = true;

        this.pressCallback = pressCallback;
    }

    public TouchFeedbackListener(com.selnevik.egoTimer.UI.callback.ResultListener callback, Object tag,
                                 int normalResId, int pressedResId, int slop, boolean consumeTouch) {
        this.callback = callback;
        this.tag = tag;
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        this.slop = slop;
        this.consumeTouch = consumeTouch;
    }

    public TouchFeedbackListener(com.selnevik.egoTimer.UI.callback.ResultListener callback, Object tag,
                                 boolean restoreGradientDrawable, int normalResId, int pressedResId, int slop) {
        this.callback = callback;
        this.tag = tag;
        this.normalResId = normalResId;
        this.restoreDrawable = restoreGradientDrawable;
        this.pressedResId = pressedResId;
        this.slop = slop;
        consumeTouch = true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();

            if (restoreDrawable) {
                // Saved before the pressed resource replaces it, so later steps can put back
                // whatever the view showed.
                savedBackground = view.getBackground();
            }

            if (pressCallback != null) {
                pressCallback.onResult(view);
            }

            // Runs after the press callback, so that callback still sees the view's previous
            // background.
            view.setBackgroundResource(pressedResId);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The casts truncate, so a drift of 30.9 counts as 30 and stays inside a slop of 30.
            int diffX = (int) Math.abs(downX - event.getX());
            int diffY = (int) Math.abs(downY - event.getY());
            if (diffX > slop || diffY > slop) {
                if (!restoreDrawable) {
                    view.setBackgroundResource(normalResId);
                } else {
                    view.setBackgroundDrawable(savedBackground);
                }
                // Once the finger drifts out, returning false leaves the event unconsumed; a later
                // move back inside the slop re-applies the pressed drawable below, because
                // distance is always measured from the down point.
                return false;
            }
            view.setBackgroundResource(pressedResId);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int diffX = (int) Math.abs(downX - event.getX());
            int diffY = (int) Math.abs(downY - event.getY());
            // Example with slop 30: down at (100,100) and up at (120,135) gives diffY 35, so there
            // is no click and no background change here; whatever the last move set stays.
            if (diffX <= slop && diffY <= slop) {
                if (!restoreDrawable) {
                    view.setBackgroundResource(normalResId);
                } else {
                    view.setBackgroundDrawable(savedBackground);
                }
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The tag is null when it was not given to the constructor.
                callback.onResult(tag);
            }
        } else {
            // Any other action, such as ACTION_CANCEL, resets the background and leaves the event
            // unconsumed.
            if (!restoreDrawable) {
                view.setBackgroundResource(normalResId);
            } else {
                view.setBackgroundDrawable(savedBackground);
            }
            return false;
        }

        return consumeTouch;
    }
}
