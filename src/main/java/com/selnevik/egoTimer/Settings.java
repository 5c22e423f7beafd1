package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Holidays.HolidayHelper;
import com.selnevik.egoTimer.UI.CalendarViewSelector;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The settings screen, and the registry of the current theme that every screen reads.
 * <p>
 * The theme is a number stored by AppPrefs (getTheme/setTheme): 1 professional, 2 light, 3 dark,
 * 4 colour, 5 black, 6 new light. The screens copy it into themeId; every getter below answers for
 * the themeId it finds at call time. Drawable getters give resource ids; the colour getters give
 * ARGB values, except those whose callers pass them to setBackgroundResource, which give colour
 * resource ids.
 */
public class Settings extends Activity {

    /**
     * Stored by ordinal (bindSound saves ordinal()), so reordering or inserting values changes
     * which sound a stored number plays. New sounds belong at the end.
     */
    public enum AlarmSound {
        Default, Custom, Bell, Bird, Blob, Boring, Clog, Fish, Forte, Fuzz, Gorge, Metronome, Midgets,
        Misty, Phaser, Shark, String, Success, Tin, Underwater
    }

    /** What a font size applies to; AppPrefs.getFontSize keeps one size for each. */
    public enum FontSizeTarget {
        /**
         * Order must match FONT_SIZE_NAMES, because bindFontSizes reads both arrays with the same
         * index.
         */
        Task, TaskCategory, Daily, Weekly, Weekly_Horiz, Monthly, Notes
    }

    /**
     * These numbers are the stored theme values. They are also the RadioButton ids in bindThemes
     * (index + 1) and PALETTE row + 1, so all three must stay in step.
     */
    static final int THEME_PROFI = 1;
    static final int THEME_LIGHT = 2;
    static final int THEME_DARK = 3;
    static final int THEME_COLOR = 4;
    static final int THEME_BLACK = 5;
    static final int THEME_NEW_LIGHT = 6;

    /**
     * Every getter reads this field. Screens assign it, and the colours follow it lazily through
     * colors().
     */
    public static int themeId = THEME_PROFI;
    public static int currentTheme = THEME_PROFI;
    public static int editTheme;
    public static int currentColorScheme;
    public static int displayMode;
    /**
     * isLargeText counts any size above 11 as large, so the default 12 already counts.
     */
    public static int fontSize = 12;
    public static int backgroundStyle;

    public static boolean currentSetting;
    public static boolean modeEnabled;
    public static boolean purchaseCheckEnabled;

    // Raised when something a screen shows has changed; each screen clears the flag it acts on.
    public static boolean initialized;
    public static boolean reloadMainScreen;
    public static boolean reloadTaskList;
    public static boolean reloadCalendar;
    public static boolean reloadWidgets;
    public static boolean themeChanged;
    public static boolean fontChanged;
    public static boolean fontSizeChanged;
    public static boolean textSizeChanged;
    public static boolean rowLayoutChanged;
    public static boolean taskListChanged;
    public static boolean settingsRefresh;
    public static boolean adderResetPending;
    // Set by the focus screen from the controller's state 0.
    public static boolean isDarkTheme;

    // ---- theme predicates ----

    public static boolean isProfiTheme() {
        return themeId == THEME_PROFI;
    }

    /** The white themes: light and new light. */
    public static boolean isLightTheme() {
        return themeId == THEME_LIGHT || themeId == THEME_NEW_LIGHT;
    }

    /** Every theme with a light background except the professional one. */
    public static boolean isLightOrColorTheme() {
        return themeId == THEME_LIGHT || themeId == THEME_COLOR || themeId == THEME_NEW_LIGHT;
    }

    public static boolean isNewLightTheme() {
        return themeId == THEME_NEW_LIGHT;
    }

    public static boolean isDarkTheme() {
        // Black counts as dark, so everything keyed on dark also applies to theme 5.
        return themeId == THEME_DARK || themeId == THEME_BLACK;
    }

    public static boolean isColorTheme() {
        return themeId == THEME_COLOR;
    }

    public static boolean isAlternativeStyle() {
        // Only the value 1 selects the alternative style; any other value, including the default
        // 0, gives the normal one.
        return backgroundStyle == 1;
    }

    public static boolean isFilledDayHeaderStyle() {
        // Professional and colour draw a filled day header. They therefore skip the weekday
        // heading rule and get a header background from getDayHeaderBackground.
        return isProfiTheme() || isColorTheme();
    }

    public static boolean isSwapDayColors() {
        return isDarkTheme();
    }

    public static boolean isHighlightSelectedDays() {
        return !isDarkTheme();
    }

    public static boolean isLargeText() {
        return fontSize > 11;
    }

    public static boolean useColoredIcons() {
        return isColorTheme() || isNewLightTheme();
    }

    public static boolean useColoredTopbarIcons() {
        return isColorTheme();
    }

    public static boolean useOrangeButtons() {
        // Only the plain light theme and colour qualify; new light does not.
        return themeId == THEME_LIGHT || isColorTheme();
    }

    public static boolean useGreyBackground() {
        return isProfiTheme();
    }

    public static boolean useAltDivider() {
        return isNewLightTheme();
    }

    public static boolean showBottomDivider() {
        return isLightTheme();
    }

    public static boolean showWeekdayHeadingRule() {
        return !isFilledDayHeaderStyle();
    }

    /** Stickers keep a light and a dark drawable; true picks the dark one. */
    public static boolean getStickerStyle() {
        return isDarkTheme();
    }

    public static boolean getStickerSetting() {
        return isDarkTheme();
    }

    public static boolean getStickerDisplayMode() {
        return isDarkTheme();
    }

    /** Padding of the header in dp: the back button's width, or the side margin. */
    public static int getHeaderPadding(boolean backButton) {
        return backButton ? 44 : 8;
    }

    /**
     * Dark is tested first, so black also takes the dark value. Light, new light, colour and any
     * unknown id take the light value. A new theme lands in the light column unless it is added to
     * isDarkTheme or isProfiTheme.
     */
    private static int pick(int profi, int light, int dark) {
        if (isDarkTheme()) {
            return dark;
        }
        if (isProfiTheme()) {
            return profi;
        }
        return light;
    }

    // ---- colours (ARGB) ----

    // Per theme, in theme order: text, secondary text, muted text, accent, header text, divider,
    // Sunday, text on buttons.
    private static final int[][] PALETTE = {
            { 0xFF263238, 0xFF546E7A, 0xFF90A4AE, 0xFFC62828, 0xFF263238, 0xFFCFD8DC, 0xFFC62828, 0xFFFFFFFF },
            { 0xFF212121, 0xFF616161, 0xFF9E9E9E, 0xFFF57C00, 0xFF212121, 0xFFE0E0E0, 0xFFD32F2F, 0xFF212121 },
            { 0xFFFFFFFF, 0xFFBDBDBD, 0xFF757575, 0xFFFFA726, 0xFFFFFFFF, 0xFF424242, 0xFFEF5350, 0xFFFFFFFF },
            { 0xFF212121, 0xFF5D4037, 0xFF9E9E9E, 0xFF1E63C8, 0xFFFFFFFF, 0xFFFFCC80, 0xFFD32F2F, 0xFFFFFFFF },
            { 0xFFEEEEEE, 0xFF9E9E9E, 0xFF616161, 0xFFFF7043, 0xFFEEEEEE, 0xFF212121, 0xFFEF5350, 0xFFEEEEEE },
            { 0xFF212121, 0xFF757575, 0xFFBDBDBD, 0xFFE53935, 0xFF212121, 0xFFEEEEEE, 0xFFE53935, 0xFF212121 } };

    /**
     * -1 matches no theme, so the first colour getter loads PALETTE. After that the colours are
     * reloaded whenever themeId differs from the theme they were loaded for.
     */
    private static int colorsTheme = -1;
    private static int cText, cSecondary, cMuted, cAccent, cHeader, cDivider, cSunday, cButton;

    /** Fills the colours of the current themeId; an unknown id gets the professional theme's. */
    public static void initThemeColors() {
        // The row is themeId - 1, so theme 4 reads PALETTE[3]. Ids below 1 or above the row count
        // fall back to row 0, the professional colours.
        int index = themeId >= 1 && themeId <= PALETTE.length ? themeId - 1 : 0;
        int[] row = PALETTE[index];
        cText = row[0];
        cSecondary = row[1];
        cMuted = row[2];
        cAccent = row[3];
        cHeader = row[4];
        cDivider = row[5];
        cSunday = row[6];
        cButton = row[7];
        // Records the raw themeId even when row 0 was a fallback, so an unknown id is not reloaded
        // on every call.
        colorsTheme = themeId;
    }

