package com.selnevik.egoTimer.Models;

/**
 * A goal row of the focus lists: the goal's id, title, rank and parent, and how the row is shown
 * (current focus, goal span, background).
 */
public class FocusItem {

	public String id;
	public String title;
	public String importance;
	public String parent;
	public int isShared;

	/** Focused now. */
	public boolean now = false;
	/** Listed through a goal span covering the present. */
	public boolean goalSpan = false;
	public String goalSpanId = "";
	/** Id of the task through which the goal was found. */
	public String ownerId = "";
	public int count = 0;

	public int background;
	public int colorValue;

	/**
	 * The display marks start cleared: now and goalSpan false, goalSpanId and ownerId empty, count
	 * 0.
	 */
	public FocusItem(String id, String title, String importance, String parent, int isShared) {
		this.id = id;
		this.title = title;
		this.importance = importance;
		this.parent = parent;
		this.isShared = isShared;
	}

	/** Back to a plain goal row. */
	public void init() {
		// Only the display marks are reset; ownerId, count and the background stay as they were.
		now = false;
		goalSpan = false;
		goalSpanId = "";
	}

	public void markNow() {
		now = true;
	}

	public void markGoalSpan() {
		goalSpan = true;
	}

	public boolean isGoalSpan() {
		return goalSpan;
	}

	public void setBackground(int background) {
		this.background = background;
		// Keeps colorValue equal to background; assigning either field directly breaks that
		// pairing.
		this.colorValue = background;
	}

	/** Rows are the same goal when their ids match. */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof FocusItem)) {
			return false;
		}
		FocusItem other = (FocusItem) obj;
		// A row with a null id equals only itself, so two id-less rows never match.
		return id != null && id.equals(other.id);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the same id gives the same hash, and a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}
}
