package com.selnevik.egoTimer.UI.callback;

/**
 * Receives the down, move and up of a drag, with moves as offsets from the down point.
 */
public interface RadialTouchListener {

    void onTimeChanged(int x, int y, boolean bigMove);

    boolean onTouchInside(float x, float y);

    void onTouchMove(float x, float y);
}