    /**
     * Same as initThemeColors; the reload happens at once instead of at the next colour getter.
     */
    public static void loadTheme() {
        initThemeColors();
    }

    /**
     * A screen that only assigns themeId still gets matching colours on its next getter call,
     * without calling initThemeColors.
     */
    private static void colors() {
        if (colorsTheme != themeId) {
            initThemeColors();
        }
    }

    private static int text() {
        colors();
        return cText;
    }

    private static int secondary() {
        colors();
        return cSecondary;
    }

    private static int muted() {
        colors();
        return cMuted;
    }

    private static int accent() {
        colors();
        return cAccent;
    }

    private static int header() {
        colors();
        return cHeader;
    }

    private static int divider() {
        colors();
        return cDivider;
    }

    private static int sunday() {
        colors();
        return cSunday;
    }

    private static int button() {
        colors();
        return cButton;
    }

    /** Dark text on the light themes, white on the dark ones. */
    private static int dark() {
        // On black this gives pure white (0xFFFFFFFF) instead of the palette's text 0xFFEEEEEE. On
        // dark both are the same.
        return isDarkTheme() ? Color.WHITE : text();
    }

    public static int getTextColor() {
        return text();
    }

    public static int getTextColor(boolean focused) {
        // Focused text uses the accent column, for example 0xFFF57C00 on light.
        return focused ? accent() : text();
    }

    public static int getThemeTextColor() {
        return text();
    }

    public static int getThemeTextColor2() {
        return secondary();
    }

    public static int getPrimaryTextColor() {
        return text();
    }

    public static int getDefaultTextColor() {
        return text();
    }

    public static int getTextBaseColor() {
        return text();
    }

    public static int getTaskTextColor() {
        return text();
    }

    public static int taskTextColor() {
        return text();
    }

    public static int getTaskTitleColor() {
        return text();
    }

    public static int getTitleTextColor() {
        return text();
    }

    public static int getItemTextColor() {
        return text();
    }

    public static int getNoteTextColor() {
        return text();
    }

    public static int getDiaryTextColor() {
        return text();
    }

    public static int diaryRowTextColor() {
        return text();
    }

    public static int getEditTextColor() {
        return text();
    }

    public static int getCalendarTextColor() {
        return text();
    }

    public static int getDayTextColor() {
        return text();
    }

    public static int getDayNameTextColor() {
        return secondary();
    }

    public static int getWeekdayTextColor() {
        return secondary();
    }

    public static int dayNumberColor() {
        return text();
    }

    public static int dayTitleColor() {
        return secondary();
    }

    public static int getPlanTextColor() {
        return text();
    }

    public static int getPagerTextColor() {
        return header();
    }

    public static int getNavTextColor() {
        return header();
    }

    public static int getPickerTextColor() {
        return text();
    }

    public static int getCategoryTextColor() {
        return secondary();
    }

    public static int getDarkTextColor() {
        return dark();
    }

    public static int getDarkTextColor2() {
        return dark();
    }

    public static int getDarkTextColor3() {
        return dark();
    }

    public static int getDarkTextColor4() {
        return dark();
    }

    public static int getDarkGreyColor() {
        return secondary();
    }

    public static int getMidGreyColor() {
        return muted();
    }

    public static int getGreyTextColor2() {
        return muted();
    }

    public static int getLightTextColor() {
        return muted();
    }

    public static int getSecondaryColor() {
        return secondary();
    }

    public static int getSecondaryTextColor() {
        return secondary();
    }

    public static int getSubItemTextColor() {
        return secondary();
    }

    public static int getSubtleTextColor() {
        return muted();
    }

    public static int getMutedTextColor() {
        return muted();
    }

    public static int getMutedTextColor2() {
        return muted();
    }

    public static int getMutedTextColor3() {
        return muted();
    }

    public static int getInactiveTextColor() {
        return muted();
    }

    public static int getInactiveTaskTextColor() {
        return muted();
    }

    public static int getCompletedTextColor() {
        return muted();
    }

    public static int getOutsideDayTextColor() {
        return muted();
    }

    public static int getHintColor() {
        return muted();
    }

    public static int getHintColor(boolean focused) {
        // Focused hints move up from muted to secondary, for example from 0xFF9E9E9E to 0xFF616161
        // on light.
        return focused ? secondary() : muted();
    }

    public static int getHintColor2() {
        return muted();
    }

    public static int getTextHintColor() {
        return muted();
    }

    public static int hintTextColor() {
        return muted();
    }

    public static int emptyTextColor() {
        return muted();
    }

    public static int hourLabelColor() {
        return muted();
    }

    public static int getAccentColor() {
        return accent();
    }

    public static int getWeekendTextColor() {
        return sunday();
    }

    public static int accentColor() {
        return accent();
    }

    public static int getAccentTintColor() {
        return accent();
    }

    public static int getUrgencyMarkColor() {
        return sunday();
    }

    public static int getThemeAccentColor() {
        return accent();
    }

    public static int getThemeTintColor() {
        return accent();
    }

    public static int getIconTintColor() {
        return accent();
    }

    public static int getBrandColor() {
        return accent();
    }

    public static int getLinkColor() {
        return accent();
    }

    public static int getPrimaryThemeColor() {
        return accent();
    }

    public static int getSecondaryThemeColor() {
        return secondary();
    }

    public static int getBackgroundTint() {
        return accent();
    }

    public static int getSelectedCountTextColor() {
        return accent();
    }

    public static int getTodayTextColor() {
        return accent();
    }

    public static int selectedDayNumberColor() {
        // Every theme except light and new light gets white here, professional and colour
        // included.
        return isLightTheme() ? accent() : Color.WHITE;
    }

    public static int getHighlightColor2() {
        return accent();
    }

    public static int getPasswordDiaryColor() {
        return accent();
    }

    public static int getFilterTextColor() {
        return header();
    }

    public static int getHeaderTextColor() {
        return header();
    }

    public static int headerTextColor() {
        return header();
    }

    public static int getActionBarForegroundColor() {
        return header();
    }

    public static int getButtonTextColor() {
        return button();
    }

    public static int getDialogButtonTextColor() {
        return button();
    }

    public static int getKeypadTextColor() {
        return text();
    }

    public static int getDigitTextColor() {
        return text();
    }

    public static int getColonTextColor() {
        return text();
    }

    /** Text on the pickers and panels that stay white in every theme. */
    public static int getTextColorOnWhite() {
        // The dark themes' white text would not show on a white panel, so they get 0xFF212121
        // instead. The other themes keep their text colour.
        return isDarkTheme() ? 0xFF212121 : text();
    }

    public static int getColonTextColorOnWhite() {
        return getTextColorOnWhite();
    }

    /** Dialogs are drawn light in every theme but the dark ones. */
    public static int getDialogTextColor() {
        return dark();
    }

    public static int getDialogTitleTextColor() {
        return dark();
    }

    public static int getDefaultColor() {
        return dark();
    }

    public static int getSundayTextColor() {
        return sunday();
    }

    public static int sundayTextColor() {
        return sunday();
    }

    public static int getDividerColor() {
        return divider();
    }

    public static int dividerColor() {
        return divider();
    }

    public static int separatorColor() {
        return divider();
    }

    public static int getDividerCenterColor() {
        // Only light and new light use the muted colour in the middle of the divider.
        return isLightTheme() ? muted() : divider();
    }

    public static int getAltDividerColor() {
        return accent();
    }

    public static int getCalendarDividerColor() {
        return divider();
    }

    public static int getCompletedDividerColor() {
        return muted();
    }

    public static int getDragBackgroundColor() {
        // Fixed ARGB values rather than palette columns: near-black on dark and black, pale yellow
        // everywhere else.
        return isDarkTheme() ? 0xFF303030 : 0xFFFFF9C4;
    }

    public static int getFocusRowTextColor(boolean now) {
        return now ? accent() : text();
    }

    public static int getGoalTextColor() {
        return accent();
    }

    /** Text for a goal row drawn on the given goalBackground: white on the dark one. */
    public static int goalTextColor(int background) {
        // The check is on the resource id. Only bg_shape_app_alpha7, which getRowBackground gives
        // for index 0 on dark themes, switches the text to white.
        return background == R.drawable.bg_shape_app_alpha7 ? Color.WHITE : getTextColorOnWhite();
    }

    public static int getCurrentDayRowTextColor(Context context) {
        // The light themes read the colour resource through the Context; the dark themes return
        // white without it.
        return isDarkTheme() ? Color.WHITE : ContextCompat.getColor(context, R.color.blue);
    }

    public static int getGetStartedTextColor(Context context) {
        return useOrangeButtons() ? Color.WHITE : ContextCompat.getColor(context, R.color.blue);
    }

