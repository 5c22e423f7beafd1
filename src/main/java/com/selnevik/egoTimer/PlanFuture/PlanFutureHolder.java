/*
 * A RelativeLayout that holds the plan views and turns raw touches into RadialTouchListener calls.
 * Down reports the press point, each move reports the offset from that point, and up returns the
 * handler's answer.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.selnevik.egoTimer.UI.callback.RadialTouchListener;

public class PlanFutureHolder extends RelativeLayout {

    RadialTouchListener touchHandler;

    public PlanFutureHolder(Context context) {
        super(context);
    }

    public PlanFutureHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    float downX;
    float downY;

    float lastX;
    float lastY;

    /**
     * touchHandler must be set before the first touch. Returning true on down keeps the move and
     * up events coming.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                touchHandler.onTouchMove(downX, downY);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                lastX = event.getX();
                lastY = event.getY();

                // The offset is the press point minus the current point, so dragging right or down
                // gives negative values. For example, a press at 100 and a current x of 130 give X
                // = -30.
                int X = (int) (downX - lastX);
                int Y = (int) (downY - lastY);
                int AbsX = Math.abs(X);
                int AbsY = Math.abs(Y);

                // Beyond 15 pixels on either axis the move counts as big. The -30 example is big,
                // while -10 on both axes is not.
                if (AbsX > 15 || AbsY > 15) {
                    touchHandler.onTimeChanged(X, Y, true);
                } else {
                    touchHandler.onTimeChanged(X, Y, false);
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                float x = event.getX();
                float y = event.getY();
                return touchHandler.onTouchInside(x, y);
            }
        }
        return true;
    }

    public void setOnTouchHandler(RadialTouchListener touchHandler) {
        this.touchHandler = touchHandler;
    }

}
