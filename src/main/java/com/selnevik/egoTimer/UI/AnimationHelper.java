/*
 * Starts Android view animations through static helpers, each of which ends by calling
 * startAnimation on the view. Fades and horizontal slides use the stock AlphaAnimation and
 * TranslateAnimation, which change only how the view is drawn. zoomView, collapse, expand and the
 * four margin slides subclass Animation instead, rewriting the view's LayoutParams on every frame
 * and then calling requestLayout, so the real layout changes. The margin slides, and zoomView once
 * it passes 500 px, cast the params to RelativeLayout.LayoutParams, so those views must sit in a
 * RelativeLayout. The two-argument fade methods supply a listener that sets visibility when the
 * fade ends.
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class AnimationHelper {

	/**
	 * The target size is twice the screen in each dimension. Each frame sets size = initial +
	 * (target − initial) × t, because widthStep × duration cancels back to the full difference.
	 * Example: a 200 px view on a 1080 px wide screen aims for 2160 px, so its width grows by 1960
	 * px and reaches 1180 px at t = 0.5. A null view returns before anything starts, so the
	 * listener is never called.
	 */
	public static void zoomView(Activity act, int duration, final View view, Animation.AnimationListener listener) {
		int width, height;
		int initialWidth, initialHeight;
		if (view == null) {
			return;
		}
		initialWidth = view.getWidth();
		initialHeight = view.getHeight();

		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels * 2;
		int screenHeight = dm.heightPixels * 2;
		width = (int) Math.ceil((screenWidth - initialWidth));
		height = (int) Math.ceil((screenHeight - initialHeight));

		final float widthStep = (width / (float) duration);
		final float heightStep = (height / (float) duration);
		final int h = initialHeight;
		final int w = initialWidth;

		Animation a = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation transformation) {
				Log.v("INTERPOLATION_T", Float.toString(interpolatedTime));
				int wChange = (int) Math.ceil(w + (widthStep * interpolatedTime * duration));
				int hChange = (int) Math.ceil(h + (heightStep * interpolatedTime * duration));

				// Once the view is wider than 500px its margins are cleared
				if (wChange > 500) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
					lp.topMargin = 0;
					lp.leftMargin = 0;
					lp.bottomMargin = 0;
					lp.rightMargin = 0;
				}
				view.getLayoutParams().height = hChange;
				view.getLayoutParams().width = wChange;
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setInterpolator(new LinearInterpolator());

		a.setDuration(duration);
		a.setAnimationListener(listener);

		view.startAnimation(a);
	}

	/**
	 * Sets the view INVISIBLE before fading and switches it to VISIBLE only in onAnimationEnd, so
	 * it ends visible whatever its state was before.
	 */
	public static void fadeIn(final View v, int duration) {

		Animation.AnimationListener l = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		};
		v.setVisibility(View.INVISIBLE);
		fadeIn(v, duration, l);
	}

	/**
	 * Moves space from the bottom margin to the top margin: top grows by dist × t and bottom
	 * shrinks by the same amount, so their sum stays fixed. Because dist is an absolute value, the
	 * view always moves down. Example: top 0, bottom 300, new bottom 100 gives dist 200, and the
	 * margins become 200 and 100 at t = 1. No interpolator is set, so Animation's default
	 * accelerate-decelerate curve applies.
	 */
	public static void slideDownMargins(final View v, int newBottomMargin, long duration,
			Animation.AnimationListener l) {
		v.setVisibility(View.VISIBLE);
		final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
		final int oldTopMargin = p.topMargin;
		final int oldBottomMargin = p.bottomMargin;

		final float dist = Math.abs(newBottomMargin - oldBottomMargin);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
				int topMarginChange = (int) (dist * interpolatedTime);
				p.topMargin = oldTopMargin + topMarginChange;
				p.bottomMargin = oldBottomMargin - topMarginChange;
				v.setLayoutParams(p);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(duration);
		a.setAnimationListener(l);
		v.startAnimation(a);

	}

	// A duration of -1 uses the default of 400 ms.
	public static void fadeIn(final View v, int duration, Animation.AnimationListener l) {
		Animation a = new AlphaAnimation(0.0f, 1.0f);
		a.setInterpolator(new DecelerateInterpolator());
		a.setDuration((duration == -1 ? 400 : duration));

		if (l != null) {
			a.setAnimationListener(l);
		}
		v.startAnimation(a);
	}

	// A duration or displacement of -1 uses the default of 500.
	public static void slideInHorizontal(final View v, int duration, Animation.AnimationListener l, int displacement) {
		displacement = (displacement == -1 ? 500 : displacement);
		Animation a = new TranslateAnimation(displacement, 0, 0, 0);
		a.setInterpolator(new DecelerateInterpolator());
		a.setDuration((duration == -1 ? 500 : duration));

		if (l != null) {
			a.setAnimationListener(l);
		}
		v.startAnimation(a);
	}

	/**
	 * Height shrinks linearly from the last measured height, so the view needs a prior measure
	 * pass. At t = 1 the view is set GONE instead of height 0, which leaves its layout height at
	 * the last in-between value.
	 */
	public static void collapse(final View v, long duration, Animation.AnimationListener l) {
		int height = v.getMeasuredHeight();

		final int initialHeight = height;

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Collapse speed of 1dp/ms
		long dur;
		// Converts pixels to dp so the default runs 1 ms per dp: 300 px at density 2.0 gives 150
		// ms.
		if (duration == -1) {
			dur = (int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density);
		} else {
			dur = duration;
		}
		a.setDuration(dur);
		a.setAnimationListener(l);
		v.startAnimation(a);
	}

	/**
	 * Makes the view VISIBLE first so the fade can be seen, and the listener sets it GONE at the
	 * end.
	 */
	public static void fadeOut(final View v, int duration) {

		Animation.AnimationListener l = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		};
		v.setVisibility(View.VISIBLE);
		fadeOut(v, duration, l);
	}

	/**
	 * Left margin drops by dist × t while right margin gains the same, so the view moves left at a
	 * fixed total width of margins. Example: left 200, right 0, new left 50 gives dist 150, and
	 * the margins become 50 and 150 at t = 1.
	 */
	public static void slideLeftMargins(final View v, int newLeftMargin, long duration, Animation.AnimationListener l) {
		v.setVisibility(View.VISIBLE);
		final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
		final int oldLeftMargin = p.leftMargin;
		final int oldRightMargin = p.rightMargin;

		final float dist = Math.abs(newLeftMargin - oldLeftMargin);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
				int leftMarginChange = (int) (dist * interpolatedTime);
				p.leftMargin = oldLeftMargin - leftMarginChange;
				p.rightMargin = oldRightMargin + leftMarginChange;
				v.setLayoutParams(p);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(duration);
		a.setAnimationListener(l);
		v.startAnimation(a);
	}

	/**
	 * Alpha runs from 1 to 0 on an accelerating curve. Visibility is not changed here, so without
	 * fillAfter the view is drawn at full alpha again after the end unless the listener hides it.
	 */
	public static void fadeOut(final View v, int duration, Animation.AnimationListener l) {
		Animation a = new AlphaAnimation(1.0f, 0.0f);
		a.setInterpolator(new AccelerateInterpolator());

		a.setDuration((duration == -1 ? 400 : duration));
		if (l != null) {
			a.setAnimationListener(l);
		}
		v.startAnimation(a);
	}

	/**
	 * Slides from the laid-out place to displacement pixels away. Without fillAfter the view
	 * reappears at its place at the end unless the listener hides it.
	 */
	public static void slideOutHorizontal(final View v, int duration, Animation.AnimationListener l, int displacement) {
		displacement = (displacement == -1 ? 500 : displacement);
		Animation a = new TranslateAnimation(0, displacement, 0, 0);
		a.setInterpolator(new DecelerateInterpolator());
		a.setDuration((duration == -1 ? 500 : duration));

		if (l != null) {
			a.setAnimationListener(l);
		}
		v.startAnimation(a);
	}

	/**
	 * Measures the view to learn its full height, then sets height 0 and VISIBLE so it grows from
	 * nothing. Each frame sets height = full × t, and at t = 1 the height becomes WRAP_CONTENT so
	 * the view follows later content changes.
	 */
	public static void expand(final View v, long duration, Animation.AnimationListener l) {
		v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		final int initialHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1 ? RelativeLayout.LayoutParams.WRAP_CONTENT
						: (int) (initialHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Expansion speed of 1dp/ms
		long dur;
		// Same default as collapse: 240 px at density 1.5 gives 160 ms.
		if (duration == -1) {
			dur = (int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density);
		} else {
			dur = duration;
		}
		a.setDuration(dur);
		a.setAnimationListener(l);
		v.startAnimation(a);
	}

	/**
	 * Left margin gains dist × t and right margin loses it, so the view moves right whatever the
	 * sign of the difference.
	 */
	public static void slideRightMargins(final View v, int newRightMargin, long duration, Animation.AnimationListener l) {
		v.setVisibility(View.VISIBLE);
		final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
		final int oldLeftMargin = p.leftMargin;
		final int oldRightMargin = p.rightMargin;

		final float dist = Math.abs(oldRightMargin - newRightMargin);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
				int rightMarginChange = (int) (dist * interpolatedTime);
				p.leftMargin = oldLeftMargin + rightMarginChange;
				p.rightMargin = oldRightMargin - rightMarginChange;
				v.setLayoutParams(p);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(duration);
		a.setAnimationListener(l);
		v.startAnimation(a);

	}

	/**
	 * Top margin drops by dist × t and bottom margin gains it. Example: top 300 and new top 100
	 * give dist 200, so the top margin is 200 at t = 0.5.
	 */
	public static void slideUpMargins(final View v, int newTopMargin, long duration, Animation.AnimationListener l) {
		v.setVisibility(View.VISIBLE);
		final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
		final int oldTopMargin = p.topMargin;
		final int oldBottomMargin = p.bottomMargin;

		final float dist = Math.abs(oldTopMargin - newTopMargin);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
				int topMarginChange = (int) (dist * interpolatedTime);
				p.topMargin = oldTopMargin - topMarginChange;
				p.bottomMargin = oldBottomMargin + topMarginChange;
				v.setLayoutParams(p);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(duration);
		a.setAnimationListener(l);
		v.startAnimation(a);

	}


	/**
	 * Fades the view in. A duration of -1 uses the default of 400 ms.
	 */
	public static void animate(final View v, long duration, Animation.AnimationListener l) {
		// Narrowing the long to int keeps -1 as -1, so the default still applies.
		fadeIn(v, (int) duration, l);
	}

	/**
	 * The reverse of animate: fades the view out. The view stays as it is; the listener hides it.
	 */
	public static void animateReverse(final View v, long duration, Animation.AnimationListener l) {
		fadeOut(v, (int) duration, l);
	}

	/**
	 * Blinks the view once to draw the eye to it. A duration of -1 uses the default of 600 ms.
	 */
	public static void highlight(final View v, int duration) {
		Animation a = new AlphaAnimation(0.2f, 1.0f);
		a.setInterpolator(new LinearInterpolator());
		a.setDuration((duration == -1 ? 600 : duration));
		v.startAnimation(a);
	}
}
