/*
 * Shows a dialog listing the device's calendars, read through CalendarProvider and grouped under a
 * header row for each account. showSelectCalendarDialog builds the dialog and passes it, with its
 * row container, to showAccounts or showAllCalendars. Those two store both in fields before
 * loadCalendars and a section builder fill the container, because rows add to container and
 * selectCalendar dismisses dialog. In the account mode each row's checkbox switches a calendar's
 * visibility through onCalendarChecked, which keeps the last visible calendar and moves the
 * default calendar when needed. In the other mode, tapping a row reports that calendar's id to the
 * listener through selectCalendar.
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.CalendarDialogListener;
import com.selnevik.egoTimer.UI.dialogs.DialogButtons;
import com.selnevik.egoTimerLight.R;

import calendar.provider.access.CalendarProvider;

import java.util.ArrayList;
import java.util.List;

public class CalendarPicker {

    CalendarProvider calendarProvider = null;
    Activity activity = null;
    AppPrefs prefs = null;
    LayoutInflater inflater = null;
    CalendarDialogListener listener = null;

    /**
     * Set by showAccounts or showAllCalendars. The row builders add rows to container, and
     * selectCalendar dismisses dialog.
     */
    Dialog dialog = null;
    ViewGroup container = null;

    public enum CalendarSource {
        Android_Calendar_Provider, egoTimerCalendar
    }

    public CalendarPicker(Activity activity, AppPrefs prefs, CalendarDialogListener listener, CalendarSource source) {
        calendarProvider = new CalendarProvider(activity);
        inflater = LayoutInflater.from(activity);

        this.listener = listener;

        this.activity = activity;
        this.prefs = prefs;
    }

    /**
     * Works like the other constructor, but rows are inflated with the given inflater instead of
     * one made from the activity.
     */
    public CalendarPicker(Activity activity, AppPrefs prefs, CalendarSource source,
                          CalendarDialogListener listener, LayoutInflater inflater, float density) {
        this(activity, prefs, listener, source);
        this.inflater = inflater;
    }

    /**
     * With manageVisibility the rows check calendars on and off; otherwise a tap on a row picks
     * that calendar. Closing the dialog tells the listener's onCancel.
     */
    public void showSelectCalendarDialog(boolean manageVisibility) {
        View layout = inflater.inflate(R.layout.dialog_select_calendar, null);
        layout.setBackgroundResource(Settings.getDialogGradient());
        TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        txtTitle.setText(activity.getString(R.string.SelectCalendar));
        ViewGroup holder = (ViewGroup) layout.findViewById(R.id.llContainer);

        final Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(layout);
        // Cancelling, whether by back press or through the dialog buttons below, reaches onCancel.
        // selectCalendar uses dismiss instead, which does not fire an OnCancelListener, so picking
        // a calendar gives only onSelected.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        // Any result from the dialog buttons cancels the dialog, so it takes the onCancel path
        // above.
        new DialogButtons(activity, layout, new ResultListener() {
            @Override
            public void onResult(Object result) {
                dlg.cancel();
            }
        }, null);

        if (manageVisibility) {
            showAccounts(dlg, holder);
        } else {
            showAllCalendars(dlg, holder);
        }
        dlg.show();
    }

    // light calendar colors get the theme's text color, dark ones white
    private int pickTextColor(int parseColorNoAlpha) {
        boolean isDark = CommonUtils.isDarkColorInt(parseColorNoAlpha);
        if (!isDark) {
            return Settings.getSecondaryColor();
        }

        return Color.WHITE;
    }

    /**
     * Returns how many calendars are visible. With two or more, it replaces the stored default
     * with the first listed id other than calId, unless the default is listed and is not calId.
     * Example: visible ids 3, 5, 7 with default 5. Unselecting 5 stores 3 and shows a toast, while
     * unselecting 7 keeps 5. A default that is not listed at all is also replaced.
     */
    private int checkDefaultCalendar(String calId) {
        Cursor cursor = calendarProvider.getVisibleCalendars();
        int count = cursor.getCount();
        if (count < 2) {
            // with fewer than two calendars the default stays as it is
        } else {
            String userCurrDefaultCalId = prefs.getDefaultCalendarId();
            int colIdPosition = cursor.getColumnIndex(CalendarContract.Calendars._ID);
            String newDefaultCalId = "";

            boolean defaultCalNotSelected = true;
            // Walks the cursor from its current position, noting the first id that differs from
            // calId and whether the current default appears.
            while (!cursor.isAfterLast()) {
                if (newDefaultCalId.length() == 0) {
                    String tmpCalId = cursor.getString(colIdPosition);
                    if (!tmpCalId.equals(calId)) {
                        newDefaultCalId = tmpCalId;
                    }
                }
                if (cursor.getString(colIdPosition).equals(userCurrDefaultCalId)) {
                    defaultCalNotSelected = false;
                }
                cursor.moveToNext();
            }

            // the default moves on when it is the calendar being unselected or is no longer listed
            boolean defaultCalPassed = false;
            if (userCurrDefaultCalId.equals(calId)) {
            } else {
                if (!defaultCalNotSelected) {
                    defaultCalPassed = true;
                }
            }

            if (!defaultCalPassed) {
                prefs.setDefaultCalendarId(newDefaultCalId);
                Toast toast = Toast.makeText(activity, activity.getString(R.string.DefaultCalendarIdUpdated),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 30);
                toast.show();
            }
        }
        // The cursor is closed on both branches. The count read earlier is what onCalendarChecked
        // uses to protect the last visible calendar.
        cursor.close();

        return count;
    }

    /**
     * Builds a row for the picking mode. The check area is hidden, sortOrder gives the swatch
     * color, color gives the title text and name gives the account line. A touch on the title
     * passes the calendar id kept in startMillis to selectCalendar.
     */
    private View createReadOnlyRow(final TimerItem item) {

        int textColor = 0;

        textColor = pickTextColor(item.sortOrder);

        View view = inflater.inflate(R.layout.select_google_calendars_row, null);
        final TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        final TextView txtParent = (TextView) view.findViewById(R.id.txtParent);
        final View llColor = view.findViewById(R.id.llColor);
        final View llTitle = view.findViewById(R.id.llTitle);
        final View llCheck = view.findViewById(R.id.llCheck);
        llCheck.setVisibility(View.GONE);

        llColor.setBackgroundColor(item.sortOrder);
        txtTitle.setText(item.color);
        txtTitle.setTextColor(textColor);
        String accName = item.name;
        // Calendars of the app's own account, flagged in loadCalendars, show the app name with the
        // account name in parentheses.
        if (item.selected && activity != null) {
            txtParent.setText(activity.getString(R.string.app_name) + " (" + accName + ")");
        } else {
            txtParent.setText(accName);
        }

        llTitle.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
            	selectCalendar(item.startMillis);
            }
        }, null, true, 0, R.drawable.gradient_orange_alpha,
                TouchFeedbackListener.defaultSlop));
        return view;

    }
    
    
    /**
     * Reads the provider's calendars into TimerItems, skipping rows whose DELETED flag is 1. With
     * autoDeselect, only calendars whose VISIBLE flag is set are kept. With
     * isVisibleTimerCategoryList, only those whose access level is 500 or more are kept. A null
     * cursor gives an empty list.
     */
    public static List<TimerItem> loadCalendars(CalendarProvider calendarProvider, boolean autoDeselect
    		, boolean allowLastActiveCalendar, boolean isVisibleTimerCategoryList) {

        TimerItem item = null;
        List<TimerItem> calendars = new ArrayList<TimerItem>();
        Cursor c = calendarProvider.getCalendars(false);

        if (c != null) {
            int displayNameIndex = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
            int idIndex = c.getColumnIndex(CalendarContract.Calendars._ID);
            int colorIndex = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR);
            int visibleIndex = c.getColumnIndex(CalendarContract.Calendars.VISIBLE);
            int accountNameIndex = c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME);
            int accountTypeIndex = c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
            int accessLevelIndex = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
            int indexDeleted = c.getColumnIndex(CalendarContract.Calendars.DELETED);

            while (!c.isAfterLast()) {

            	int deleteFlag = c.getInt(indexDeleted);
            	
            	if (deleteFlag != 1) {
            		
                // The TimerItem fields are filled as follows: name gets the account name, note the
                // account type, category and color the display name, startMillis the calendar id,
                // iconKey the raw color string and sortOrder the color as an int.
                item = new TimerItem();
                item.name = c.getString(accountNameIndex);
                item.note = c.getString(accountTypeIndex);
                String accountType = item.note;
                // calendars of the app's own account
                if (accountType != null && accountType.equals("com.selnevik.egoTimer.account")) {
                    item.selected = true;
                }

                item.category = c.getString(displayNameIndex);
                item.color = c.getString(displayNameIndex);
                item.startMillis = c.getLong(idIndex);
                String calendarColor = c.getString(colorIndex);
                item.iconKey = calendarColor;
                item.sortOrder = CommonUtils.parseColorNoAlpha(calendarColor);
                // The parsed color goes through ensureMinBrightness before it is used for the
                // swatch and for pickTextColor.
                item.sortOrder = CommonUtils.ensureMinBrightness(item.sortOrder, 65f);
                String visible = c.getString(visibleIndex);
                item.enabled = CommonUtils.isFlagSet(visible);

                int accessLevel = c.getInt(accessLevelIndex);
                if (!autoDeselect || item.enabled) {
                    if (!isVisibleTimerCategoryList || accessLevel >= 500) {
                        calendars.add(item);
                    }
                }
            }
            	
            	// moveToNext also runs for deleted rows, so those rows are passed over instead of
            	// being read again.
            	c.moveToNext();
            }
            c.close();
        }
        return calendars;
    }

    /**
     * Checking a box makes the calendar visible at once. Unchecking first lets
     * checkDefaultCalendar move the default away from this calendar, then hides the calendar
     * unless it was the only visible one. In that case a toast appears and the box is checked
     * again. Re-checking calls back here with isChecked true and sets the calendar visible once
     * more. A count of zero still hides it.
     */
    private void onCalendarChecked(final CheckBox checkBox, final boolean isChecked, final long startMillis) {
        if (isChecked) {
            calendarProvider.setCalendarVisible(startMillis, true);

        } else {
            String strCalId = Long.toString(startMillis);
            int res = checkDefaultCalendar(strCalId);
            boolean doDeselect = false;
            // the last remaining calendar cannot be unselected
            if (res == 1) {
                Toast toast = Toast.makeText(activity, activity.getString(R.string.SelectAtLeastOneCalendar),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                checkBox.setChecked(true);
            } else {
                doDeselect = true;
            }

            if (doDeselect) {
            	calendarProvider.setCalendarVisible(startMillis, false);
            }

        }
    }

    /**
     * Fills the container for the visibility mode: a header for each account, followed by a
     * checkable row for each of its calendars. Accounts of the app's own type come first, then the
     * others in the order their calendars appear. With autoDeselect, calendars whose display name
     * ends in group.v.calendar.google.com get no row.
     */
    private void buildAccountSections(List<TimerItem> filteredAllTerms, final boolean autoDeselect) {


        List<AccountIdentity> accountIdentityList = new ArrayList<AccountIdentity>();

        // the app's own accounts come first
        for (TimerItem item : filteredAllTerms) {
            boolean accountAdded = AccountIdentity.containsAccount(accountIdentityList, item);
            if (!accountAdded) {
                if (item.note.equals("com.selnevik.egoTimer.account")) {
                    accountIdentityList.add(new AccountIdentity(item.name, item.note));
                }
            }
        }

        // This second pass adds the remaining account types. Each identity is added only when
        // containsAccount does not already report it.
        for (TimerItem item : filteredAllTerms) {
            boolean accountAdded = AccountIdentity.containsAccount(accountIdentityList, item);
            if (!item.note.equals("com.selnevik.egoTimer.account")) {
                if (!accountAdded) {
                    accountIdentityList.add(new AccountIdentity(item.name, item.note));
                }
            }
        }

        for (final AccountIdentity accountIdentity : accountIdentityList) {
            View vw = createAccountRow(accountIdentity);
            vw.setBackgroundResource(0);
            container.addView(vw);

            for (TimerItem item : filteredAllTerms) {

                // A null display name becomes empty, so endsWith below has a string to test.
                item.category = CommonUtils.nullToEmpty(item.category);

                if (AccountIdentity.matchesAccount(accountIdentity, item)) {
                    if (!autoDeselect || !item.category.endsWith("group.v.calendar.google.com")) {
                        View view = createCheckableRow(item);
                        container.addView(view);
                    }
                }

            }
        }
    }

    /**
     * Builds a row for the visibility mode, with the checkbox starting at the calendar's visible
     * flag. That state is set before the change listener is attached, so filling the row does not
     * call onCalendarChecked.
     */
    private View createCheckableRow(final TimerItem item) {

        int textColor = 0;

        textColor = pickTextColor(item.sortOrder);

        View view = inflater.inflate(R.layout.select_google_calendars_row, null);
        final TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        final TextView txtParent = (TextView) view.findViewById(R.id.txtParent);
        final View llColor = view.findViewById(R.id.llColor);

        final View llCheck = view.findViewById(R.id.llCheck);

        final View llTitle = view.findViewById(R.id.llTitle);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.chkCheck);

        llColor.setBackgroundColor(item.sortOrder);
        checkBox.setChecked(item.enabled);
        txtTitle.setText(item.color);
        txtTitle.setTextColor(textColor);
        String accountName = item.name;
        txtParent.setText(accountName);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCalendarChecked(checkBox, isChecked, item.startMillis);
            }
        });

        // Highlights the check area while it is pressed. Returning false leaves the touch to the
        // checkbox itself.
        llCheck.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View vw, MotionEvent ev) {
                final int action = ev.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    vw.setBackgroundResource(R.drawable.bg_shape_app_orange);
                } else {
                    vw.setBackgroundResource(0);
                }
                return false;
            }

        });

        // tapping the title toggles the checkbox
        llTitle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View vw, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    vw.setBackgroundResource(R.drawable.bg_shape_app_orange);

                } else {
                    vw.setBackgroundResource(0);

                    // The title consumes every event and toggles only on ACTION_UP. Because the
                    // toggle goes through setChecked, the change listener runs just as it does for
                    // a direct tap on the box.
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                        } else {
                            checkBox.setChecked(true);
                        }
                    }
                }
                return true;
            }

        });
        return view;

    }

    /**
     * The dialog is dismissed before the listener is told, so the listener may open another
     * dialog.
     */
    private void selectCalendar(long cal) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (listener != null) {
            listener.onSelected(Long.toString(cal));
        }
    }

    /**
     * Lays out the picking mode like buildAccountSections does, but accounts follow the order in
     * which their calendars appear, with no own-account group first. Each calendar gets a
     * read-only row that selects it when tapped.
     */
    private void buildCalendarSections(List<TimerItem> filteredAllTerms, final boolean autoDeselect) {


        List<AccountIdentity> accountIdentityList = new ArrayList<AccountIdentity>();

        for (TimerItem item : filteredAllTerms) {
            boolean accountAdded = AccountIdentity.containsAccount(accountIdentityList, item);
            if (!accountAdded) {
                accountIdentityList.add(new AccountIdentity(item.name, item.note));
            }
        }

        for (final AccountIdentity accountIdentity : accountIdentityList) {
            View vw = createAccountRow(accountIdentity);
            vw.setBackgroundResource(0);

            container.addView(vw);

            for (TimerItem item : filteredAllTerms) {

                item.category = CommonUtils.nullToEmpty(item.category);

                if (AccountIdentity.matchesAccount(accountIdentity, item)) {
                    if (!autoDeselect || !item.category.endsWith("group.v.calendar.google.com")) {
                        View view = createReadOnlyRow(item);
                        container.addView(view);
                    }
                }

            }
        }



    }

    /**
     * Builds the header row for an account. It shows the account name plus the account_name string
     * in parentheses for a local account, or "(Google)" for a Google one; other accounts show the
     * bare name.
     */
    public View createAccountRow(final AccountIdentity accountIdentity) {
        View view = inflater.inflate(R.layout.select_google_calendars_row_account, null);

        final TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);

        String label = accountIdentity.name;

        if (accountIdentity.isLocalAccount()) {
            label += " (" + activity.getString(R.string.account_name) + ")";
        } else if (accountIdentity.isGoogleAccount()) {
            label += " (Google)";
        }

        txtTitle.setText(label);
        txtTitle.setTextColor(Settings.getMutedTextColor2());

        return view;

    }


    /**
     * Loads every non-deleted calendar regardless of visibility or access level, since this mode
     * is where visibility is switched. The builder still drops Google group calendars.
     */
    public void showAccounts(Dialog dlg, ViewGroup container) {
        dialog = dlg;
        this.container = container;


        List<TimerItem> filteredAllTerms = loadCalendars(calendarProvider, false, true, false);

        buildAccountSections(filteredAllTerms, true);


    }

    /**
     * Loads only visible calendars with an access level of 500 or more, so only those can be
     * picked.
     */
    public void showAllCalendars(Dialog dlg, ViewGroup container) {
        dialog = dlg;
        this.container = container;

        List<TimerItem> filteredAllTerms = loadCalendars(calendarProvider, true, true, true);

        buildCalendarSections(filteredAllTerms, true);

    }



}
