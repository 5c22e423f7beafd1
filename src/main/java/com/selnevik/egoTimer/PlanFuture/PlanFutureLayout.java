/*
 * Holds the shared sizing, colour and view-list state for the plan timeline and turns a day count
 * and a pixel width into pixel sizes. Callers set density with setDensity, the span with
 * setDaysTotal and the width with setTotalWidth; getDayWidth and the width helpers compute from
 * those values. When the span passes 3*365 days the layout switches to Month mode and works in
 * 30-day units instead of days. clearLayout takes the row and column views out of container and
 * starts empty lists, and updateMax tracks the largest value seen since the last reset.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class PlanFutureLayout {

    public List<PlanDetails> rows;
    public List<ItemSlot> cells;
    public List<PlanEntry> columns;

    public RelativeLayout container;
    public int spacing;
    public int padding;
    public int largePadding;
    int rowHeight;
    int labelWidth;
    public boolean selected = false;
    public PlanDetails headerCell = null;
    public PlanDetails footerCell = null;
    public PlanEntry activeCell = null;
    public int timeStart;
    public int timeEnd;
    public boolean showLabels;
    int textColor = Color.BLACK;
    int gridColor = Color.BLACK;
    int borderColor = Color.BLACK;
    int warningColor = Color.RED;
    int highlightColor = Color.BLUE;
    int backgroundColor = Color.BLACK;
    /**
     * These R.color and R.drawable values are resource ids, not colour ints, so they must be
     * resolved through the Context before use as colours.
     */
    public int selectorColor = R.color.selector;
    public int dimColor = R.color.Grey20Percent;
    public int offset = 0;

    public int selectorBackground = R.drawable.bg_shape_selector;
    public int accentColor = R.color.red;
    public int darkTextColor = R.color.black;
    private int maxValue = 0;

    private int daysTotal;
    private int totalWidth;
    int innerPadding;
    private float density;
    public FuturePlanner timeline;
    public Context context;
    public AppController appController;
    public EgoTimerDatabase database;
    public List<PlanFutureCell> markers;
    public List<PlanItem> planItems;
    public ViewMode viewMode = ViewMode.Day;
    boolean isLarge = false;
    boolean isSmall = false;

    public PlanFutureLayout(Context ctx, AppController appController, AppPrefs prefs, EgoTimerDatabase database) {
        this.context = ctx;
        this.appController = appController;
        this.database = database;
        textColor = Settings.getDarkTextColor3();
        gridColor = textColor;
        borderColor = textColor;
        backgroundColor = textColor;
        // timeStart and timeEnd receive the month header bright and dark colours from Settings,
        // not time values.
        timeStart = Settings.getMonthHeaderBrightColor();
        timeEnd = Settings.getMonthHeaderDarkColor();
        accentColor = Settings.getSpanLimiterColor();
        darkTextColor = Settings.getTextColorForTheme();
        columns = new ArrayList<PlanEntry>();

        // The size getters test isLarge before isSmall, so a device flagged as both gets the large
        // sizes.
        isLarge = prefs.isTablet();
        isSmall = prefs.isSmallPhone();
    }

    public int getFontSize() {
        if (isLarge) return 16;
        if (isSmall) return 10;
        return 12;
    }

    public int getDayWidth() {
        // Integer division: with totalWidth 1000 and daysTotal 40 each unit is 25 px and the
        // remainder is dropped; a daysTotal of 0, as before setDaysTotal, throws
        // ArithmeticException. In Month mode one unit is 30 days, not one day.
        return totalWidth / daysTotal;
    }

    public boolean isDayMode() {
        return viewMode == ViewMode.Day;
    }

    public boolean isMonthMode() {
        return viewMode == ViewMode.Month;
    }

    public void clearLayout() {
        // Views are removed before the lists are replaced, because afterwards the old PlanDetails
        // and PlanEntry references are gone while their views would stay in container; cells is
        // left untouched.
        removeRowViews();
        removeColumnViews();
        this.rows = new ArrayList<PlanDetails>();
        this.columns = new ArrayList<PlanEntry>();
        resetMax();
    }

    public void resetMax() {
        maxValue = 0;
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 5 dp gives 7.5 + 0.5 = 8 px. Before
        // setDensity density is 0 and every result is 0.
        return (int) ((dp * density) + 0.5f);
    }

    public static enum ViewMode {Day, Month}

    public ItemSlot findCell(int month, int year) {
        // Linear scan returning the first slot whose month span matches both month and year, or
        // null if none does; cells must be assigned first.
        for (ItemSlot itemSlot: cells) {
            if (itemSlot.getMonthSpan().getYear() == year && itemSlot.getMonthSpan().getMonth() == month) {
                return itemSlot;
            }
        }
        return null;
    }

    public void removeColumnViews() {
        View view;
        if (this.columns != null) {
            for (PlanEntry ent : this.columns) {
                if (ent != null && (view = ent.getView()) != null)
                    container.removeView(view);
            }
        }
    }

    /**
     * rowHeight is set last, so getInnerHeight is wrong if read before this returns.
     */
    public void setDensity(float density) {
        this.density = density;
        padding = dpToPx(5);
        largePadding = dpToPx(10);
        spacing = dpToPx(2);
        innerPadding = dpToPx(5);

        rowHeight = dpToPx(50);
        labelWidth = dpToPx(15);
    }

    public int getWidthForDays(int days) {
        int width = 0;
        if (viewMode == ViewMode.Day) {
            width = getDayWidth() * days;
        } else if (viewMode == ViewMode.Month) {
            // Month mode counts every month as 30 days with integer division, so 45 days become 1
            // unit and anything under 30 days gives width 0.
            int monthDays = 30;
            width = getDayWidth() * (days / monthDays);
        }
        return width;

    }

    public void removeRowViews() {
        View view;
        if (this.rows != null) {
            for (PlanDetails planDetails : rows) {
                if (planDetails != null) {
                    view = planDetails.getRootView();
                    if (view != null)
                        container.removeView(view);
                    view = planDetails.getTitleView();
                    if (view != null)
                        container.removeView(view);
                    view = planDetails.getIconView();
                    if (view != null)
                        container.removeView(view);
                }
            }
        }
    }

    public int getWidthForMonths(int months) {
        if (viewMode == ViewMode.Day) {
            // In Day mode a month is 30 day-widths; in Month mode getDayWidth already is one month
            // unit.
            return getDayWidth() * months * 30;
        } else if (viewMode == ViewMode.Month) {
            return getDayWidth() * months;
        }
        return 0;
    }

    public boolean isShortSpan() {
        // Uses the timeline's own day count, not daysTotal, so timeline must be set; 21 days or
        // fewer counts as short.
        return (timeline.getDayCount() <= 3 * 7);
    }

    public int getWidthPerUnit(int ct) {
        return totalWidth / ct;
    }

    public boolean isLongSpan() {
        // Same 3*365 threshold that setDaysTotal uses to switch into Month mode.
        return (timeline.getDayCount() > 3 * 365);
    }

    public int getInnerHeight() {
        return rowHeight - dpToPx(10);
    }

    public void updateMax(int value) {
        // maxValue starts at 0, so negative values never replace it.
        if (value > maxValue) {
            maxValue = value;
        }
    }

    public int getHeaderHeight() {
        int height = 30;
        if (this.isLarge)
            height = 40;
        return dpToPx(height);
    }

    public void setDaysTotal(int total) {
        this.daysTotal = total;
        viewMode = ViewMode.Day;
        // Example: total 1200 is over 1095, so viewMode becomes Month and daysTotal becomes 40
        // units of 30 days; a total of 1095 stays in Day mode with 1095 units.
        if (total > 3 * 365) {
            viewMode = ViewMode.Month;
            this.daysTotal = total / 30;
        }
    }

    public Paint createPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(220, 89, 90));
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    public void setOffset(int offset) {
    }

    public int getPadding() {
        return padding;
    }

    public void setTotalWidth(int totalwidth) {
        this.totalWidth = totalwidth;
    }

    public int getLabelWidth() {
        return labelWidth;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getLargeCellSize() {
        // With density 2, rowHeight is 100 px: inner height 80, third 26, small cell (int)(26 /
        // 2.5) = 10, and this (int)(10 / 2.5) = 4.
        return (int) (getSmallCellSize() / 2.5);
    }

    public int getThirdHeight() {
        return getInnerHeight() / 3;
    }

    public int getSmallCellSize() {
        return (int) (getThirdHeight() / 2.5);
    }

    public int getColumnOffset() {
        int offset = 0;
        if (isDayMode()) {
            if (daysTotal < 21) {
                // With density 2 on a non-large device: Day mode under 21 units gives 60 + 60 + 40
                // = 160 px, Day mode otherwise 60 + 20 = 80 px, Month mode 60 + 60 + 10 = 130 px.
                offset += getBaseSize() + getHeaderHeight();
                offset += dpToPx(20);
            } else {
                offset += getBaseSize();
                offset += dpToPx(10);
            }
        } else {
            offset += getBaseSize() + getHeaderHeight();
            offset += dpToPx(5);
        }
        return offset;
    }

    public int getBaseSize() {
        int height = 30;
        if (this.isLarge)
            height = 40;
        return dpToPx(height);
    }

    public int getTitleTextSize() {
        if (isLarge) return 18;
        if (isSmall) return 12;
        return 14;
    }
    public int getSubtitleTextSize() {
        if (isLarge) return 14;
        return 12;
    }

    public int getLabelTextSize() {
        if (isLarge) return 12;
        return 10;
    }

    public int getValueTextSize() {
        if (isLarge) return 16;
        return 14;
    }

    public int getHeaderTextSize() {
        if (isLarge) return 18;
        if (isSmall) return 12;
        return 14;
    }

    public int getPrimaryTextSize() {
        return getTitleTextSize();
    }

    public int getMaxRows() {
        return 3;
    }

    public int getMaxCount() {
        return 99;
    }

    public int getDaysTotal() {
        return daysTotal;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public int getTotalWidth() {
        return totalWidth;
    }
}