    public static int getPriorityAColor() {
        // Priority colours are fixed ARGB in every theme; each Pressed variant is a darker shade
        // of the same hue.
        return 0xFFD32F2F;
    }

    public static int getPriorityAColorPressed() {
        return 0xFFB71C1C;
    }

    public static int getPriorityBColor() {
        return 0xFFF57C00;
    }

    public static int getPriorityBColorPressed() {
        return 0xFFE65100;
    }

    public static int getPriorityCColor() {
        return 0xFF388E3C;
    }

    public static int getPriorityCColorPressed() {
        return 0xFF1B5E20;
    }

    // ---- colour resource ids (callers pass these to setBackgroundResource) ----

    public static int getMainBgColor() {
        // Returns a colour resource id, not ARGB. Professional and any unknown id take the default
        // branch.
        switch (themeId) {
        case THEME_LIGHT:
            return R.color.white;
        case THEME_DARK:
            return R.color.Grey20Percent;
        case THEME_COLOR:
            return R.color.Bisque;
        case THEME_BLACK:
            return R.color.black;
        case THEME_NEW_LIGHT:
            return R.color.new_light_theme;
        default:
            return R.color.theme_profi_secondary_light;
        }
    }

    public static int getThemeBgColorRes() {
        return getMainBgColor();
    }

    public static int getCalendarBgColor() {
        return getMainBgColor();
    }

    public static int getProfiRedColor() {
        // Only professional gets the red; every other theme gets its main background colour
        // instead.
        return pick(R.color.theme_profi_red, getMainBgColor(), getMainBgColor());
    }

    /**
     * Colour and new light are tested before pick, because pick would give them the light column's
     * Orange.
     */
    public static int getThemeColor() {
        if (isColorTheme()) {
            return R.color.blue;
        }
        if (isNewLightTheme()) {
            return R.color.new_light_theme_red_color;
        }
        return pick(R.color.theme_profi_red, R.color.Orange, R.color.Orange);
    }

    public static int getBulletColor() {
        return getThemeColor();
    }

    public static int getRedColor() {
        return pick(R.color.theme_profi_red, R.color.red, R.color.OrangeRed);
    }

    public static int getSpanLimiterColor() {
        return getRedColor();
    }

    public static int getTextColorForTheme() {
        // Colour resource ids, unlike getTextColor, which returns ARGB.
        return isDarkTheme() ? R.color.white : R.color.black;
    }

    public static int getGridLineColor() {
        // Matches getGreyColor except on the dark themes (DarkGrey_s2 here, DarkGrey2 there).
        return pick(R.color.LightGrey3, R.color.LightGrey2, R.color.DarkGrey_s2);
    }

    public static int getGreyColor() {
        return pick(R.color.LightGrey3, R.color.LightGrey2, R.color.DarkGrey2);
    }

    public static int getStickerBackground() {
        return pick(R.color.theme_profi_secondary_light, R.color.GhostWhite, R.color.Grey20Percent);
    }

    public static int getAdderBackgroundColor() {
        return pick(R.color.theme_profi_secondary_light, R.color.white, R.color.Grey20Percent);
    }

    public static int getCategoryRowColor() {
        return getAdderBackgroundColor();
    }

    public static int getFooterColorRes() {
        return getAdderBackgroundColor();
    }

    /** The two month header colours alternate, so they differ in every theme. */
    public static int getMonthHeaderBrightColor() {
        return pick(R.color.theme_profi_secondary_light, R.color.LightGrey2, R.color.DarkGrey2);
    }

    public static int getMonthHeaderDarkColor() {
        return pick(R.color.theme_profi_blue_highlighter, R.color.LightGrey3, R.color.Grey20Percent);
    }

    public static int getTodayBackground() {
        return pick(R.color.theme_profi_blue_highlighter, R.color.Highlight_Color, R.color.DarkGrey99);
    }

    public static int getHighlightColor() {
        return getTodayBackground();
    }

    public static int getSundayColor() {
        return pick(R.color.LightBlue1, R.color.YellowFaint, R.color.DarkGrey2);
    }

    public static int getDailyBgAlphaColor() {
        return pick(R.color.alpha1a, R.color.alpha1a, R.color.alpha41);
    }

    public static int getTransparentColor() {
        return android.R.color.transparent;
    }

    public static int getOutsideDayBackground() {
        return pick(R.color.LightGrey2, R.color.GhostWhite, R.color.Grey20Percent);
    }

    public static int getDarkenerShadeColor() {
        return R.color.alpha57;
    }

    public static int getGetStartedColor() {
        return pick(R.color.theme_profi_blue_highlighter, R.color.announcement_background, R.color.Grey20Percent);
    }

    public static int getProgressBarColor() {
        return pick(R.color.blue, R.color.holiday, R.color.holiday);
    }

    // ---- backgrounds ----

    public static int getMainBackground() {
        return getMainBgColor();
    }

    public static int getThemeBackground() {
        return getMainBgColor();
    }

    public static int getBackgroundResource() {
        return getMainBgColor();
    }

    public static int getMainLayoutBackground() {
        return getMainBgColor();
    }

    public static int getSettingsBackground() {
        return pick(R.drawable.bg_shape_app_alpha5_grey, R.drawable.bg_shape_white_5corner, R.drawable.bg_shape_app_alpha7);
    }

    public static int getSettingsBackground2() {
        return pick(R.drawable.bg_shape_app_alpha5_grey_cornered, R.drawable.bg_shape_app_alpha_newlight,
                R.drawable.bg_shape_app_alpha7_5corner);
    }

    public static int getMainBorderBackground() {
        return pick(R.drawable.bg_shape_app_alpha5faintborder, R.drawable.bg_shape_btn_grey_faintborder2,
                R.drawable.bg_shape_app_alpha7);
    }

    public static int getBorderBackground() {
        return getMainBorderBackground();
    }

    public static int getDialogBackground() {
        return pick(R.drawable.bg_shape_app_alpha5_grey_cornered, R.drawable.bg_shape_white_5corner,
                R.drawable.bg_shape_app_alpha7_5corner);
    }

    public static int getDialogTitleBackground() {
        return pick(R.drawable.bg_shape_app_blue, R.drawable.bg_shape_app_alpha_newlight, R.drawable.bg_shape_app_alpha7);
    }

    public static int getDialogGradient() {
        return pick(R.drawable.gradient_royal_blue1, R.drawable.gradient_yellow_newlight_dark, R.drawable.black_white_gradient);
    }

    public static int getDialogHeaderDrawable() {
        return getDialogTitleBackground();
    }

    public static int getDialogButtonBackground() {
        return pick(R.drawable.bg_shape_app_blue_bb, R.drawable.bg_shape_orange_5corner_bb, R.drawable.bg_shape_app_orange_bb);
    }

    public static int getDialogButtonDrawable() {
        return pick(R.drawable.bg_shape_app_alpha5faintborder, R.drawable.bg_shape_white_5corner, R.drawable.bg_shape_app_alpha7_5corner);
    }

    public static int getDialogButtonPressedBackground() {
        return pick(R.drawable.bg_shape_selector_cornered, R.drawable.bg_shape_selector_cornered_newlight,
                R.drawable.bg_shape_selector_yellow_cornered);
    }

    public static int getOrangeButtonBackground() {
        return R.drawable.bg_shape_orange_5corner;
    }

    public static int getOrangeCornerBackground() {
        return R.drawable.bg_shape_orange_10corner;
    }

    public static int getOkCancelPressedBackground() {
        return getDialogButtonPressedBackground();
    }

    public static int getMenuBackground() {
        return pick(R.drawable.bg_shape_app_blue, R.drawable.bg_shape_white_5corner, R.drawable.bg_shape_app_alpha7_5corner);
    }

    public static int getMainMenuBackground() {
        return getMenuBackground();
    }

    public static int getTopMenuBackground() {
        return getMenuBackground();
    }

    /**
     * As with getThemeColor, new light and colour are handled before pick, so only plain light
     * reaches the light column.
     */
    public static int getTopbarBackground() {
        if (isNewLightTheme()) {
            return R.drawable.bg_shape_app_blue_newlight;
        }
        if (isColorTheme()) {
            return R.drawable.bg_shape_app_orangegradient;
        }
        return pick(R.drawable.bg_shape_app_blue, R.drawable.bg_shape_actionbar_todo3, R.drawable.black_dr);
    }

    public static int getActionBarBackground() {
        return getTopbarBackground();
    }

    public static int getActionBarLeftBackground() {
        return getTopbarBackground();
    }

