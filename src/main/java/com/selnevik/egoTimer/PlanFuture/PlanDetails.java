/*
 * Holds one plan item: its texts, grid cell, progress, layout numbers and the views attached to
 * it. The layout methods size the bar view found under the root view, so setRootView has to be
 * called before applyLayout or measureWidth. The two static helpers query the database for goal
 * spans that cover the current moment, formatted as "yyyy-MM-dd HH:mm:ss".
 */
package com.selnevik.egoTimer.PlanFuture;

import android.database.Cursor;
import android.view.View;

public class PlanDetails {

    private int top;
    private int left;
    private int width;
    private int height;
    private int right;
    private int spacing;
    public int measuredWidth;
    public int depth;
    int minWidth;
    public int column;
    public int row;
    public String title;
    public String category;
    public String subtitle;
    public String kind;
    public String summary;
    public String description;
    public String state = "new";
    private int progress = 0;
    String startLabel;
    String endLabel;
    int priority;
    int offset;
    public int sortOrder;
    int maxHeight;


    public PlanDetails(
            String title,
            String subtitle,
            String category,
            String kind) {
        this.title = title;
        this.subtitle = subtitle;
        this.category = category;
        this.kind = kind;
    }

    /**
     * Passes now as both ends of the range, so only spans under parent that cover this moment
     * match. It returns the _id from the cursor's current row, or "" when the cursor is empty or
     * that id is null.
     */
    public static String findCurrentGoalId(com.selnevik.egoTimer.EgoTimerDatabase database, String parent) {
        String dateNow = com.selnevik.egoTimer.Helpers.CommonUtils.currentDateTime("yyyy-MM-dd HH:mm:ss", false);
        Cursor c = database.getGoalSpans(dateNow, dateNow, parent);
        if (c.getCount() > 0) {
            String id = c.getString(c.getColumnIndex("_id"));
            if (id != null) {
                return id;
            }
        }
        c.close();
        return "";
    }

    /**
     * True when some span covering the current moment has a parent goal whose _id equals parent.
     * Each span's parent column is looked up with getGoalById, and the walk stops at the cursor's
     * end.
     */
    public static boolean hasSpanWithParent(com.selnevik.egoTimer.EgoTimerDatabase database, String parent) {
        String dateNow = com.selnevik.egoTimer.Helpers.CommonUtils.currentDateTime("yyyy-MM-dd HH:mm:ss", false);
        Cursor spans = database.getGoalSpansInRange(dateNow, dateNow);
        while (!spans.isAfterLast()) {
            Cursor c = database.getGoalById(spans.getString(spans.getColumnIndex("parent")));
            if (c.getCount() > 0) {
                String id = c.getString(c.getColumnIndex("_id"));
                if (id != null) {
                    if (id.equals(parent)) return true;
                }
            }
            c.close();
            spans.moveToNext();
        }
        spans.close();
        return false;
    }

    /**
     * Looks up the bar view under rootView, so the root view must already be set; requestLayout
     * makes the new width take effect.
     */
    private void applyWidth(int i) {
        View el = getRootView().findViewById(com.selnevik.egoTimer.R.id.bar);
        android.view.ViewGroup.LayoutParams layoutParams = el.getLayoutParams();
        layoutParams.width = i;
        el.requestLayout();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Only raises progress: with progress at 5, setProgress(3) keeps 5 and setProgress(8) sets 8.
     */
    public void setProgress(int top) {
        if (top > this.progress) this.progress = top;
    }

    public void setCell(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public void setIndexHint(int indexHint) {
    }

    /**
     * top keeps the span's width (callers read getTop() as the width), height keeps the row slot,
     * and right is left plus the offset.
     */
    public void setBounds(int left, int width, int slot, int offset) {
        this.top = width;
        this.height = slot;
        this.left = left;
        setRight(left + offset);
    }

    View rootView;

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    View titleView;

    public View getTitleView() {
        return titleView;
    }

    public void setTitleView(View headerView) {
        this.titleView = headerView;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setLabels(String startLabel, String endLabel) {
        this.startLabel = startLabel;
        this.endLabel = endLabel;
    }

    View iconView;

    public View getIconView() {
        return iconView;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setIconView(View subtitleView) {
        this.iconView = subtitleView;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Reads back the bar's layout width, the value that applyWidth last set, so it too needs the
     * root view.
     */
    public void measureWidth() {
        this.measuredWidth = getRootView().findViewById(com.selnevik.egoTimer.R.id.bar).getLayoutParams().width;
    }

    /**
     * Sets the span's width (getTop()) and the bar's width. After progress is reset to zero it ends
     * up as the largest of width, priority and offset, e.g. 10, 3 and 25 give 25.
     */
    public void applyLayout(int width, int barWidth) {
        applyWidth(barWidth);
        this.top = width;
        // Needed because setProgress only raises the value; without this reset, a larger progress
        // from an earlier layout would remain.
        this.progress = 0;
        setProgress(width);
        setProgress(priority);
        setProgress(offset);
    }

    public int getLeft() {
        return this.left;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getRight() {
        return this.right;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Two details are equal when category, kind and title match; layout, cell, progress and views
     * are ignored.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof PlanDetails)) {
            return false;
        }

        PlanDetails other = (PlanDetails) o;
        return other.category.equals(this.category) &&
                other.kind.equals(this.kind) &&
                other.title.equals(this.title);
    }

    public int getHeight() {
        return this.height;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public View getRootView() {
        return rootView;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getWidth() {
        return width;
    }

    /**
     * A zero or negative value is ignored and the earlier value is kept; that value starts at 0.
     */
    public void setMaxHeight(int maxHeight) {
        if (maxHeight > 0) this.maxHeight = maxHeight;
    }

    public int getSpacing() {
        return this.spacing;
    }

    /**
     * Same rule as setMaxHeight: only a positive width replaces the stored one.
     */
    public void setMinWidth(int minWidth) {
        if (minWidth > 0) this.minWidth = minWidth;

    }

    public int getMaxHeight() {
        return this.maxHeight;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getMinWidth() {
        return this.minWidth;
    }

    public int getTop() {
        return this.top;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

}
