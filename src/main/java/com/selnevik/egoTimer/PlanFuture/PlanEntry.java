package com.selnevik.egoTimer.PlanFuture;

import android.view.View;

/**
 * Plan entry whose equality depends only on key; title, date and layout fields are ignored.
 */
class PlanEntry {
    private View view;
    public int index;
    private int start = 0;
    private int length = 0;
    String key;
    String title;
    String date;


    public PlanEntry(String date, String key, String title) {
        // A null date is stored as the result of nullToEmpty, while title and key are stored as
        // given.
        this.date = com.selnevik.egoTimer.Helpers.CommonUtils.nullToEmpty(date);
        this.title = title;
        this.key = key;
    }

    public int getStart() {
        return start;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getLength() {
        return length;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public View getView() {
        return view;
    }

    public void setLength(int length) {
        this.length = length;
    }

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
        // Two entries that both have a null key are never equal, even though an entry still equals
        // itself through the identity check.
        return other.key != null && other.key.equals(this.key);
    }

}