    public static int getHeaderBackground() {
        // Professional and light share the new-light shape; only the dark themes differ.
        return pick(R.drawable.bg_shape_app_alpha_newlight, R.drawable.bg_shape_app_alpha_newlight, R.drawable.bg_shape_app_alpha7);
    }

    public static int getHeaderBackgroundOrZero() {
        // 0 is no resource; passed to setBackgroundResource it clears the background. The light
        // themes get no header background.
        return isLightTheme() ? 0 : getHeaderBackground();
    }

    public static int getHighlightedHeaderBackground() {
        return pick(R.drawable.bg_shape_app_orange, R.drawable.bg_shape_orange, R.drawable.bg_shape_app_orange);
    }

    public static int getHeaderTabBackground() {
        return pick(R.drawable.bg_shape_app_alpha_newlight, R.drawable.bg_shape_app_alpha_newlight, R.drawable.bg_shape_app_alpha7);
    }

    public static int getUnselectedTabBackground() {
        return pick(R.drawable.bg_shape_white_5corner, R.drawable.bg_shape_white_5corner, R.drawable.bg_shape_app_alpha5);
    }

    public static int getHeaderShadow() {
        // Colour is grouped with the light themes here; professional and the dark themes get the
        // plain shadow.
        return isLightOrColorTheme() ? R.drawable.gradient_topbar_shadow_newlight : R.drawable.gradient_topbar_shadow;
    }

    public static int getHeaderShadow2() {
        return getHeaderShadow();
    }

    public static int getBottomBackground() {
        return pick(R.drawable.bg_shape_app_blue, R.drawable.bg_shape_main_notes, R.drawable.bg_shape_app_alpha7);
    }

    public static int getFilterBarBackground() {
        return getHeaderTabBackground();
    }

    public static int getSectionBackground() {
        return pick(R.drawable.bg_shape_app_alpha5_grey, R.drawable.bg_shape_app_alpha_newlight, R.drawable.bg_shape_app_alpha5);
    }

    public static int getGroupBackground() {
        return getSectionBackground();
    }

    public static int getExpandedRowBackground() {
        return getSectionBackground();
    }

    public static int getLightGreyBackground() {
        return R.drawable.bg_shape_app_alpha5_grey;
    }

    public static Drawable getAlphaLightGreyDrawable(Context context) {
        // Loads a colour resource as a Drawable, which needs the Context.
        return ContextCompat.getDrawable(context, isDarkTheme() ? R.color.DarkGrey_s2 : R.color.LightGrey2);
    }

    public static int getDividerBackground() {
        return isDarkTheme() ? R.drawable.stroke_width_1 : R.drawable.black_white_gradient3;
    }

    public static int getSeparatorBackground() {
        return getDividerBackground();
    }

    public static int getUnderlineDrawable() {
        return isDarkTheme() ? R.drawable.bg_shape_blue_border_transp_le_to_bo_ri : R.drawable.bg_shape_thinborder_pressed;
    }

    public static int getEditTextBackground() {
        return pick(R.drawable.bg_shape_white_5corner, R.drawable.bg_shape_btn_grey_faintborder2, R.drawable.bg_shape_app_alpha7_5corner);
    }

    public static int getEditTextBgDrawable() {
        return getEditTextBackground();
    }

    public static int getWhiteCornerDrawable() {
        return isDarkTheme() ? R.drawable.bg_shape_app_alpha7_5corner : R.drawable.bg_shape_white_5corner;
    }

    public static int getCornerBackground() {
        return pick(R.drawable.bg_shape_app_blue_bb, R.drawable.bg_shape_white_5corner, R.drawable.bg_shape_app_alpha7_5corner);
    }

    public static int getSelectedBackground() {
        return pick(R.drawable.bg_shape_selector_cornered, R.drawable.bg_shape_selector_cornered_newlight,
                R.drawable.bg_shape_selector_yellow_cornered);
    }

    public static int getButtonBackground() {
        return pick(R.drawable.bg_shape_app_alpha5faintborder, R.drawable.bg_shape_btn_grey_faintborder2, R.drawable.bg_shape_app_alpha7_5corner);
    }

    public static int getSelectedButtonBackground() {
        return pick(R.drawable.bg_shape_app_blue_bb, R.drawable.bg_shape_orange_w_bb, R.drawable.bg_shape_app_orange_bb);
    }

    public static int getLightButtonBackground() {
        return R.drawable.bg_shape_white_5corner;
    }

    public static int getButtonPressedBackground() {
        return getPressedBackground();
    }

    public static int getPressedBackground() {
        return pick(R.drawable.bg_shape_selector, R.drawable.bg_shape_selector_newlight, R.drawable.bg_shape_selector_yellow);
    }

    public static int getPressedCellBackground() {
        return isDarkTheme() ? R.drawable.gradient_orange_week_dark : R.drawable.gradient_orange_week;
    }

    public static int getRowHighlightBackground() {
        return getPressedBackground();
    }

    public static int getTouchBackgroundRes() {
        return getPressedBackground();
    }

    public static int getSelectorBackground() {
        // Only new light differs; the dark themes get the same selector as the light ones.
        return isNewLightTheme() ? R.drawable.bg_shape_selector_newlight : R.drawable.bg_shape_selector;
    }

    public static int getSelectorBackground2() {
        return isNewLightTheme() ? R.drawable.bg_shape_selector_noalpha_5 : R.drawable.bg_shape_selector_5;
    }

    public static int getSelectorYellowDrawable() {
        return R.drawable.bg_shape_selector_yellow;
    }

    public static int getGradientBackground() {
        return pick(R.drawable.gradient_royal_blue1, R.drawable.gradient_orange, R.drawable.gradient_orange_alpha);
    }

    public static int getCalendarBackgroundGradient() {
        return getGradientBackground();
    }

    public static int getTimepickerGradient() {
        return getGradientBackground();
    }

    public static int getTimePickerBackground() {
        return getDialogBackground();
    }

    public static int getKeypadBackground() {
        return getButtonBackground();
    }

    public static int getDigitBackground() {
        return getWhiteCornerDrawable();
    }

    public static int getDigitBackgroundAllDay() {
        return R.drawable.bg_shape_orange_5corner_focus;
    }

    public static int getSelectedDigitBackground() {
        return R.drawable.bg_shape_orange_5corner;
    }

    public static int getMicrophoneBackground() {
        return getButtonBackground();
    }

    public static int getSliderDrawable() {
        return pick(R.drawable.bg_shape_app_blue, R.drawable.bg_shape_white_5corner, R.drawable.black_dr);
    }

    public static int getSortHandleBackground() {
        return isDarkTheme() ? R.drawable.bg_shape_app_alpha7 : R.drawable.bg_shape_app_alpha5_grey;
    }

    public static int getDarkenerBackground() {
        return R.drawable.bg_shape_app_alpha7;
    }

    public static int getTaskHeaderBackground() {
        return pick(R.drawable.bg_shape_app_blue_bb, R.drawable.bg_shape_orange_w_bb, R.drawable.bg_shape_app_orange_bb);
    }

    public static int getTaskHeaderBackground2() {
        return getTaskHeaderBackground();
    }

    public static int getTaskHeaderBackgroundLight() {
        return isDarkTheme() ? R.drawable.bg_shape_app_alpha7 : R.drawable.bg_shape_app_alpha_newlight;
    }

    public static int getTaskHeaderDrawable() {
        return getWhiteCornerDrawable();
    }

    public static int getTaskTitleBackground() {
        return getWhiteCornerDrawable();
    }

    public static int getTitleBackground() {
        return getWhiteCornerDrawable();
    }

    public static int getAllDayBackground() {
        return getWhiteCornerDrawable();
    }

    public static int getAllDayActiveBackground() {
        return R.drawable.bg_shape_orange_5corner;
    }

    public static int getAdderItemBackground() {
        return getSelectedBackground();
    }

    public static int getGetStartedBackground() {
        return R.drawable.bg_shape_orange_5corner_bb;
    }

    public static int getGoalsButtonBackground() {
        return pick(R.drawable.bg_shape_app_blue_bb, R.drawable.bg_shape_orange_w, R.drawable.bg_shape_app_orange);
    }

    public static int getGoalsButtonBackgroundPressed() {
        return getPressedBackground();
    }

    public static int getPlanFutureButtonBackground() {
        return getGoalsButtonBackground();
    }

    public static int getPlanFutureButtonBackgroundPressed() {
        return getPressedBackground();
    }

    public static int getGoalsInnerBackground() {
        return getSectionBackground();
    }

    public static int getGoalsOuterBackground() {
        return getMainBgColor();
    }

    public static int birthdayButtonBackground() {
        return getButtonBackground();
    }

