/*
 * Converts between ARGB ints and HSL triples so a color's lightness can be replaced while its hue,
 * saturation and alpha stay. The constructor splits the color once, and withLightness passes those
 * parts with a new lightness to hslToArgb, which calls hueToChannel for each of red, green and
 * blue.
 */
package com.selnevik.egoTimer.Helpers;

import android.graphics.Color;

/**
 * Holds one color as HSL, with hue in degrees and saturation and lightness on a 0 to 100 scale, so
 * its lightness can be changed and turned back into ARGB. The constructor's ARGB color is kept as
 * the fallback.
 */
public class ColorAdjuster {
	private float[] hsl;
	private float alphaFraction;
	private int color;

	public ColorAdjuster(int color) {
		this.color = color;
		hsl = argbToHsl(color);
		// Stored as a 0 to 1 fraction because hslToArgb takes alpha that way; alpha 255 gives 1.0.
		alphaFraction = Color.alpha(color) / 255.0f;
	}

	/**
	 * Returns one channel from 0 to 1 for hue offset t, after wrapping t once into 0..1: it rises
	 * from p to q over the first sixth, stays at q until one half, falls back to p by two thirds,
	 * then stays at p.
	 */
	private static float hueToChannel(float p, float q, float t) {
		if (t < 0) {
			t += 1f;
		}
		if (t > 1) {
			t -= 1f;
		}
		if (t * 6f < 1) {
			return (p + (q - p) * 6f * t);
		} else if ((t * 2f) < 1) {
			return (q);
		} else if ((3f * t) < 2) {
			return (p + (q - p) * 6f * (2f / 3f - t));
		}
		return p;
	}

	/**
	 * Example: h=0, s=100, l=50, a=1 gives q=1 and p=0; red's t=1/3 hits the flat q part, green's
	 * t=0 gives p, and blue's t wraps to 2/3 and gives p, so the result is opaque pure red.
	 */
	public static int hslToArgb(float h, float s, float l, float a) {
		if (s < 0 || s > 100) {
			throw new IllegalArgumentException("Color parameter outside of expected range - Saturation " + s);
		}
		if (l < 0 || l > 100) {
			throw new IllegalArgumentException("Color parameter outside of expected range - Luminance " + l);
		}
		if (a < 0 || a > 1) {
			throw new IllegalArgumentException("Color parameter outside of expected range - Alpha " + a);
		}
		// Initialize
		h = (h % 360.0f) / 360f;
		s = s / 100f;
		l = l / 100f;

		float q = 0f;

		if (l < 0.5) {
			q = l * (1 + s);
		} else {
			q = (l + s) - (s * l);
		}

		float p = 2 * l - q;

		float r = Math.max(0, hueToChannel(p, q, h + (1.0f / 3.0f)));
		float g = Math.max(0, hueToChannel(p, q, h));
		float b = Math.max(0, hueToChannel(p, q, h - (1.0f / 3.0f)));

		r = Math.min(r, 1.0f);
		g = Math.min(g, 1.0f);
		b = Math.min(b, 1.0f);

		// Convert to color scale
		int ri = 0;
		int gi = 0;
		int bi = 0;
		int ai = 0;

		ri = (int) (r * 255);
		gi = (int) (g * 255);
		bi = (int) (b * 255);
		ai = (int) (a * 255);

		if (!isValidArgb(ai, ri, gi, bi)) {
			throw new IllegalArgumentException("Color parameter outside of expected range - ARGB");
		}
		return Color.argb(ai, ri, gi, bi);
	}

	public static boolean isValidArgb(int a, int r, int g, int b) {
		if (a < 0 || a > 255 || r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Ignores alpha. For opaque pure red, max=1 and min=0, so hue is 0, lightness 0.5 and
	 * saturation 1, returned as {0, 100, 50}. Adding 360 before the modulo keeps the hue
	 * non-negative when green is below blue.
	 */
	public static float[] argbToHsl(int rgb) {
		float r = Color.red(rgb) / 255f;
		float g = Color.green(rgb) / 255f;
		float b = Color.blue(rgb) / 255f;

		float min = Math.min(r, Math.min(g, b));
		float max = Math.max(r, Math.max(g, b));

		float h = 0f;
		if (max != min) {
			if (max == r) {
				h = ((g - b) * 60f / (max - min) + 360f) % 360f;
			} else if (max == g) {
				h = (b - r) * 60f / (max - min) + 120f;
			} else if (max == b) {
				h = (r - g) * 60f / (max - min) + 240f;
			}
		}

		float l = (max + min) / 2f;

		float s;
		if (max == min) {
			s = 0f;
		} else if (l <= 0.5f) {
			s = (max - min) / (max + min);
		} else {
			s = (max - min) / (2f - max - min);
		}

		return new float[] { h, s * 100f, l * 100f };
	}

	public float getLightness() {
		return hsl[2];
	}

	/**
	 * Lightness outside 0 to 100 makes hslToArgb throw; the stack trace is printed and the
	 * unchanged original color is returned.
	 */
	public int withLightness(float luminance) {
		try {
			return hslToArgb(hsl[0], hsl[1], luminance, alphaFraction);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return color;
	}

	@Override
	public String toString() {
		return "HSLColor[h=" + hsl[0] + ",s=" + hsl[1] + ",l=" + hsl[2] + ",alpha=" + alphaFraction + "]";
	}
}
