/*
 * Holds one dated, keyed plan entry with its title, an attached view, a position, and two int
 * values, extra and mode, that both start at 0; equality depends on the key alone.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.view.View;

class PlanEntry {
    private View view;
    public int position;
    private int extra = 0;
    private int mode = 0;
    String key;
    String title;
    String date;


    public PlanEntry(String date, String key, String title) {
        this.date = com.selnevik.egoTimer.Helpers.CommonUtils.nullToEmpty(date);
        this.title = title;
        this.key = key;
    }

    public int getExtra() {
        return extra;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getMode() {
        return mode;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public View getView() {
        return view;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * An entry whose compared key is null equals only itself, through the o == this check;
     * otherwise the keys must match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof PlanEntry)) {
            return false;
        }
        PlanEntry other = (PlanEntry) o;
        return other.key != null && other.key.equals(this.key);
    }

}