    public static int birthdayButtonBackgroundPressed() {
        return getPressedBackground();
    }

    public static int getPriorityBarBackground() {
        return getSectionBackground();
    }

    public static int getProgressSuccessDrawable() {
        return R.drawable.bg_shape_app_green_newlight_bb;
    }

    /** Rows cycle through four backgrounds; index is taken modulo 4. */
    public static int getRowBackground(int index) {
        // Java keeps the sign of the dividend, so -1 % 4 is -1. A negative index matches no case
        // and takes the default.
        switch (index % 4) {
        case 1:
            return R.drawable.bg_shape_app_blue_newlight;
        case 2:
            return R.drawable.bg_shape_app_green_newlight_bb;
        case 3:
            return R.drawable.bg_shape_app_brown_newlight_bb;
        default:
            // Indexes 0, 4, 8 and so on. On the dark themes this is bg_shape_app_alpha7, the
            // drawable goalTextColor checks for white text.
            return isDarkTheme() ? R.drawable.bg_shape_app_alpha7 : R.drawable.bg_shape_app_red_newlight;
        }
    }

    public static int getRowBackground() {
        return isDarkTheme() ? R.drawable.bg_shape_app_alpha7 : R.drawable.bg_shape_white_5corner;
    }

    public static int goalBackground(int index) {
        return getRowBackground(index);
    }

    public static int diaryRowBackground() {
        return getRowBackground();
    }

    public static int diaryRowBackgroundPressed() {
        return getPressedBackground();
    }

    public static int getDayItemsBackground() {
        return getRowBackground();
    }

    // ---- calendar cells ----

    public static int dayBackground() {
        return getRowBackground();
    }

    public static int getDayBackground() {
        return getRowBackground();
    }

    public static int selectedDayBackground() {
        return getCurrentDayRowBackground();
    }

    public static int getSelectedDayBackground() {
        return getCurrentDayRowBackground();
    }

    public static int getCurrentDayRowBackground() {
        return pick(R.drawable.bg_shape_app_blue, R.drawable.bg_shape_orange, R.drawable.gradient_orange_week_dark);
    }

    /**
     * A selected day always gets the current-day background, whatever the header style.
     */
    public static int getDayHeaderBackground(boolean selected) {
        if (selected) {
            return getCurrentDayRowBackground();
        }
        // 0 means no background; only the filled header styles get one when the day is not
        // selected.
        return isFilledDayHeaderStyle() ? getHeaderBackground() : 0;
    }

    public static int getWeekCellBackground() {
        return isDarkTheme() ? R.drawable.bg_shape_app_alpha7 : R.drawable.bg_shape_app_alpha5;
    }

    public static int getWeekCellReleasedBackground() {
        return getWeekCellBackground();
    }

    public static int getWeekCellSelectedBackground() {
        return getPressedCellBackground();
    }

    public static int getWeekdayRowBackground() {
        return getHeaderTabBackground();
    }

    public static int getWeekdayRuleBackground() {
        return getDividerBackground();
    }

    /** The panel that shows tasks beside the calendar. */
    public static int getExpandedPanelBackground() {
        return pick(R.drawable.bg_shape_app_alpha5_grey, R.drawable.bg_shape_white_5corner, R.drawable.bg_shape_app_alpha7);
    }

    public static int getExpandedPanelShadow(boolean isTablet) {
        return isTablet ? R.drawable.black_white_gradient3 : R.drawable.gradient_topbar_shadow;
    }

    // ---- icons ----

    /** White icons on the dark and the professional top bars, grey ones on the light bars. */
    private static boolean whiteIcons() {
        // Only light and new light get grey icons. Colour counts as white despite its light
        // background.
        return !isLightTheme();
    }

    public static int getBackArrow(boolean pressed) {
        return pressed ? R.drawable.btnback_topbar_pressed : R.drawable.btnback_topbar;
    }

    public static int getLeftButtonIcon() {
        return R.drawable.btnback_topbar;
    }

    public static int getLeftButtonDrawable() {
        return R.drawable.btnback_topbar;
    }

    public static int getLeftPressedDrawable() {
        return R.drawable.btnback_topbar_pressed;
    }

    public static int getRightButtonIcon() {
        return R.drawable.btnright;
    }

    public static int getRightButtonDrawable() {
        return R.drawable.btnright;
    }

    public static int getRightPressedDrawable() {
        return R.drawable.btnright_pressed;
    }

    public static int getNextButtonRes(boolean pressed) {
        return pressed ? R.drawable.btnnext_pressed : R.drawable.btnnext;
    }

    public static int getNextButtonImage(boolean pressed) {
        return pressed ? R.drawable.next_startmyday_pressed : R.drawable.next_startmyday;
    }

    public static int getProgressArrow(boolean pressed) {
        return getNextButtonRes(pressed);
    }

    public static int getAddIcon() {
        return whiteIcons() ? R.drawable.add_white : R.drawable.btnadd_grey;
    }

    public static int getAddButtonIcon(boolean isTablet) {
        return whiteIcons() ? R.drawable.add_white : R.drawable.btnadd;
    }

    public static int getAddButtonPressedIcon(boolean isTablet) {
        return R.drawable.btnadd_pressed;
    }

    public static int getAddButtonDrawable(boolean large) {
        return R.drawable.btnadd_grey;
    }

    public static int getActiveAddButtonDrawable(boolean large) {
        // Only the colour theme gets the red add button.
        return isColorTheme() ? R.drawable.btnadd_red : R.drawable.btnadd;
    }

    public static int getAddGoalButtonImage(boolean pressed) {
        return pressed ? R.drawable.btnadd_pressed : getActiveAddButtonDrawable(false);
    }

    public static int getAddSubGoalButtonImage(boolean pressed) {
        return pressed ? R.drawable.btnadd_pressed : R.drawable.btn_add_small_forsub_profi;
    }

    public static int getNewListButtonImage(boolean pressed) {
        return pressed ? R.drawable.btnadd_pressed : R.drawable.add_selector;
    }

    public static int getAddSubtaskButtonIcon() {
        return R.drawable.btn_add_small_forsub_profi;
    }

    public static int getAddSubtaskButtonIconPressed() {
        return R.drawable.btnadd_pressed;
    }

    public static int getTaskAdderIcon() {
        return getAddIcon();
    }

    public static int getTaskAdderWhiteIcon() {
        return R.drawable.add_white;
    }

    public static int getAppointmentAdderWhiteDrawable() {
        return R.drawable.icon_taskevent_forlist;
    }

    public static int getNoteAdderAltIcon() {
        return R.drawable.diary;
    }

    public static int getNoteAdderIcon() {
        return R.drawable.edit_icon_note_tinyicon;
    }

    public static int getAppointmentAdderDrawable() {
        return R.drawable.icon_taskevent;
    }

    public static int getButtonIconRes(int theme) {
        // Takes a theme number instead of reading themeId, so it can answer for a theme other than
        // the current one.
        return theme == THEME_DARK || theme == THEME_BLACK ? R.drawable.cancel_white : R.drawable.btn_cancelicon;
    }

    public static int getButtonPressedIconRes(int theme) {
        return theme == THEME_DARK || theme == THEME_BLACK ? R.drawable.cancel_white_pressed : R.drawable.btn_cancelicon_grey;
    }

    public static int getCancelIcon() {
        return whiteIcons() ? R.drawable.cancel_white : R.drawable.btn_cancelicon;
    }

    public static int getCancelButtonIcon() {
        return whiteIcons() ? R.drawable.cancel_white_30 : R.drawable.btn_cancelicon_grey;
    }

    public static int getDoneButtonDrawable() {
        return whiteIcons() ? R.drawable.goal_completed_checkmark_white : R.drawable.goal_completed_checkmark;
    }

    public static int getDoneButtonPressedDrawable() {
        return R.drawable.btn_saveicon_grey;
    }

    public static int getCompleteIcon(boolean pressed) {
        return pressed ? R.drawable.btn_saveicon_grey : R.drawable.btn_saveicon;
    }

    public static int getPostponeIcon(boolean pressed) {
        return pressed ? R.drawable.btntimerpressed : R.drawable.btntimerunpressed;
    }

    public static int getTrashIcon(boolean pressed) {
        // Each icon set has its own pressed image, so the pressed state never mixes grey and white
        // art.
        if (whiteIcons()) {
            return pressed ? R.drawable.btndelete_topbar_pressed : R.drawable.btndelete_topbar;
        }
        return pressed ? R.drawable.btndelete_topbar_grey_pressed : R.drawable.btndelete_topbar_grey;
    }

    public static int getEditButtonDrawable() {
        return isNewLightTheme() ? R.drawable.btnedit_newlight : R.drawable.btn_edit;
    }

