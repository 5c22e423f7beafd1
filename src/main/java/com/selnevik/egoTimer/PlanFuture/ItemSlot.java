/*
 * Holds one month column of the timeline: its MonthSpan, the view drawn for it, and pixel
 * positions that placement code reads through getLeft and getRight, plus a selection flag and a
 * slot number.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.view.View;

/**
 * Cell contains a month and has associated date, offset and view refernces...
 * 
 * 
 */
public class ItemSlot {

	private MonthSpan monthSpan;

	private View view;

	private int left;

	private int offset = 0;

	private boolean selected = false;

	private int slot;

	private int right;

	/**
	 * Stores width as right, copies left into offset as well, and stores dayWidth as the slot
	 * value.
	 */
	public ItemSlot(MonthSpan monthSpan, View view, int left, int visibleChildren,
			int width, int dayWidth) {
		this.monthSpan = monthSpan;
		this.view = view;
		this.left = left;
		this.right = width;
		setOffset(left);
		setSlot(dayWidth);
	}

	public int getSlot() {
		return slot;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getLeft() {
		return left;
	}

	public void setOffset(int left) {
		this.offset = left;
	}

	public int getOffset() {
		return offset;
	}

	public MonthSpan getMonthSpan() {
		return monthSpan;
	}

	/**
	 * Day of the month carried by the MonthSpan, a field that MonthSpan.equals does not compare.
	 */
	public int getMonthDay() {
		return monthSpan.getDay();
	}

	public View getView() {
		return view;
	}

	public int getRight() {
		return right;
	}

}
