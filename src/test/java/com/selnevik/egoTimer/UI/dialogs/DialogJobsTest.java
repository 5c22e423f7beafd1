package com.selnevik.egoTimer.UI.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.UI.CalendarPicker;
import com.selnevik.egoTimer.UI.DialogHelper;
import com.selnevik.egoTimer.UI.callback.PickerListener;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each dialog job: the user answers the dialog on screen and the caller's listener gets the answer. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

    FragmentActivity activity;
    AppPrefs prefs;
    /**
     * Every listener call is added here in order, so each test compares one list.
     */
    final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        prefs = new AppPrefs(activity);
    }

    /**
     * Idles the main looper after the click, so posted work such as dismissing and calling back
     * runs before the next assertion.
     */
    static void tap(View v) {
        AppHost.tap(v);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Always the dialog shown last, so a lookup after opening a second dialog never reaches the
     * first.
     */
    static <T extends View> T find(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    PickerListener dates = new PickerListener() {
        @Override
        public void onPicked(int year, int month, int day, boolean flag) {
            // Records the month as passed, zero-based: updateDate(2025, 0, 9) arrives as
            // "2025-0-9"; a set flag adds " none".
            got.add(year + "-" + month + "-" + day + (flag ? " none" : ""));
        }

        @Override
        public void onPickerCancel() {
            got.add("cancel");
        }
    };

    @Test
    public void confirmQuestionYesNo() {
        ConfirmDialog dialog = new ConfirmDialog(activity, 1080);
        dialog.useYesNo();
        dialog.createDialog("Delete note", "Shopping list", r -> got.add("yes"), r -> got.add("no"));
        dialog.show();
        // useYesNo relabels the OK button as "Yes".
        assertEquals("Yes", this.<TextView>find(R.id.btnOK).getText().toString());
        // Both buttons of the one dialog are tapped in turn; got shows the order the listeners
        // ran.
        tap(find(R.id.btnCancel));
        tap(find(R.id.btnOK));
        assertEquals(Arrays.asList("no", "yes"), got);
    }

    @Test
    public void pickItemFromList() {
        new ItemsDialog(activity).createDialog("Sort", new String[]{"Auto", "Priority", "Title"}, got::add).show();
        ViewGroup rows = find(R.id.llHolder);
        // The holder has more children than the three items, so child 4 is "Title"; the listener
        // gets its index in the array, 2.
        TextView title = (TextView) rows.getChildAt(4);
        assertEquals("Title", title.getText().toString());
        tap(title);
        assertEquals(Arrays.asList((Object) 2), got);
    }

    @Test
    public void enterText() {
        new TextInputDialog(activity, 1080).showInputDialog("New goal", null, got::add, null);
        this.<EditText>find(R.id.editextEnterCategory).setText("Run a marathon");
        tap(find(R.id.btnOK));
        assertEquals(Arrays.asList((Object) "Run a marathon"), got);
    }

    @Test
    public void pickDateClassicDigitsMaterial() {
        AppController controller = new AppController(activity);
        prefs.setDatePickerType(AppPrefs.DatePickerType.Classic);
        // The fourth argument allows "no date"; see the last test.
        new DatePickerDialogs(activity, prefs, controller, dates, activity.getLayoutInflater(), 1080, 1f)
                .setDate(2024, 4, 17, true, false);
        // The Classic picker answers with the date the DatePicker holds, not the start date.
        this.<DatePicker>find(R.id.datePicker).updateDate(2025, 0, 9);
        tap(find(R.id.btnOK));

        prefs.setDatePickerType(AppPrefs.DatePickerType.Digits);
        new DatePickerDialogs(activity, prefs, controller, dates, activity.getLayoutInflater(), 1080, 1f)
                .setDate(2024, 4, 17, true, false);
        // Day cells have ids made of the weekday and the week row, su1 to sa6; a 20 in rows 1 and
        // 2 is not taken.
        View cell20 = null;
        for (String id : new String[]{"su", "mo", "tu", "we", "th", "fr", "sa"}) {
            for (int w = 1; w <= 6; w++) {
                TextView cell = find(activity.getResources().getIdentifier(id + w, "id", activity.getPackageName()));
                // The tap goes to the text's parent view.
                if (cell.getText().toString().equals("20") && w > 2) cell20 = (View) cell.getParent();
            }
        }
        tap(cell20);
        tap(find(R.id.btnOK));

        prefs.setDatePickerType(AppPrefs.DatePickerType.Material);
        new DatePickerDialogs(activity, prefs, controller, dates, activity.getLayoutInflater(), 1080, 1f)
                .setDate(2023, 11, 24, false, false);
        // Idled so the Material picker, shown as a fragment tagged "MaterialDatePicker", is in the
        // fragment manager before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog material =
                (com.wdullaer.materialdatetimepicker.date.DatePickerDialog)
                        activity.getSupportFragmentManager().findFragmentByTag("MaterialDatePicker");
        material.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();

        // One answer per picker in order; Material's OK leaves its start date, 2023-11-24.
        assertEquals(Arrays.asList("2025-0-9", "2024-4-20", "2023-11-24"), got);
    }

    @Test
    public void pickTimeWithDigits() {
        new TimePickerDialog2(activity, prefs, (h, m, allDay) -> got.add(h + ":" + m + " " + allDay),
                activity.getLayoutInflater(), 1080, 1f).showPicker(9, 30, false, true);
        // The keys type 1, 4, 4, 5, which replaces the start 9:30 with 14:45.
        for (int key : new int[]{R.id.txt1, R.id.txt4, R.id.txt4, R.id.txt5}) tap(find(key));
        tap(find(R.id.btnOK));
        assertEquals(Arrays.asList((Object) "14:45 false"), got);
    }

    @Test
    public void pickColour() {
        ColorPickerDialog dialog = new ColorPickerDialog(activity, true);
        dialog.createDialog(got::add).show();
        // btn3 is the third colour, index 2; picking it closes the dialog with no OK tap.
        tap(find(R.id.btn3));
        assertEquals(2, dialog.getSelectedIndex());
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickSeveralItems() {
        MultiChoiceDialog dialog = new MultiChoiceDialog(activity, prefs);
        // Starts as false, true, false.
        dialog.setCheckedStates(Arrays.asList(false, true, false));
        dialog.buildDialog("Repeat on", new String[]{"Mon", "Tue", "Wed"}, got::add, r -> got.add("cancel")).show();
        ViewGroup rows = find(R.id.llHolder);
        tap(rows.getChildAt(0));
        tap(rows.getChildAt(2));
        tap(find(R.id.btnOK));
        // The answer is the whole list of states after the taps, not the tapped rows; it ends as
        // true, false, false.
        assertEquals(Arrays.asList((Object) Arrays.asList(true, false, false)), got);
    }

    @Test
    public void pickCategory() {
        EgoTimerDatabase db = new EgoTimerDatabase(activity).open();
        // Two notes put the categories Shopping and Work in the list; child 1 of the container is
        // the Work row.
        db.addNote("Milk", "", "Shopping", "text", "", false);
        db.addNote("Slides", "", "Work", "text", "", false);
        new CategoryDialog(activity, db, null, prefs, new CategorySelectListener() {
            @Override
            public void onCategoryAdded(String category) {
                got.add("added " + category);
            }

            @Override
            public void onCategoryPicked(ListEntry listEntry) {
                got.add(listEntry.title);
            }

            @Override
            public void onSelectFromGoals() {
                got.add("goals");
            }
        }, 1080, activity.getLayoutInflater(), 1f, 0).showCategoryDialog(true, false);
        ViewGroup rows = find(R.id.llContainer);
        tap(rows.getChildAt(1).findViewById(R.id.llRow));
        assertEquals(Arrays.asList((Object) "Work"), got);
    }

    @Test
    public void pickCalendar() {
        AppHost.startStubs();
        // Both calendars are inserted in order under one account; the listener gets the Work
        // calendar's id as a string, "2".
        for (String name : new String[]{"Home", "Work"}) {
            ContentValues v = new ContentValues();
            v.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
            v.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
            v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
            v.put(CalendarContract.Calendars.CALENDAR_COLOR, -16776961);
            activity.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v);
        }
        new CalendarPicker(activity, prefs, CalendarPicker.CalendarSource.Android_Calendar_Provider,
                new CalendarDialogListener() {
                    @Override
                    public void onSelected(String calendarId) {
                        got.add(calendarId);
                    }

                    @Override
                    public void onCancel() {
                    }
                }, activity.getLayoutInflater(), 1f).showSelectCalendarDialog(false);
        ViewGroup rows = find(R.id.llContainer);
        // Child 2 of the container is the Work row, checked by its title before the tap.
        View work = rows.getChildAt(2);
        assertEquals("Work", ((TextView) work.findViewById(R.id.txtTitle)).getText().toString());
        tap(work.findViewById(R.id.llTitle));
        assertEquals(Arrays.asList((Object) "2"), got);
    }

    @Test
    public void aHintHasOnlyOkAndClosesBeforeTellingTheCaller() {
        // The listener reads isShowing when called, so false shows the dialog closed before the
        // caller heard.
        DialogHelper.showConfirmDialog(activity, "Long-click to set a marker", r -> got.add(ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(View.GONE, find(R.id.btnCancel).getVisibility());
        tap(find(R.id.btnOK));
        assertEquals(Arrays.asList((Object) false), got);
    }

    @Test
    public void theClassicPickerOffersNoDateOnlyWhenAllowed() {
        prefs.setDatePickerType(AppPrefs.DatePickerType.Classic);
        // Without "no date" allowed the checkbox is gone; with it, checking hides the DatePicker
        // and OK answers with the start date and the flag set.
        new DatePickerDialogs(activity, prefs, null, dates, activity.getLayoutInflater(), 1080, 1f)
                .setDate(2024, 4, 17, false, false);
        assertEquals(View.GONE, find(R.id.chkShowYear).getVisibility());

        new DatePickerDialogs(activity, prefs, null, dates, activity.getLayoutInflater(), 1080, 1f)
                .setDate(2024, 4, 17, true, false);
        find(R.id.chkShowYear).performClick();
        assertEquals(View.INVISIBLE, find(R.id.datePicker).getVisibility());
        tap(find(R.id.btnOK));
        assertEquals(Arrays.asList((Object) "2024-4-17 none"), got);
    }
}