    public static int getEditAppButtonDrawable() {
        return getEditButtonDrawable();
    }

    public static int getMenuEditIcon() {
        return R.drawable.menu_edit;
    }

    public static int getAppMoverIcon() {
        return R.drawable.small_icon_sort_white;
    }

    public static int getAppMoverDrawable() {
        return R.drawable.small_icon_sort_white;
    }

    public static int getFilterIcon() {
        return R.drawable.btn_tasksbylist;
    }

    public static int getFilterIconPressed() {
        return R.drawable.btn_tasksbylist_pressed;
    }

    public static int getSearchButtonIcon(boolean isTablet) {
        return whiteIcons() ? R.drawable.loupe : R.drawable.loupe_grey;
    }

    public static int getSearchButtonPressedIcon(boolean isTablet) {
        return R.drawable.loupe_grey;
    }

    public static int getShareMessageIcon(boolean pressed) {
        return pressed ? R.drawable.share_edit_pressed : R.drawable.share_edit;
    }

    public static int getShareLogIcon(boolean isNew, boolean pressed) {
        if (pressed) {
            return R.drawable.share_edit_pressed;
        }
        // The pressed state wins over isNew.
        return isNew ? R.drawable.icon_notifiy_sharings : R.drawable.shared_white;
    }

    public static int getCheckboxImage() {
        return isDarkTheme() ? R.drawable.checkbox_white : R.drawable.checkbox_black;
    }

    public static int getCheckboxCheckedIcon() {
        return isDarkTheme() ? R.drawable.progress_checkbox_white : R.drawable.checkbox_black_checked;
    }

    public static int getCheckboxUncheckedIcon() {
        return isDarkTheme() ? R.drawable.checkbox_white : R.drawable.checkbox_black_unchecked;
    }

    public static int getCheckboxPressedIcon() {
        return R.drawable.checkbox_grey;
    }

    public static int getCheckboxCheckedImage() {
        return getCheckboxCheckedIcon();
    }

    public static int getCheckboxPressedImage() {
        return getCheckboxPressedIcon();
    }

    public static int getCheckedEventIcon() {
        return R.drawable.icon_taskevent_completed;
    }

    public static int getUncheckedEventIcon() {
        return R.drawable.icon_taskevent;
    }

    public static int getPressedEventIcon() {
        return R.drawable.icon_taskevent_forlist;
    }

    public static int getNowButtonIcon() {
        return R.drawable.btnnow;
    }

    public static int getNowButtonIconPressed() {
        return R.drawable.btntimerpressed;
    }

    public static int getNowStateIcon() {
        return R.drawable.btnnow;
    }

    public static int getLaterButtonIcon() {
        return R.drawable.icon_snooze_tray;
    }

    public static int getLaterButtonIconPressed() {
        return R.drawable.btntimerpressed;
    }

    public static int getLaterStateIcon() {
        return R.drawable.icon_snooze_tray;
    }

    public static int getScheduleButtonIcon() {
        return isColorTheme() ? R.drawable.btn_schedule_edit : R.drawable.btn_schedule_edit_grey;
    }

    public static int getScheduleButtonIconPressed() {
        return R.drawable.btn_schedule_edit;
    }

    public static int getRepeatIcon() {
        return R.drawable.bg_shape_repeat_yellow_pressed;
    }

    public static int getBulletResource() {
        return isDarkTheme() ? R.drawable.yellow_dr : R.drawable.blue_dr;
    }

    public static int getGoalIconResource() {
        return R.drawable.focus_goal;
    }

    public static int goalHeaderIcon() {
        return R.drawable.focus_goal;
    }

    public static int getGoalSpanIcon() {
        // Colour and new light get the orange icon; the others get the grey one.
        return useColoredIcons() ? R.drawable.icon_goal_small_orange : R.drawable.icon_goal_small_grey;
    }

    public static int goalSpanIcon() {
        return getGoalSpanIcon();
    }

    public static int getGoalExpandedIcon() {
        return R.drawable.tasklist_expander_minus;
    }

    public static int getGoalCollapsedIcon() {
        return R.drawable.tasklist_expander_plus;
    }

    public static int getNotesExpanderBackground() {
        // Every theme except professional, the light ones included, gets the dark art.
        return isProfiTheme() ? R.drawable.notes_expander_profi : R.drawable.notes_expander_dark;
    }

    public static int getMylife1Drawable(boolean large) {
        return R.drawable.diary;
    }

    public static int getPaleTabletDrawable(boolean isTablet) {
        return R.drawable.focus_goal;
    }

    public static int getCalendarIcon(boolean compact) {
        return R.drawable.icon_taskevent_forlist;
    }

    public static int getDayIcon(boolean compact) {
        return R.drawable.icon_taskevent;
    }

    public static int getTodayIcon(boolean compact) {
        return R.drawable.icon_taskevent_completed;
    }

    public static int getLoadingIcon(boolean compact) {
        return R.drawable.icon_snooze_tray;
    }

    public static int getRefreshIcon(boolean compact) {
        return R.drawable.icon_taskevent_forlist;
    }

    public static int getIconOn(boolean compact) {
        return R.drawable.icon_reminder_tinyicon;
    }

    public static int getIconOff(boolean compact) {
        return R.drawable.icon_reminder_tinyicon_dark;
    }

    public static int birthdayIcon() {
        return R.drawable.smiley_plain;
    }

    public static int birthdayIconActive() {
        return R.drawable.smiley_smile;
    }

    public static int birthdayIconPressed() {
        return R.drawable.smiley_sad;
    }

    // ---- top bar buttons ----

    public static int getMainButtonIcon(boolean isTablet) {
        return R.drawable.ic_launcher;
    }

    public static int getMainButtonPressedIcon(boolean isTablet) {
        return R.drawable.bg_shape_roundedapp_pressed;
    }

    public static int getIconResource(boolean isTablet) {
        return R.drawable.ic_launcher;
    }

    public static int getMenuButtonIcon(boolean isTablet) {
        return whiteIcons() ? R.drawable.settings_white : R.drawable.menu_edit;
    }

    public static int getMenuButtonPressedIcon(boolean isTablet) {
        return whiteIcons() ? R.drawable.settings_white_pressed : R.drawable.menu_edit_pressed;
    }

    public static int getCalendarButtonIcon(boolean isTablet) {
        return R.drawable.icon_taskevent;
    }

    public static int getCalendarButtonPressedIcon(boolean isTablet) {
        return R.drawable.icon_taskevent_completed;
    }

    public static int getCalButtonIcon(boolean isTablet) {
        return getCalendarButtonIcon(isTablet);
    }

    public static int getCalButtonIconPressed(boolean isTablet) {
        return getCalendarButtonPressedIcon(isTablet);
    }

    public static int getToDoButtonIcon(boolean isTablet) {
        return R.drawable.task_assigned;
    }

    public static int getToDoButtonPressedIcon(boolean isTablet) {
        return R.drawable.task_assigned_tiny;
    }

    public static int getGotoDateButtonBackground() {
        return R.drawable.btn_schedule_edit_grey;
    }

    public static int getGotoDatePressedBackground() {
        return R.drawable.btn_schedule_edit;
    }

    // The expanded calendar panel's buttons; showBorders picks the small framed art.

    public static int getByDateButtonIcon(boolean showBorders) {
        return showBorders ? R.drawable.btn_tasksbydate_small : R.drawable.btn_tasksbydate;
    }

    public static int getByDateButtonSelectedIcon(boolean showBorders) {
        return R.drawable.btn_tasksbydate_selected;
    }

    public static int getByDateButtonPressedIcon(boolean showBorders) {
        return R.drawable.btn_tasksbydate_pressed;
    }

    public static int getByListButtonIcon(boolean showBorders) {
        return showBorders ? R.drawable.btn_tasksbylist_small : R.drawable.btn_tasksbylist;
    }

    public static int getByListButtonSelectedIcon(boolean showBorders) {
        return R.drawable.btn_tasksbylist_selected;
    }

    public static int getByListButtonPressedIcon(boolean showBorders) {
        return R.drawable.btn_tasksbylist_pressed;
    }

    public static int getCollapseButtonIcon(boolean showBorders) {
        // Same split as getNotesExpanderBackground: only professional has its own art.
        return isProfiTheme() ? R.drawable.notes_collapser_profi : R.drawable.notes_collapser_dark;
    }

    public static int getCollapseButtonPressedIcon(boolean showBorders) {
        return R.drawable.notes_collapser_pressed;
    }

    // ---- priorities ----

    public static int getPriorityAIcon() {
        return R.drawable.priority_a_tiny;
    }

    public static int getPriorityBIcon() {
        return R.drawable.priority_b_tiny;
    }

