/*
 * Builds the background drawables and text colour used to paint an event. create picks the colour
 * source: hex values go to createFromColor, tagged entries with colour strings longer than three
 * characters use the colours stored for the calendar entry, and the rest are parsed as a palette
 * index. Translucent fills use alpha 229.
 */
package com.selnevik.egoTimer.Cal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerLight.R;

public class EventStyle {

	/**
	 * Radius used by fromColorString; createFromColor and create take a parameter of the same name
	 * that hides it.
	 */
	public static int cornerRadius = -1;

	public Drawable background;

	public Drawable secondaryBackground;

	public int textColor = Color.WHITE;

	/**
	 * True when the fill is not a dark colour and the text switches to the secondary colour;
	 * CalendarGridHelper uses it to pick dark icon variants.
	 */
	public boolean isDark = false;

	public int color = Color.BLACK;

	/**
	 * Set on entries shown in the agenda.
	 */
	public boolean highlighted = false;

	/**
	 * Raises the colour to a minimum brightness, then picks the text colour, alpha, rounded or
	 * square corners, and a stroke at 80% brightness.
	 */
	public static EventStyle createFromColor(int pColor, boolean isDayView,
			int borderWidth, int cornerRadius, boolean opaque) {
		EventStyle ret = new EventStyle();

		ret.color = CommonUtils.ensureMinBrightness(pColor, 65.0F);
		ret.textColor = Color.WHITE;
		if (!CommonUtils.isDarkColorInt(ret.color)) {
			ret.textColor = Settings.getSecondaryColor();
			ret.isDark = true;
		}
		if (opaque) {
			ret.color = Color.rgb(Color.red(ret.color),
					Color.green(ret.color), Color.blue(ret.color));
		} else {

			// 229 of 255 is about 90% opacity.
			ret.color = Color.argb(229, Color.red(ret.color),
					Color.green(ret.color), Color.blue(ret.color));
		}

		GradientDrawable shape = new GradientDrawable();

		shape.setColor(ret.color);
		if (isDayView)
			shape.setCornerRadius(cornerRadius);
		else
			shape.setCornerRadius(0.0F);

		int darkenedColor = CommonUtils.scaleColorBrightness(ret.color, 0.8F);

		shape.setStroke(borderWidth, darkenedColor);
		ret.background = shape;

		// Views other than the day view also get a square secondary fill, at 90% brightness in
		// light or colour themes and otherwise the stroke colour.
		if (!isDayView) {
			GradientDrawable border = new GradientDrawable();
			int borderColor;
			if (Settings.isLightOrColorTheme()) {
				borderColor = CommonUtils.scaleColorBrightness(ret.color, 0.9F);
			} else {
				borderColor = darkenedColor;
			}

			border.setColor(borderColor);

			border.setCornerRadius(0.0F);

			ret.secondaryBackground = border;
		}
		return ret;
	}

	/**
	 * The color argument is not read; the fill comes from the first colour stored for
	 * calendarEntryId. Text stays white.
	 */
	private static EventStyle fromColorString(Context context,
			EgoTimerDatabase db, String calendarEntryId, String color, int borderWidth) {
		EventStyle ret = new EventStyle();
		String[] colorString = db.getGoogleCalendarColors(calendarEntryId);
		if (colorString[0] != null) {
			int fillColor;
			int parsedColor;
			try {
				parsedColor = Color.parseColor(colorString[0]);
			} catch (Exception e) {
				e.printStackTrace();
				// An unparsable stored colour falls back to a fixed colour, so a bad value still
				// draws.
				parsedColor = Color.parseColor("#0000FF");
			}

			fillColor = Color.argb(229, Color.red(parsedColor),
					Color.green(parsedColor), Color.blue(parsedColor));
			GradientDrawable shape = new GradientDrawable();

			shape.setColor(fillColor);
			shape.setCornerRadius(cornerRadius);

			int darkenedColor = CommonUtils.scaleColorBrightness(fillColor, 0.8F);
			shape.setStroke(borderWidth, darkenedColor);

			ret.background = shape;
		} else {
			// With no stored colour a bundled blue shape is used.
			ret.background = context.getResources().getDrawable(
					R.drawable.bg_shape_blue);
		}

		return ret;
	}

	public static EventStyle create(Context context, EgoTimerDatabase db,
			String color, String tag, String calendarEntryId,
			boolean isColorHex, boolean isDayView, int borderWidth,
			int cornerRadius, boolean opaque) {
		// A null or empty colour defaults to index "1".
		String colorValue = "1";
		if (CommonUtils.isNotEmpty(color)) {
			colorValue = color;
		}

		EventStyle ret;
		if (isColorHex) {
			int iColor = CommonUtils.parseColorNoAlpha(colorValue);

			ret = createFromColor(iColor, isDayView, borderWidth, cornerRadius,
					opaque);
		} else if ((tag != null) && (tag.length() > 0)
				&& (!tag.equals("x") || tag.equals("repeat"))
				&& (colorValue.length() > 3)) {
			ret = fromColorString(context, db, calendarEntryId, colorValue,
					borderWidth);
		} else if (CommonUtils.isNotEmpty(colorValue)) {
			ret = fromIndex(colorValue, context);
		} else {
			ret = new EventStyle();
			ret.background = context.getResources().getDrawable(
					R.drawable.bg_shape_app_blue);
		}

		return ret;
	}

	private static EventStyle fromIndex(String aColor, Context context) {
		EventStyle ret = new EventStyle();
		try {
			int cInd = Integer.parseInt(aColor);
			// Index 7 gets a muted text colour in light or colour themes.
			if ((cInd == 7) && (Settings.isLightOrColorTheme())) {
				ret.textColor = Settings.getMutedTextColor2();
			}
			int res = CommonUtils.getBackgroundResource(cInd, false);

			ret.background = context.getResources().getDrawable(res);
		} catch (NumberFormatException nfe) {
			// Non-numeric input is logged and falls back to the app blue shape.
			ret.background = context.getResources().getDrawable(
					R.drawable.bg_shape_app_blue);
			nfe.printStackTrace();
		}
		return ret;
	}

}
