/*
 * Hosts a single list-row child (index 0) so a drag-sortable list can size and place it. onMeasure
 * sets the row's height from the parent's height spec, or from its own layout params and the
 * child's natural height when that spec is UNSPECIFIED. onLayout stretches the child to full width
 * and pins it to the top or bottom edge according to the gravity field.
 */
package com.selnevik.egoTimer.UI.DragSortListView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class DragSortItemView extends ViewGroup {

    public final int getGravity() {
        return this.gravity;
    }

    // Gravity.TOP; any other value aligns the child to the bottom
    private int gravity = Gravity.TOP;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the child at index 0 is positioned; any further children are left unlaid.
        View child = this.getChildAt(0);
        if (child == null) {
            return;
        }
        if (this.gravity == Gravity.TOP) {
            child.layout(0, 0, this.getMeasuredWidth(), child.getMeasuredHeight());
        } else {
            // Bottom-aligned: a 100px row with a 60px child places it from y=40 to y=100.
            child.layout(0, this.getMeasuredHeight() - child.getMeasuredHeight(), this.getMeasuredWidth(), this.getMeasuredHeight());
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        View child = this.getChildAt(0);
        if (child == null) {
            this.setMeasuredDimension(0, width);
        } else {
            // The child is measured with an UNSPECIFIED height so it reports its natural height;
            // if no layout is pending, its earlier measured height is reused.
            if (child.isLayoutRequested()) {
                this.measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }

            // UNSPECIFIED: the params height is used, and -1, -2 or 0 fall back to the child's
            // height.
            height = mode == MeasureSpec.UNSPECIFIED ? this.getLayoutParams().height : height;
            if (mode == MeasureSpec.UNSPECIFIED && height <= 0) {
                height = child.getMeasuredHeight();
            }

            // Width is always the spec's size, whatever the child measured.
            this.setMeasuredDimension(width, height);
        }
    }

    public final void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * The AbsListView params are needed because onMeasure reads getLayoutParams().height, which
     * would fail if the params were absent.
     */
    public DragSortItemView(Context context) {
        super(context);
        this.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
