/*
 * Drives on-screen editing of one goal span on a horizontal timeline. start() saves the span's
 * current margin and length as a baseline, then places two handle views beside it. moveSpan()
 * shifts the whole span, and resize() moves one edge, chosen by which handle was last pressed.
 * Both read offsets against that baseline, so repeating a call does not accumulate. finish() turns
 * the span's pixel edges into dates through the host, writes them to the database, queues a cloud
 * push and reloads. The initiated, released and moved flags make finish a two-step commit.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.Calendar;

public class GoalSpanMover {

    /**
     * Span being edited; null before start() and after reset(), which makes moveSpan and resize do
     * nothing.
     */
    PlanDetails goalSpan;
    /**
     * Handle that received the last press; resize needs it set and moves its margin along with the
     * edge.
     */
    View touchedView;
    /**
     * Baseline left margins of the two handles set in start(); moveSpan and resize subtract their
     * offset from these rather than from the current positions.
     */
    int startMargin;
    int endMargin;

    /**
     * initiated is set by start() and cleared by finish() or reset(); released marks a finish()
     * without movement, so the next finish() saves even if moved is false.
     */
    public boolean initiated = false;
    public boolean released = false;
    public boolean moved = false;
    /**
     * Set by the handle touch listeners; after a press on either handle exactly one is true,
     * choosing which edge resize() moves.
     */
    public boolean draggingStart = false;
    public boolean draggingEnd = false;


    View leftHandle;
    View rightHandle;
    int handleWidth;
    PlanFutureTouchController host;

    public GoalSpanMover(View viewMover1, View viewMover2, PlanFutureTouchController host) {
        this.leftHandle = viewMover1;
        this.rightHandle = viewMover2;

        handleWidth = host.layout.dpToPx(70);

        this.host = host;
    }

    /**
     * Shifts both handles by the same offset as the span so they stay beside it, e.g. startMargin
     * 100 and leftMargin 30 put the left handle at 70.
     */
    private void setHandleMargins(int leftMargin) {

        RelativeLayout.LayoutParams leftHandleParams = (RelativeLayout.LayoutParams) leftHandle
                .getLayoutParams();
        RelativeLayout.LayoutParams rightHandleParams = (RelativeLayout.LayoutParams) rightHandle
                .getLayoutParams();

        leftHandleParams.leftMargin = startMargin - leftMargin;
        rightHandleParams.leftMargin = endMargin - leftMargin;


        leftHandle.requestLayout();
        rightHandle.requestLayout();
    }

    /**
     * Places title, icon and root at depth minus leftMargin; depth is fixed in start(), so
     * leftMargin is the total offset, e.g. depth 300 and leftMargin 50 give 250, and a negative
     * value moves right. Only this method sets moved.
     */
    public void moveSpan(int leftMargin) {
        if (goalSpan != null) {
            moved = true;

            final View v = goalSpan.getTitleView();
            final View ic = goalSpan.getIconView();

            final View root = goalSpan.getRootView();

            RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) v
                    .getLayoutParams();
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) ic
                    .getLayoutParams();

            RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) root
                    .getLayoutParams();

            int left = goalSpan.getDepth() - leftMargin;

            titleParams.leftMargin = left;
            iconParams.leftMargin = left;
            rootParams.leftMargin = left;

            root.requestLayout();
            v.requestLayout();
            ic.requestLayout();

            goalSpan.setCell(left, left + goalSpan.getProgress());

            setHandleMargins(leftMargin);
        }

    }

    /**
     * Records the span's current left margin as depth and getTop() as sortOrder, the baselines
     * that moveSpan and resize read, then shows, positions and hooks both handles.
     */
    public void start(PlanDetails goalspan) {

        Log.d("Mover", "initiateMover");

        initiated = true;
        released = false;
        moved = false;
        this.goalSpan = goalspan;

        RelativeLayout.LayoutParams lp;
        lp = (RelativeLayout.LayoutParams) goalspan
                .getTitleView().getLayoutParams();
        int left = lp.leftMargin;
        // getTop() is used as the span's length here and in finish(), so right is the span's right
        // edge in pixels.
        int right = goalspan.getTop() + lp.leftMargin;
        int topM = lp.topMargin;

        goalspan.setDepth(lp.leftMargin);
        goalspan.setSortOrder(goalspan.getTop());

        goalspan.measureWidth();

        leftHandle.setVisibility(View.VISIBLE);
        rightHandle.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams leftHandleLP = new RelativeLayout.LayoutParams(
                leftHandle.getLayoutParams().width,
                leftHandle.getLayoutParams().height);
        // If dpToPx(70) is 140 and dpToPx(60) is 120, a span at 100 gives -40, kept since -40 +
        // 120 is not negative; a span at 10 gives -130, and -130 + 120 is -10, so it snaps to 0.
        startMargin = (left - handleWidth);
        if (startMargin + host.layout.dpToPx(60) < 0) {
            startMargin = 0;
        }
        leftHandleLP.leftMargin = startMargin;
        leftHandleLP.topMargin = topM;

        leftHandle.setLayoutParams(leftHandleLP);

        RelativeLayout.LayoutParams rightHandleLP = new RelativeLayout.LayoutParams(
                rightHandle.getLayoutParams().width,
                rightHandle.getLayoutParams().height);
        // The right handle sits largePadding past the right edge, pulled back so endMargin plus
        // dpToPx(60) does not pass getTotalWidth().
        endMargin = right + host.layout.largePadding;
        if (endMargin + host.layout.dpToPx(60) >= host.layout.getTotalWidth()) {
            endMargin = host.layout.getTotalWidth() - host.layout.dpToPx(60);
        }
        rightHandleLP.leftMargin = endMargin;
        rightHandleLP.topMargin = topM + host.layout.dpToPx(20);

        rightHandle.setLayoutParams(rightHandleLP);

        // Listeners only record which edge was pressed and return false, so the press is not
        // consumed here; resize() reads the choice later.
        leftHandle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchedView = leftHandle;
                    draggingStart = true;
                    draggingEnd = false;

                }
                return false;
            }
        });
        rightHandle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchedView = rightHandle;
                    draggingStart = false;
                    draggingEnd = true;

                }
                return false;
            }
        });

    }

    /**
     * Reports movement only while initiated, so moveSpan calls after the first finish() no longer
     * count here.
     */
    public boolean isMoved() {
        if (isActive()) {
            return moved;
        } else {
            return false;
        }

    }

    /**
     * dX is the total offset since start(), applied to the fixed baselines depth, sortOrder,
     * measured width and handle margins, so repeated calls replace rather than add.
     */
    public void resize(int dX) {

        if (touchedView == null || goalSpan == null) {
            return;
        }

        final View v = goalSpan.getTitleView();
        final View ic = goalSpan.getIconView();
        final View root = goalSpan.getRootView();

        RelativeLayout.LayoutParams titleParams;

        titleParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) ic
                .getLayoutParams();
        RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) root
                .getLayoutParams();


        if (draggingStart) {

            int depth = goalSpan.getDepth();
            int sortOrder = goalSpan.getSortOrder();
            int width = goalSpan.getMeasuredWidth();

            // A positive dX moves the start edge left and widens the span by the same amount, e.g.
            // depth 200, sortOrder 300 and dX 40 give left 160 and right 340.
            int left = depth - dX;

            titleParams.leftMargin = left;
            iconParams.leftMargin = left;
            rootParams.leftMargin = left;


            int right = sortOrder + dX;
            int wi = width + dX;

            Log.d("ssef", "getInBetweenSpanWidthInitMover()  + "
                    + goalSpan.getMeasuredWidth());

            // never shrink the span below one day
            if (right < host.layout.getDayWidth()) {
                right = host.layout.getDayWidth();
                // The inner width stays two small cells narrower than the outer value, the same
                // relation the end-edge branch uses.
                wi = right
                        - (2 * host.layout
                        .getSmallCellSize());
            }

            goalSpan.applyLayout(right, wi);

            goalSpan.setCell(left, left + goalSpan.getProgress());


            root.requestLayout();
            v.requestLayout();
            ic.requestLayout();

        } else if (draggingEnd) {

            // Dragging the end edge keeps the left margin and changes only width; a positive dX
            // shrinks it, e.g. measured width 300 and dX 40 give 260, with wi two small cells
            // wider and at least one day width.
            int right = goalSpan.getMeasuredWidth() - dX;
            int wi = right + (2 * host.layout.getSmallCellSize());

            if ((wi) < host.layout.getDayWidth()) {
                wi = host.layout.getDayWidth();

                right = wi
                        - (2 * host.layout
                        .getSmallCellSize());
            }

            // As in the start branch, applyLayout gets the wider value first and the value two
            // small cells narrower second.
            goalSpan.applyLayout(wi, right);

            goalSpan.setCell(goalSpan.getLeft(),
                    goalSpan.getLeft() + goalSpan.getProgress());

            root.requestLayout();
            v.requestLayout();
            ic.requestLayout();


        }

        // Only the pressed handle moves, from its baseline margin by the same dX, so it follows
        // the dragged edge while the other handle stays put.
        RelativeLayout.LayoutParams lpTouchView = (RelativeLayout.LayoutParams) touchedView
                .getLayoutParams();
        int touchedViewLP = 0;
        if (draggingEnd) {
            touchedViewLP = endMargin;
        } else {
            touchedViewLP = startMargin;
        }
        lpTouchView.leftMargin = touchedViewLP - dX;
        touchedView.requestLayout();

    }

    public boolean isReleased() {
        return released;
    }

    public boolean isActive() {
        return initiated;
    }

    public void finish() {

        // Saves only if the span was released or moved and still has a root view; the edges
        // leftMargin and leftMargin plus getTop() become dates through host.dateAtX.
        if ((isReleased() || isMoved()) && goalSpan != null && goalSpan.getRootView() != null) {
            RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) goalSpan
                    .getRootView().getLayoutParams();

            Calendar startDate = host.dateAtX(rootParams.leftMargin);
            Calendar endDate = host.dateAtX(rootParams.leftMargin
                    + goalSpan.getTop());

            String start = CommonUtils.formatDateInGmt(CommonUtils.formatCalendar(startDate,
                    "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");

            String end = CommonUtils.formatDateInGmt(CommonUtils.formatCalendar(endDate,
                    "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");

            goalSpan.setCategory(start);
            goalSpan.setKind(end);

            // The database row and the cloud push in the GOALSPANS table are both keyed by the
            // span's title.
            host.layout.database.updateGoalSpan(goalSpan.title, start, end, "new");

            host.layout.appController.pushCloudChangeForId(goalSpan.title,
                    CloudSync2.SyncTable.GOALSPANS);
            host.reloadAll();
        } else {
            Log.d("Voew", "YYYYYYYYYYYY GOALSPAN IS NULL");
        }

        // The first finish() after start() with no move ends as released but keeps the span and
        // visible handles, so a later resize then finish() commits; every other case clears
        // everything through reset().
        if (initiated && !moved) {
            initiated = false;
            released = true;

            CommonUtils.logDebug("INITIATE MOVER ONUP");

            leftHandle.setVisibility(View.VISIBLE);
            rightHandle.setVisibility(View.VISIBLE);

        } else {
            boolean refresh = released;
            reset();
        }
    }

    /**
     * Clears all state and hides the handles; with goalSpan and touchedView null, moveSpan and
     * resize do nothing until the next start().
     */
    public void reset() {
        touchedView = null;
        goalSpan = null;
        released = false;
        initiated = false;
        moved = false;

        leftHandle.setVisibility(View.INVISIBLE);
        rightHandle.setVisibility(View.INVISIBLE);
    }

}