    public static int getPriorityCIcon() {
        return R.drawable.priority_c_tiny;
    }

    public static int priority1Icon() {
        return R.drawable.priority_a_tiny;
    }

    public static int priority2Icon() {
        return R.drawable.priority_b_tiny;
    }

    public static int priority3Icon() {
        return R.drawable.priority_c_tiny;
    }

    public static int getPriorityAImage() {
        return R.drawable.subtask_priority_a;
    }

    public static int getPriorityBImage() {
        return R.drawable.subtask_priority_b;
    }

    public static int getPriorityCImage() {
        return R.drawable.subtask_priority_c;
    }

    public static int getPriorityALargeIcon() {
        return R.drawable.bg_shape_gt_tasks_priority_a;
    }

    public static int getPriorityBLargeDrawable() {
        return R.drawable.bg_shape_gt_tasks_priority_b;
    }

    public static int getPriorityCLargeIcon() {
        return R.drawable.bg_shape_gt_tasks_priority_c;
    }

    public static int getPriority1IconOn() {
        return R.drawable.priority_a;
    }

    public static int getPriority1IconOff() {
        return R.drawable.priority_a_pale;
    }

    public static int getPriority2IconOn() {
        return R.drawable.priority_b;
    }

    public static int getPriority2IconOff() {
        return R.drawable.priority_b_pale;
    }

    public static int getPriority3IconOn() {
        return R.drawable.subtask_priority_c;
    }

    public static int getPriority3IconOff() {
        return R.drawable.priority_c_pale;
    }

    // ---- the settings screen ----

    private static final int[] THEME_NAMES = { R.string.ThemeProfi, R.string.ThemeLight, R.string.ThemeDark,
            R.string.ThemeColor, R.string.ThemeBlack, R.string.ThemeNewLight };

    /**
     * Read in FontSizeTarget order; it needs one entry for each target, or bindFontSizes runs past
     * the end.
     */
    private static final int[] FONT_SIZE_NAMES = { R.string.Task, R.string.Category, R.string.Daily, R.string.Weekly,
            R.string.WeekHorizontal, R.string.Monthly, R.string.Notes };

    /**
     * Monday-first display order; DAY_NAMES pairs with this by index. The box tag and the pref are
     * the Calendar constant, not the index.
     */
    private static final int[] DAYS = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

    private static final int[] DAY_NAMES = { R.string.Monday, R.string.Tuesday, R.string.Wednesday, R.string.Thursday,
            R.string.Friday, R.string.Saturday, R.string.Sunday };

    /**
     * A stored size outside this range is pulled inside on the next step; see changeFontSize.
     */
    static final int MIN_FONT_SIZE = 8;
    static final int MAX_FONT_SIZE = 30;

    AppPrefs prefs;
    CalendarViewSelector viewSelector;
    String calendarViewsAtStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        prefs = new AppPrefs(this);
        // Read before any view is bound, so bindThemes checks the stored theme and
        // getSettingsBackground2 draws in it.
        themeId = prefs.getTheme();

