/*
 * Records one placed plan entry: its DateRange, its View, its pixel position and span, and a
 * selected flag; getMonth reads through to the range.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.view.View;

public class PlanItem {

    private DateRange range;
    private View view;
    private int top;
    private int offset = 0;
    private int left;
    private int span;
    private boolean selected = false;

    /**
     * The constructor copies left into both left and offset, stores the offset argument as span
     * and does not keep width. A later setLeft does not change offset.
     */
    public PlanItem(DateRange range, View view, int left, int width, int top, int offset) {
        this.range = range;
        this.view = view;
        this.left = left;
        this.top = top;
        setOffset(left);
        setSpan(offset);
    }

    public int getSpan() {
        return span;
    }

    public void setSpan(int offset) {
        this.span = offset;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public int getLeft() {
        return this.left;
    }


    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getMonth() {
        return range.getMonth();
    }

    public View getView() {
        return view;
    }

    public int getTop() {
        return this.top;
    }

    public DateRange getRange() {
        return this.range;
    }

}
