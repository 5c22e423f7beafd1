/*
 * Pairs a timeline view with a left-margin value that callers set through setLeftMargin.
 * getLeftMargin returns 0 until that is called.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.view.View;

public class PlanFutureCell {

    private View view;
    private int leftMargin;

    public PlanFutureCell(View view, int left, int spanWidth) {
        setView(view);
        setSpanWidth(left);
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public void setSpanWidth(int width) {

    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setLeftMargin(int margin) {
        leftMargin = margin;
    }
}