        findViewById(R.id.mainll1).setBackgroundResource(getSettingsBackground2());
        bindThemes();
        bindFontSizes();
        bindStartAppWith();
        bindFirstDayOfWeek();
        // The false and true flags decide whether a change goes to the timer sound or to the
        // appointment reminder sound.
        bindSound((Spinner) findViewById(R.id.spTimerSound), prefs.getTimerSound(), false);
        bindSound((Spinner) findViewById(R.id.spReminderSound), prefs.getReminderSoundAppointments(), true);
        bindHolidays();
        bindOnOff(R.id.chkUseProgressReports, prefs.isUseProgressReports(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.setUseProgressReports(checked);
            }
        });
        bindCleanupMode();
        bindStartMyDayDays();
        bindOnOff(R.id.chkShowGoalsInTasks, prefs.showGoalsInTasks(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.setShowGoalsInTasks(checked);
                settingsRefresh = true;
                reloadCalendar = true;
            }
        });
        bindOnOff(R.id.chkLinkAppointmentsToGoals, prefs.isLinkAppointmentsToGoals(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.setLinkAppointmentsToGoals(checked);
            }
        });
        bindOnOff(R.id.chkRowTimer, prefs.isRowTimerEnabled(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.setRowTimerEnabled(checked);
            }
        });

        // Taken before the selector is bound, so onPause compares against the views as they were
        // when the screen opened.
        calendarViewsAtStart = calendarViewsState();
        viewSelector = new CalendarViewSelector(this, (ViewGroup) findViewById(R.id.llCalendarViews), prefs,
                new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        // The selector calls back only for a changed current view; onPause catches
                        // the other changes.
                        settingsRefresh = true;
                    }
                });
        viewSelector.bindViews(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The selector reports only a changed current view; any other change of the enabled views
        // is found here.
        if (!calendarViewsState().equals(calendarViewsAtStart)) {
            // Taken again so that a later pause reports only further changes.
            calendarViewsAtStart = calendarViewsState();
            settingsRefresh = true;
            reloadCalendar = true;
        }
    }

    private String calendarViewsState() {
        // The booleans concatenate as text, for example "truefalsetruetruefalse", followed by the
        // start view. Only equality of two such strings matters.
        return "" + prefs.isShowCalendarViewMonth() + prefs.isShowCalendarViewWeek() + prefs.isShowCalendarViewWeekHoriz()
                + prefs.isShowCalendarViewDay() + prefs.isShowCalendarViewAgenda() + prefs.getStartCalendarWithView();
    }

    private void bindThemes() {
        RadioGroup group = (RadioGroup) findViewById(R.id.rgTheme);
        for (int i = 0; i < THEME_NAMES.length; i++) {
            RadioButton button = new RadioButton(this);
            // The id is index + 1, so it equals the theme number, and check(themeId) and checkedId
            // map straight to themes.
            button.setId(i + 1);
            button.setText(THEME_NAMES[i]);
            group.addView(button);
        }
        // Checked before the listener is set, so the initial selection does not run applyTheme.
        group.check(themeId);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                applyTheme(checkedId);
            }
        });
    }

    void applyTheme(int theme) {
        // Re-selecting the stored theme stores nothing and raises no flags.
        if (theme == prefs.getTheme()) {
            return;
        }
        prefs.setTheme(theme);
        // themeId and the colours change before the background below is looked up, so this screen
        // repaints in the new theme at once.
        themeId = theme;
        currentTheme = theme;
        initThemeColors();
        themeChanged = true;
        initialized = true;
        settingsRefresh = true;
        adderResetPending = true;
        reloadMainScreen = true;
        reloadTaskList = true;
        reloadCalendar = true;
        reloadWidgets = true;
        findViewById(R.id.mainll1).setBackgroundResource(getSettingsBackground2());
    }

    private void bindFontSizes() {
        LinearLayout list = (LinearLayout) findViewById(R.id.llFontSizes);
        FontSizeTarget[] targets = FontSizeTarget.values();
        for (int i = 0; i < targets.length; i++) {
            final FontSizeTarget target = targets[i];
            LinearLayout row = new LinearLayout(this);
            // The row is tagged with its target so it can be told apart from the other size rows.
            row.setTag(target);

            TextView label = new TextView(this);
            label.setText(FONT_SIZE_NAMES[i]);
            // Width 0 with weight 1 lets the label fill the space the buttons and value leave.
            label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            final TextView value = new TextView(this);
            value.setText(String.valueOf(prefs.getFontSize(target)));

            Button smaller = new Button(this);
            smaller.setText("-");
            smaller.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    value.setText(String.valueOf(changeFontSize(target, -1)));
                }
            });
            Button larger = new Button(this);
            larger.setText("+");
            larger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    value.setText(String.valueOf(changeFontSize(target, 1)));
                }
            });

            row.addView(label);
            row.addView(smaller);
            row.addView(value);
            row.addView(larger);
            list.addView(row);
        }
    }

    /** Steps the size within MIN_FONT_SIZE..MAX_FONT_SIZE and tells the screens that show it. */
    int changeFontSize(FontSizeTarget target, int step) {
        // Clamped to the bounds: at 30, + stays 30, and at 8, - stays 8. A stored 35 stepped down
        // becomes 30, not 34; a stored 5 stepped up becomes 8.
        int size = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, prefs.getFontSize(target) + step));
        // At a bound nothing is stored and no reload flag is raised.
        if (size == prefs.getFontSize(target)) {
            return size;
        }
        prefs.setFontSize(target, size);
        // Task sizes reload the task list, note sizes the main screen, and every other target the
        // calendar.
        if (target == FontSizeTarget.Task || target == FontSizeTarget.TaskCategory) {
            textSizeChanged = true;
            reloadTaskList = true;
        } else if (target == FontSizeTarget.Notes) {
            reloadMainScreen = true;
        } else {
            fontSizeChanged = true;
            reloadCalendar = true;
        }
        return size;
    }

    private void bindStartAppWith() {
        RadioGroup group = (RadioGroup) findViewById(R.id.rgStartAppWith);
        String startWith = prefs.getStartAppWith();
        // Any stored name other than the tasks or focus name checks the calendar button.
        if (startWith.equals(AppPrefs.tasksSyncName)) {
            group.check(R.id.rbStartTasks);
        } else if (startWith.equals(AppPrefs.focusSyncName)) {
            group.check(R.id.rbStartFocus);
        } else {
            group.check(R.id.rbStartCalendar);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbStartTasks) {
                    prefs.setStartAppWith(AppPrefs.tasksSyncName);
                } else if (checkedId == R.id.rbStartFocus) {
                    prefs.setStartAppWith(AppPrefs.focusSyncName);
                } else {
                    prefs.setStartAppWith(AppPrefs.calendarSyncName);
                }
            }
        });
    }

    private void bindFirstDayOfWeek() {
        RadioGroup group = (RadioGroup) findViewById(R.id.rgFirstDayOfWeek);
        group.check(prefs.isStartWeekMonday() ? R.id.rbMonday : R.id.rbSunday);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stored as "Mo" or "Su".
                prefs.setStartWeekWith(checkedId == R.id.rbMonday ? "Mo" : "Su");
                settingsRefresh = true;
                reloadCalendar = true;
                reloadWidgets = true;
            }
        });
    }

    /** A stored name that no mode has goes through the tasks, as the task list's Clean up does. */
    private void bindCleanupMode() {
        RadioGroup group = (RadioGroup) findViewById(R.id.rgCleanupMode);
        String mode = prefs.getCleanupMode();
        if (mode.equals(AppPrefs.CleanupMode.SelectMostImportant.toString())) {
            group.check(R.id.rbCleanupSelectMostImportant);
        } else if (mode.equals(AppPrefs.CleanupMode.LetMeChoose.toString())) {
            group.check(R.id.rbCleanupLetMeChoose);
        } else {
            group.check(R.id.rbCleanupGoThrough);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbCleanupSelectMostImportant) {
                    prefs.setCleanupMode(AppPrefs.CleanupMode.SelectMostImportant);
                } else if (checkedId == R.id.rbCleanupLetMeChoose) {
                    prefs.setCleanupMode(AppPrefs.CleanupMode.LetMeChoose);
                } else {
                    prefs.setCleanupMode(AppPrefs.CleanupMode.GoThrough);
                }
            }
        });
    }

    /** One box a weekday (tagged with its Calendar day); the start-my-day bar shows on the ticked days. */
    private void bindStartMyDayDays() {
        LinearLayout row = (LinearLayout) findViewById(R.id.llStartMyDayDays);
        for (int i = 0; i < DAYS.length; i++) {
            final int day = DAYS[i];
            CheckBox box = new CheckBox(this);
            // Tagged with the Calendar constant so the box can be matched to its weekday.
            box.setTag(day);
            box.setText(DAY_NAMES[i]);
            box.setChecked(prefs.isDayOfWeekEnabled(day));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    setStartMyDay(day, checked);
                }
            });
            row.addView(box);
        }
    }

    private void setStartMyDay(int day, boolean show) {
        if (day == Calendar.MONDAY) {
            prefs.setShowStartMyDayMonday(show);
        } else if (day == Calendar.TUESDAY) {
            prefs.setShowStartMyDayTuesday(show);
        } else if (day == Calendar.WEDNESDAY) {
            prefs.setShowStartMyDayWednesday(show);
        } else if (day == Calendar.THURSDAY) {
            prefs.setShowStartMyDayThursday(show);
        } else if (day == Calendar.FRIDAY) {
            prefs.setShowStartMyDayFriday(show);
        } else if (day == Calendar.SATURDAY) {
            prefs.setShowStartMyDaySaturday(show);
        } else {
            // Only SUNDAY reaches this branch from DAYS; any other unmatched value would also set
            // Sunday.
            prefs.setShowStartMyDaySunday(show);
        }
    }

    /** Lists every sound but Custom, which needs a file that this screen does not choose. */
    private void bindSound(Spinner spinner, int stored, final boolean reminder) {
        final ArrayAdapter<AlarmSound> adapter = new ArrayAdapter<AlarmSound>(this, android.R.layout.simple_spinner_item);
        for (AlarmSound sound : AlarmSound.values()) {
            // Custom is left out, so adapter positions are not ordinals: Bell is ordinal 2 but
            // position 1.
            if (sound != AlarmSound.Custom) {
                adapter.add(sound);
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // An out-of-range number, or Custom's, which getPosition does not find, leaves the spinner
        // on its first entry, Default.
        if (stored >= 0 && stored < AlarmSound.values().length) {
            int position = adapter.getPosition(AlarmSound.values()[stored]);
            if (position >= 0) {
                spinner.setSelection(position);
            }
        }
        // The spinner reports its first selection on layout too; only a different one is stored.
        final int[] shown = { spinner.getSelectedItemPosition() };
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == shown[0]) {
                    return;
                }
                // A one-element array, so the listener can update a value captured from the
                // enclosing method.
                shown[0] = position;
                // The ordinal is stored, not the position, so the enum order fixes what a stored
                // number means.
                int sound = adapter.getItem(position).ordinal();
                if (reminder) {
                    prefs.setReminderSoundAppointments(sound);
                } else {
                    prefs.setTimerSound(sound);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The countries and regions that jollyday describes, as the holidays screen names them; the
     * empty first entry is no country (no holidays) or the whole country. A change stores the
     * holidays of the new choice.
     */
    private void bindHolidays() {
        final HolidayHelper helper = new HolidayHelper(this);
        final Spinner countries = (Spinner) findViewById(R.id.spHolidayCountry);
        final Spinner regions = (Spinner) findViewById(R.id.spHolidayRegion);
        final List<String> names = helper.getCountryNames();
        // The empty entry at index 0 shifts every country one place on from getCountryNames's
        // order.
        names.add(0, "");
        countries.setAdapter(holidayAdapter(names));
        // A country not in the list gives indexOf -1, which is clamped to 0, the empty entry.
        countries.setSelection(Math.max(0, names.indexOf(helper.getCountryName(prefs.getCurrentHolidayIso()))));
        bindHolidayRegions(helper, regions);
        final int[] shown = { countries.getSelectedItemPosition() };
        countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == shown[0]) {
                    return;
                }
                shown[0] = position;
                prefs.setCurrentHolidayIso(helper.getCountryCode(names.get(position)));
                // A new country clears the region, because the stored region code belongs to the
                // previous country.
                prefs.setCurrentHolidayIsoSub("");
                // Rebuilt after the new country is stored, because bindHolidayRegions reads the
                // country from prefs.
                bindHolidayRegions(helper, regions);
                holidaysChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void bindHolidayRegions(final HolidayHelper helper, Spinner regions) {
        // Captured at bind time. A country change rebinds the regions with a new listener, so
        // codes are always looked up for the country that is shown.
        final String country = prefs.getCurrentHolidayIso();
        final List<String> names = new ArrayList<String>(helper.getRegions(country).values());
        // Regions are sorted by name, ignoring case, before the empty entry is put in front.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        names.add(0, "");
        // With only the empty entry the country has no regions, so the spinner is hidden.
        regions.setVisibility(names.size() > 1 ? View.VISIBLE : View.GONE);
        regions.setAdapter(holidayAdapter(names));
        // An unknown or cleared region gives indexOf -1, which is clamped to the empty entry.
        regions.setSelection(Math.max(0, names.indexOf(helper.getRegionName(country, prefs.getCurrentHolidayIsoSub()))));
        final int[] shown = { regions.getSelectedItemPosition() };
        regions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == shown[0]) {
                    return;
                }
                shown[0] = position;
                prefs.setCurrentHolidayIsoSub(helper.getRegionCode(country, names.get(position)));
                holidaysChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private ArrayAdapter<String> holidayAdapter(List<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void holidaysChanged() {
        // Holidays are rebuilt from the stored country and region before the screens are told to
        // reload.
        HolidayHelper.initHolidays(this);
        settingsRefresh = true;
        reloadCalendar = true;
    }

    private void bindOnOff(int id, boolean on, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox box = (CheckBox) findViewById(id);
        // Set before the listener is attached, so the initial state is not written back to prefs.
        box.setChecked(on);
        box.setOnCheckedChangeListener(listener);
    }
}
