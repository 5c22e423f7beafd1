/*
 * Turns a picker position from 0 to 15 into a label, a postpone label or a number of days, and
 * converts between progress steps and percentages in steps of five. The label and day methods read
 * the same position scale, so a position keeps the same meaning in both. formatPercent and
 * postponeLabel share one buffer: each clears it first and returns a new String, so a returned
 * value does not change on later calls.
 */
package com.selnevik.egoTimer;

import android.content.Context;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimerLight.R;

public class IntervalHelper {

	Context context;
	/**
	 * Scratch buffer shared by formatPercent and postponeLabel, emptied with setLength(0) at the
	 * start of each use.
	 */
	StringBuffer buffer;

	public IntervalHelper(Context ctx) {
		this.context = ctx;
		buffer = new StringBuffer();
	}

	/**
	 * Each step is worth five percent, so 7 steps gives 35.
	 */
	public int toPercent(int steps) {
		return (steps * 5);
	}

	/**
	 * Integer division drops the remainder, so "37" gives 7 steps, which toPercent turns back into
	 * 35.
	 */
	public int parsePercent(String percentComplete) {
		int pInt = CommonUtils.parseIntOrZero(percentComplete);
		return pInt / 5;
	}

	public String formatPercent(int steps) {
		buffer.setLength(0);
		buffer.append(Integer.toString(toPercent(steps)));
		buffer.append("%");
		return buffer.toString();
	}

	/**
	 * Pairs of positions share a label (7 and 8, 9 and 10, 11 and 12, 13 and 14), just as they
	 * share a day count in intervalDays. Position 15 is the inactive choice, and any position
	 * outside 0 to 15 gives an empty string.
	 */
	public String intervalLabel(int pos) {
		switch (pos) {
		case 0:
			return context.getString(R.string.Today);
		case 1:
			return "1 "+context.getString(R.string.day);
		case 2:
			return "2 " + context.getString(R.string.days);
		case 3:
			return "3 " + context.getString(R.string.days);
		case 4:
			return "4 " + context.getString(R.string.days);
		case 5:
			return "5 " + context.getString(R.string.days);
		case 6:
			return "6 " + context.getString(R.string.days);
		case 7:
			return "1 " + context.getString(R.string.week);
		case 8:
			return "1 " + context.getString(R.string.week);
		case 9:
			return "2 " + context.getString(R.string.weeks);
		case 10:
			return "2 " + context.getString(R.string.weeks);
		case 11:
			return "3 " + context.getString(R.string.weeks);
		case 12:
			return "3 " + context.getString(R.string.weeks);
		case 13:
			return "1 " + context.getString(R.string.month);
		case 14:
			return "1 " + context.getString(R.string.month);
		case 15:
			return context.getString(R.string.SetTaskInactive);
		default:
			break;
		}
		return "";

	}

	/**
	 * Position 15 returns the inactive label alone, because a postpone prefix would not fit it;
	 * position 3, for example, gives the PostponeFor text, then ":  ", then "3 " and the plural
	 * day text.
	 */
	public String postponeLabel(int pos) {
		if (pos == 15) {
			return intervalLabel(pos);
		}
		buffer.setLength(0);
		buffer.append(context.getString(R.string.PostponeFor));
		buffer.append(":  ");
		buffer.append(intervalLabel(pos));
		return buffer.toString();
	}

	/**
	 * Position 15 gives -1 as the inactive marker. Any position outside 0 to 15 falls back to 1
	 * day, while intervalLabel gives an empty label for the same position.
	 */
	public int intervalDays(int pos) {
		int days = 0;
		switch (pos) {
		case 0:
			days = 0;
			break;
		case 1:
			days = 1;
			break;
		case 2:
			days = 2;
			break;
		case 3:
			days = 3;
			break;
		case 4:
			days = 4;
			break;
		case 5:
			days = 5;
			break;
		case 6:
			days = 6;
			break;
		case 7:
			days = 7;
			break;
		case 8:
			days = 7;
			break;
		case 9:
			days = 14;
			break;
		case 10:
			days = 14;
			break;
		case 11:
			days = 21;
			break;
		case 12:
			days = 21;
			break;
		case 13:
			days = 30;
			break;
		case 14:
			days = 30;
			break;
		case 15:
			days = -1;
			break;
		default:
			days = 1;
			break;
		}

		return days;
	}

}
