/*
 * Provides a finger-drawing surface that records each touch gesture as its own Path, paired with a
 * snapshot of the Paint used for it. onTouch routes down, move and up events to startStroke,
 * moveStroke and endStroke, which build the current path, and onDraw replays the whole paths list
 * in order on every invalidate. Undo drops the newest stroke and clear empties the list. The
 * eraser does not remove pixels: it draws strokes in eraserColor, which defaults to the white
 * background.
 */
package com.selnevik.egoTimer.MinorActivities.FingerPaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class FingerPaintView extends View implements View.OnTouchListener {

    public static final Companion Companion = new Companion();

    public enum StrokeType {Freehand, Eraser}

    /**
     * Companion exposes these limits; the setters below store any width unchanged without checking
     * them.
     */
    private static int defaultEraserWidth = 20;
    private static int eraserWidthMax = 50;
    private static int strokeWidthMax = 100;

    private float lastX;
    private float lastY;
    /**
     * -16777216 is the ARGB int 0xFF000000, opaque black.
     */
    private int currentColor = -16777216;
    private int freehandColor = -16777216;
    private int freehandStrokeWidth = 8;
    private int eraserStrokeWidth = defaultEraserWidth;
    private StrokeType strokeType = StrokeType.Freehand;
    /**
     * -1 is 0xFFFFFFFF, opaque white, the same colour the constructor sets as the background.
     */
    private int eraserColor = -1;
    private Canvas bitmapCanvas;
    /**
     * Set true when a stroke ends, and set back to false by initPaint and undoLastAction.
     */
    private boolean touchUp;
    private Paint paint;
    /**
     * Holds strokes in drawing order; the list object is also the lock that onDraw and startStroke
     * synchronize on.
     */
    private ArrayList<Pair<Path, Paint>> paths = new ArrayList<>();
    /**
     * The stroke being drawn; it is the same Path object stored in the newest pair, so moveStroke
     * and endStroke extend it in place.
     */
    private Path currentPath;

    public FingerPaintView(Context c, AttributeSet attrs) {
        super(c, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(-1);
        setOnTouchListener(this);
        initPaint();
    }

    public final void initPaint() {
        this.touchUp = false;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        Paint paint2 = new Paint(1);
        this.paint = paint2;
        paint2.setStyle(Paint.Style.STROKE);
        Paint paint3 = this.paint;
        paint3.setStrokeJoin(Paint.Join.ROUND);
        Paint paint4 = this.paint;
        paint4.setStrokeWidth((float) this.freehandStrokeWidth);
        Paint paint5 = this.paint;
        paint5.setColor(this.currentColor);
        Paint paint6 = this.paint;
        paint6.setStrokeCap(Paint.Cap.ROUND);
        Paint paint7 = this.paint;
        paint7.setAntiAlias(true);
        Paint paint8 = this.paint;
        paint8.setDither(true);
        this.bitmapCanvas = new Canvas();
        this.currentPath = new Path();
    }

    public final void clearPaths() {
        this.paths.clear();
        invalidate();
    }

    public final int getCURRENT_COLOR() {
        return this.currentColor;
    }

    public final int getCURRENT_ERASER_COLOR() {
        return this.eraserColor;
    }

    public final int getCURRENT_ERASER_STROKE_WIDTH() {
        return this.eraserStrokeWidth;
    }

    public final int getCURRENT_FREEHAND_COLOR() {
        return this.freehandColor;
    }

    public final int getCURRENT_FREEHAND_STROKE_WIDTH() {
        return this.freehandStrokeWidth;
    }

    public final StrokeType getCURRENT_STROKETYPE() {
        return this.strokeType;
    }

    public final Paint getM_Paint() {
        return this.paint;
    }

    public final ArrayList<Pair<Path, Paint>> getPaths() {
        return this.paths;
    }

    public final boolean getTouchUp() {
        return this.touchUp;
    }

    public final void setCURRENT_COLOR(int color) {
        this.currentColor = color;
    }

    public final void setCURRENT_ERASER_COLOR(int color) {
        this.eraserColor = color;
    }

    public final void setCURRENT_ERASER_STROKE_WIDTH(int value) {
        this.eraserStrokeWidth = value;
    }

    public final void setCURRENT_FREEHAND_COLOR(int color) {
        this.freehandColor = color;
    }

    public final void setCURRENT_FREEHAND_STROKE_WIDTH(int value) {
        this.freehandStrokeWidth = value;
    }

    public final void setCURRENT_STROKETYPE(StrokeType strokeType2) {
        this.strokeType = strokeType2;
    }

    public final void setM_Paint(Paint paint2) {
        this.paint = paint2;
    }

    public final void setPaths(ArrayList<Pair<Path, Paint>> paths2) {
        this.paths = paths2;
    }

    public final void setTouchUp(boolean touchUp) {
        this.touchUp = touchUp;
    }

    /**
     * Removes the newest stroke; the else branch runs only when the list is already empty, where
     * clearPaths just invalidates again.
     */
    public final void undoLastAction() {
        int size = this.paths.size();
        CommonUtils.log("undoLastAction size " + size);
        if (size > 0) {
            this.paths.remove(size - 1);
            invalidate();
        } else if (size <= 1) {
            clearPaths();
        }
        this.touchUp = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this.paths) {
            Iterator it = this.paths.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                Pair path = (Pair) next;
                canvas.drawPath((Path) path.first, (Paint) path.second);
            }
        }
    }

    /**
     * Colour and width are chosen from strokeType at touch-down, so changing settings mid-stroke
     * affects only the next stroke.
     */
    private final void startStroke(float x, float y) {
        synchronized (this.paths) {
            // These eraser settings are overwritten by whichever branch below runs.
            Paint paint2 = this.paint;
            paint2.setColor(this.eraserColor);
            Paint paint3 = this.paint;
            paint3.setStrokeWidth((float) this.eraserStrokeWidth);
            if (this.strokeType == StrokeType.Eraser) {
                Paint paint4 = this.paint;
                paint4.setColor(this.eraserColor);
                Paint paint5 = this.paint;
                paint5.setStrokeWidth((float) this.eraserStrokeWidth);
            } else {
                Paint paint6 = this.paint;
                paint6.setColor(this.freehandColor);
                Paint paint7 = this.paint;
                paint7.setStrokeWidth((float) this.freehandStrokeWidth);
            }
            // Each stroke keeps its own copy of the paint settings
            Paint mPaintClone = new Paint(this.paint);
            this.currentPath = new Path();
            Pair<Path, Paint> pair = new Pair<>(this.currentPath, mPaintClone);
            this.paths.add(pair);
            Path path = this.currentPath;
            path.reset();
            Path path2 = this.currentPath;
            path2.moveTo(x, y);
            this.lastX = x;
            this.lastY = y;
        }
    }

    /**
     * Points closer than 4 px on both axes are skipped without updating lastX and lastY, so slow
     * motion accumulates until it passes the threshold. Each accepted point adds a quadratic curve
     * with the previous point as control and the midpoint as end: last (10,10) and new (16,11)
     * give control (10,10) and end (13,10.5).
     */
    private final void moveStroke(float x, float y) {
        float dx = Math.abs(x - this.lastX);
        float dy = Math.abs(y - this.lastY);
        if (dx >= ((float) 4) || dy >= ((float) 4)) {
            Path path = this.currentPath;
            path.quadTo(this.lastX, this.lastY, (x + this.lastX) / ((float) 2), (y + this.lastY) / ((float) 2));
            this.lastX = x;
            this.lastY = y;
        }
    }

    /**
     * Finishes the curve with a straight segment to the last accepted point, which the midpoint
     * curves stop short of.
     */
    private final void endStroke() {
        this.touchUp = true;
        CommonUtils.log("TOUCH UP STROKE_WIDTH " + this.freehandStrokeWidth);
        CommonUtils.log("touch_up points size " + this.paths.size());
        Path path = this.currentPath;
        path.lineTo(this.lastX, this.lastY);
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Action codes 0, 1 and 2 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE; other
        // actions, such as cancel, are ignored but still consumed by returning true.
        switch (event.getAction()) {
            case 0:
                startStroke(x, y);
                invalidate();
                break;
            case 1:
                endStroke();
                invalidate();
                break;
            case 2:
                moveStroke(x, y);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Gives callers read access to the static width limits and the default eraser width.
     */
    public static final class Companion {

        private Companion() {
        }

        public final int getDefaultEraserWidth() {
            return FingerPaintView.defaultEraserWidth;
        }

        public final int getEraserWidthMax() {
            return FingerPaintView.eraserWidthMax;
        }

        public final int getStrokeWidthMax() {
            return FingerPaintView.strokeWidthMax;
        }
    }

}
