/*
 * Collects finger strokes as a list of path and paint pairs, and redraws the whole list whenever
 * the view is invalidated. A touch down starts a new path with its own copy of the current paint.
 * Moves add smoothed curve segments, and the touch up ends the path at the last accepted point.
 * Eraser strokes are ordinary strokes painted in the background colour, so undo and clear treat
 * them like any other stroke.
 */
package com.selnevik.egoTimer.FingerPaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.ArrayList;

public class FingerPaintView extends View implements View.OnTouchListener {

	/**
	 * Last point added to the current path. touch_move measures against it and only moves it
	 * forward once the finger has travelled 4 pixels.
	 */
	private float mX, mY;

	public Paint mPaint;

	/**
	 * Only colours the template paint in initPaint; strokes take their colour from savedColor.
	 */
	public int color = Color.BLACK;

	public int savedColor = Color.BLACK;

	public int strokeWidth = 8;

	public enum DrawMode {
		Freehand, Eraser;
	}

	public static int ERASER_SMALL = 20;
	public static int ERASER_MEDIUM = 50;
	public static int ERASER_LARGE = 100;

	public DrawMode mode = DrawMode.Freehand;

	public int eraserWidth = ERASER_SMALL;
	public int clearColor = Color.WHITE;

	/**
	 * Strokes in drawing order, so later entries, eraser strokes included, paint over earlier
	 * ones. touch_start and onDraw lock on this list.
	 */
	public ArrayList<Pair<Path, Paint>> paths = new ArrayList<Pair<Path, Paint>>();
	private Path mPath;

	public FingerPaintView(Context c, AttributeSet attrs) {
		super(c, attrs);

		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundColor(clearColor);
		this.setOnTouchListener(this);

		initPaint();

	}

	/**
	 * Ignores moves under 4 pixels on both axes. Otherwise it adds a quadratic curve with the
	 * previous point as the control point and the midpoint as the end. For example, a move from
	 * (10,10) to (20,10) ends the segment at (15,10), which smooths the line.
	 */
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= 4 || dy >= 4) {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void touch_start(float x, float y) {

		synchronized (paths) {
			this.mPaint.setColor(clearColor);

			this.mPaint.setStrokeWidth(eraserWidth);
			if (mode == DrawMode.Eraser) {
				this.mPaint.setColor(clearColor);
				this.mPaint.setStrokeWidth(eraserWidth);
			} else {
				this.mPaint.setColor(savedColor);
				this.mPaint.setStrokeWidth(strokeWidth);
			}

			// each stroke keeps its own copy of the current paint settings
			Paint paint = new Paint(this.mPaint);

			// A fresh Path is created for each stroke, so the entries already in paths keep their
			// own shapes.
			mPath = new Path();
			paths.add(new Pair<Path, Paint>(mPath, paint));
			mPath.reset();
			mPath.moveTo(x, y);

			mX = x;
			mY = y;
		}
	}

	private void touch_up() {
		CommonUtils.logDebug("TOUCH UP STROKE_WIDTH " + strokeWidth);

		CommonUtils.logDebug("touch_up points size " + paths.size());
		// Ends at the last accepted point rather than at the up position, which closes the half
		// segment left by the midpoint curves.
		mPath.lineTo(mX, mY);
	}

	public void initPaint() {

		// Template paint: touch_start copies it for each stroke, so later changes to it never
		// alter strokes already in the list.
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setColor(color);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);

		Canvas mCanvas = new Canvas();

		mPath = new Path();
	}

	public void clear() {
		paths.clear();
		invalidate();
	}

	/**
	 * Removes only the newest stroke and redraws; an empty list stays empty.
	 */
	public void undo() {

		int t = paths.size();
		CommonUtils.logDebug("undoLastAction size " + t);

		if (t > 0) {
			paths.remove(t - 1);
			invalidate();
		} else {
			if (t <= 1) {
				clear();
			}
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {

		synchronized (paths) {
			for (Pair<Path, Paint> entry : paths) {
				canvas.drawPath(entry.first, entry.second);
			}
		}

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Every action returns true, so the view keeps getting the rest of the gesture. Only down,
		// move and up trigger a redraw.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			break;
		default:
			return true;
		}
		invalidate();
		return true;
	}
}
