/*
 * Robolectric tests that open the side screens with the Screens helpers, act on their views, and
 * check what they left behind: rows in the database, the intent they started, or the result they
 * set. Before each test, setUp clears AppHost's database helper and opens a new EgoTimerDatabase.
 * The tests use it both to plant rows before a screen opens and to read rows a screen wrote.
 * Several tests call Screens.host.settle between an action and the check that depends on it. The
 * recorder tests change MediaRecorder's behaviour through the two nested shadows named in @Config.
 */
package com.selnevik.egoTimer.SideActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.Backups;
import com.selnevik.egoTimer.Cal.DatePoint;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditDiary;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Feedback;
import com.selnevik.egoTimer.FingerPaint.FingerPaintView;
import com.selnevik.egoTimer.FingerPaint.FingerPaint_Activity;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.MinorActivities.More;
import com.selnevik.egoTimer.myLife;
import com.selnevik.egoTimer.preMain;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The diary, texts shared in, the appointment receiver, the recorder, the drawing, More and the small screens. */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {

    /**
     * Shared by setUp, count and the tests; each test gets its own instance, built and opened
     * before the test body runs.
     */
    EgoTimerDatabase db;

    /**
     * Runs before every test: it clears AppHost's database helper, then builds and opens the
     * database and writes a start count of 1 to the config, so every screen opened later reads
     * that count.
     */
    @Before
    public void setUp() {
        AppHost.forgetDatabaseHelper();
        db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        db.open();
        db.updateConfigValue("NumberOfStarts", "1");
    }

    /**
     * Counts the rows of the table whose title column equals the given title exactly.
     * Try-with-resources closes the cursor even when a column lookup throws. A table holding the
     * title twice gives 2 and an empty table gives 0. A row with a null title never counts,
     * because equals is called on the non-null argument.
     */
    private int count(String table, String title) {
        try (Cursor c = db.getAllFromTable(table)) {
            int n = 0;
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                n += title.equals(c.getString(c.getColumnIndex("title"))) ? 1 : 0;
            }
            return n;
        }
    }

    @Test
    public void theDiaryListsTheDaysWithEntriesAndOpensOne() {
        java.util.Calendar today = java.util.Calendar.getInstance();
        // Noon local time keeps the same date when the instant is written in UTC for any offset
        // under twelve hours: at UTC+2, noon becomes 10:00 UTC on the same date, so the entry
        // lands on today.
        today.set(java.util.Calendar.HOUR_OF_DAY, 12);
        // diary dates are stored in UTC
        db.addNote("Sunday", "Walked by the river", "", "type_diary",
                CommonUtils.formatMillisUtc(today.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss"), false);
        // as AppController.openDiary opens it, on a day
        Diary screen = Screens.open(Diary.class, new Intent()
                .putExtra("EXTRA_DAY_OF_YEAR", today.get(java.util.Calendar.DAY_OF_YEAR))
                .putExtra("EXTRA_YEAR", today.get(java.util.Calendar.YEAR)));
        // Lets the diary's loading run before the entry is searched for.
        Screens.host.settle();
        View entry = Screens.find(screen.findViewById(R.id.llHolder), "Walked by the river");
        View day = entry;
        // Walks up from the entry's text to the ancestor tagged with a DatePoint, which is the
        // view that stands for the day and is the one tapped.
        while (!(day.getTag() instanceof DatePoint)) {
            day = (View) day.getParent();
        }
        Screens.tap(day);
        // The tap on a day starts another screen, and its intent must carry that day of the year.
        Intent open = Screens.started(screen);
        assertEquals(EditDiary.class.getName(), Screens.className(open));
        assertEquals(today.get(java.util.Calendar.DAY_OF_YEAR), open.getIntExtra("EXTRA_DAY_OF_YEAR", -1));
    }

    /** A diary entry on the day so many days from today, at the hour and minute given (stored in UTC). */
    private void diaryEntry(String text, int days, int hour, int minute) {
        java.util.Calendar at = java.util.Calendar.getInstance();
        // The day is moved first and the hour and minute set after. So days -21 with 0:01 gives
        // 00:01 local three weeks back, and written in UTC that instant falls on the previous date
        // anywhere east of GMT.
        at.add(java.util.Calendar.DAY_OF_YEAR, days);
        at.set(java.util.Calendar.HOUR_OF_DAY, hour);
        at.set(java.util.Calendar.MINUTE, minute);
        // The title is Day and the type is type_diary; the test's text goes in the second
        // argument, which is what Screens.find looks for on the diary.
        db.addNote("Day", text, "", "type_diary",
                CommonUtils.formatMillisUtc(at.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss"), false);
    }

    /** The diary as AppController.openDiary opens it on today, its days loaded. */
    private Diary diaryOnToday() {
        java.util.Calendar today = java.util.Calendar.getInstance();
        // Uses the same extras as the first test, taken from the current day; settle lets the days
        // load before the screen is returned.
        Diary screen = Screens.open(Diary.class, new Intent()
                .putExtra("EXTRA_DAY_OF_YEAR", today.get(java.util.Calendar.DAY_OF_YEAR))
                .putExtra("EXTRA_YEAR", today.get(java.util.Calendar.YEAR)));
        Screens.host.settle();
        return screen;
    }

    @Test
    public void theDiaryShowsTheEntriesOfItsFirstAndLastDayAtAnyHour() {
        // Both entries sit at the extreme minutes of the outer days the test expects loaded, where
        // their UTC strings can carry a neighbouring date, and both must still be shown.
        diaryEntry("Early on the first day", -21, 0, 1);
        diaryEntry("Late on the last day", 7, 23, 58);
        Diary screen = diaryOnToday();
        assertNotNull(Screens.find(screen.holder, "Early on the first day"));
        assertNotNull(Screens.find(screen.holder, "Late on the last day"));
    }

    @Test
    public void scrollingDownShowsTheEntriesOfTheNextDayAtAnyHour() {
        // Eight days ahead is one day past the last day the diary first shows, so the entry can
        // appear only after scrolling to the bottom.
        diaryEntry("Early on the next day", 8, 0, 1);
        Diary screen = diaryOnToday();
        // Scrolling to the holder's full height reaches the bottom of the scroll view.
        screen.scrollView.scrollTo(0, screen.holder.getHeight());
        Screens.host.settle();
        assertNotNull(Screens.find(screen.holder, "Early on the next day"));
    }

    @Test
    public void scrollingUpShowsTheEntriesOfTheDayBeforeAtAnyHour() {
        // Twenty-two days back is one day before the first day shown, reached by scrolling to the
        // top.
        diaryEntry("Late on the day before", -22, 23, 58);
        Diary screen = diaryOnToday();
        // Moves off the top first: scrolling to 0 while already at 0 changes no position, so the
        // second scroll is a real move to the top.
        screen.scrollView.scrollTo(0, 1);
        Screens.host.settle();
        screen.scrollView.scrollTo(0, 0);
        Screens.host.settle();
        assertNotNull(Screens.find(screen.holder, "Late on the day before"));
    }

    /**
     * Builds the intent another app sends when sharing plain text, and opens the receiver with it.
     */
    private ShareReceiver share(String text) {
        return Screens.open(ShareReceiver.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text));
    }

    @Test
    public void aSharedTextBecomesATaskANoteOrAnAppointment() {
        // Makes three separate shares, one per button. Each tap writes one row titled with the
        // shared text into its table and starts that table's editor; a count of 1 also shows the
        // row was not written twice.
        ShareReceiver screen = share("Call the plumber");
        Screens.tap(screen.findViewById(R.id.btnTask));
        assertEquals(1, count("tasks", "Call the plumber"));
        assertEquals(EditTask.class.getName(), Screens.className(Screens.started(screen)));

        screen = share("Paint the fence");
        Screens.tap(screen.findViewById(R.id.btnNote));
        assertEquals(1, count("notes", "Paint the fence"));
        assertEquals(EditNote.class.getName(), Screens.className(Screens.started(screen)));

        screen = share("Team lunch");
        Screens.tap(screen.findViewById(R.id.btnAppointment));
        assertEquals(1, count("appointments", "Team lunch"));
        assertEquals(EditAppointment.class.getName(), Screens.className(Screens.started(screen)));
    }

    @Test
    public void aSharedFileIsKeptAsACopyOnceTheSendersGrantIsGone() {
        // A note row to attach the file to; its id is kept as text, the form the picker's result
        // carries it in.
        String id = Long.toString(db.addNote("Trip", "", "", "text", "", false));
        Uri shared = Uri.parse("content://com.example.files/tickets.pdf");
        // The content resolver will serve the eight bytes of "seat 12A" for that uri, as the
        // sending app's provider would.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(shared, new ByteArrayInputStream("seat 12A".getBytes()));
        // A PDF share that grants read access to its uri.
        ShareReceiver screen = Screens.open(ShareReceiver.class, new Intent(Intent.ACTION_SEND)
                .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, shared)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The search action starts the picker for the item that gets the file; receiveResult then
        // answers it as if the note had been chosen.
        screen.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(screen).receiveResult(Screens.started(screen), Activity.RESULT_OK,
                new Intent().putExtra("STR_ROWID", id).putExtra("STR_TABLE_TYPE", "notes"));
        // The attachment row the receiver wrote for the note. Its path must name a local file
        // holding all 8 bytes, so the file stays readable without the sender's uri.
        String path = AppHost.value("SELECT path FROM ass_attachments WHERE parent=? AND type='notes'", id);
        assertEquals(8, new File(path).length());
    }

    @Test
    public void theReceiverCreatesAnHourLongAppointmentAndOpensIt() {
        // Opened with no extras; the receiver writes a new appointment and starts its editor.
        CreateAppointmentReceiver screen = Screens.open(CreateAppointmentReceiver.class);
        Intent open = Screens.started(screen);
        assertEquals(EditAppointment.class.getName(), Screens.className(open));
        try (Cursor c = db.getAllFromTable("appointments")) {
            // The newest row is last, the one the receiver just wrote; the editor must be given
            // its _id as RowId.
            c.moveToLast();
            assertEquals(c.getString(c.getColumnIndex("_id")), open.getStringExtra("RowId"));
            // The end is the start plus 60 minutes in the same layout, so a start of 10:00:00 must
            // give an end of 11:00:00.
            assertEquals(CommonUtils.addMinutesFormatted(60, c.getString(c.getColumnIndex("dateGT")),
                    "yyyy-MM-dd HH:mm:ss", true), c.getString(c.getColumnIndex("enddate")));
        }
    }

    @Test
    public void recordAndPlayBackASound() {
        // FILE_NAME gives the base name, and the screen adds the .3gp extension.
        AudioRecorderActivity screen = Screens.open(AudioRecorderActivity.class, new Intent().putExtra("FILE_NAME", "memo"));
        TextView status = screen.findViewById(R.id.StatusTextView);

        Screens.tap(screen.findViewById(R.id.StartRecording));
        assertEquals(screen.getString(R.string.Recording), status.getText().toString());
        assertEquals("memo.3gp", screen.outputFile.getName());
        // what the device's media player finds in the recorded file: a two-second sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.outputFile.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        Screens.tap(screen.findViewById(R.id.StopRecording));
        assertEquals(screen.getString(R.string.ReadyToPlay), status.getText().toString());
        Screens.tap(screen.findViewById(R.id.PlayRecording));
        assertEquals(screen.getString(R.string.Playing), status.getText().toString());
        // Advances the main looper three seconds, past the two-second length given above, so
        // playback completes and the status returns to Ready.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("Ready", status.getText().toString());

        // Finish must set RESULT_OK with a uri that points at the recorded file.
        Screens.tap(screen.findViewById(R.id.FinishButton));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getData().toString().endsWith("memo.3gp"));
    }

    /** The device's recorder with the microphone taken by another app: start fails. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            throw new IllegalStateException("start failed");
        }
    }

    /** The device's recorder stopped before any audio came in: stop throws, as MediaRecorder.stop says. */
    @Implements(MediaRecorder.class)
    public static class NoAudioYet extends ShadowMediaRecorder {
        /**
         * Replaces MediaRecorder.stop in tests that list this shadow; every call throws, so the
         * screen's stop path runs on a recorder that holds nothing.
         */
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecordingThatCannotStartLeavesTheRecordButton() {
        AudioRecorderActivity screen = Screens.open(AudioRecorderActivity.class, new Intent().putExtra("FILE_NAME", "memo"));
        // The failed start must leave the buttons as before: Record enabled and Stop disabled.
        Screens.tap(screen.findViewById(R.id.StartRecording));
        assertTrue(screen.findViewById(R.id.StartRecording).isEnabled());
        assertFalse(screen.findViewById(R.id.StopRecording).isEnabled());
    }

    @Test
    @Config(shadows = NoAudioYet.class)
    public void finishingWhileRecordingFreesTheMicrophone() {
        // Done right after Record, so no file uri is made: FileProvider keeps the first test's folders.
        AudioRecorderActivity screen = Screens.open(AudioRecorderActivity.class, new Intent().putExtra("FILE_NAME", "memo"));
        Screens.tap(screen.findViewById(R.id.StartRecording));
        // Finishes while still recording; even with stop throwing, the recorder must end in the
        // released state.
        Screens.tap(screen.findViewById(R.id.FinishButton));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(screen.recorder)).getState());
    }

    @Test
    @Config(shadows = NoAudioYet.class)
    public void stoppingRightAfterTheStartRecordsNothing() {
        AudioRecorderActivity screen = Screens.open(AudioRecorderActivity.class, new Intent().putExtra("FILE_NAME", "memo"));
        // Stop throws here, as when no audio came in. Record must be enabled again, and Finish
        // then gives RESULT_CANCELED because no recording was kept.
        Screens.tap(screen.findViewById(R.id.StartRecording));
        Screens.tap(screen.findViewById(R.id.StopRecording));
        assertTrue(screen.findViewById(R.id.StartRecording).isEnabled());
        Screens.tap(screen.findViewById(R.id.FinishButton));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    private static void stroke(View v, float x0, float y0, float x1, float y1) {
        // All four events share the down time t and follow 10 ms apart: down at the start, a move
        // to the midpoint, a move to the end, and up at the end. A stroke from (10,10) to
        // (200,200) passes (105,105).
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void drawEraseUndoAndSaveADrawing() throws Exception {
        FingerPaint_Activity screen = Screens.open(FingerPaint_Activity.class);
        // The drawing view is the first child of the surface holder.
        FingerPaintView paper = (FingerPaintView) ((android.view.ViewGroup) screen.findViewById(R.id.llSurfaceViewHolder)).getChildAt(0);
        stroke(paper, 10, 10, 200, 200);
        // Switches to the eraser and picks a size before the second stroke, so that stroke is
        // drawn in Eraser mode.
        Screens.tap(screen.findViewById(R.id.btnEraser));
        Screens.tap(screen.findViewById(R.id.imgEraser20));
        stroke(paper, 10, 200, 200, 10);
        assertEquals(FingerPaintView.DrawMode.Eraser, paper.mode);
        // Each stroke is kept as one path, pen and eraser alike; undo removes the last one, the
        // eraser stroke.
        assertEquals(2, paper.paths.size());
        Screens.tap(screen.findViewById(R.id.btnUndo));
        assertEquals(1, paper.paths.size());

        Screens.tap(screen.findViewById(R.id.btnDone));
        // Done does not finish the screen at once. The loop waits up to 100 rounds of 20 ms,
        // settling each round, until the screen is finishing.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            Screens.host.settle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        File drawing = new File(shadowOf(screen).getResultIntent().getData().getPath());
        assertTrue(drawing.getName().endsWith(".jpg") && drawing.length() > 0);
    }

    @Test
    public void moreOpensEachOfItsEntries() {
        More screen = Screens.open(More.class);
        // Takes every intent started while the screen opened, so each tap below reads only the
        // intent it started.
        while (Screens.started(screen) != null) {
            // the upgrade offer that the screen may open first
        }
        List<String> opened = new ArrayList<>();
        // Tapped in this order; each tap's started class is recorded and the list is compared in
        // the same order.
        for (int id : new int[]{R.id.btnMyLife, R.id.btnRecoverData, R.id.btnImportExport, R.id.btnSendFeedback,
                R.id.btnAbout}) {
            Screens.tap(screen.findViewById(id));
            opened.add(Screens.className(Screens.started(screen)));
        }
        assertEquals(Arrays.asList(myLife.class.getName(), Backups.class.getName(), ImportExport.class.getName(),
                Feedback.class.getName(), About.class.getName()), opened);
        // Export opens a dialog of options instead of a screen, and the latest dialog's views must
        // show the export_options text.
        Screens.tap(screen.findViewById(R.id.btnExport));
        assertNotNull(Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                screen.getString(R.string.export_options)));
    }

    @Test
    public void aboutAllItemsChooserAndExit() {
        About about = Screens.open(About.class);
        assertTrue(((TextView) about.findViewById(R.id.txtAbout)).getText().toString().contains(", Version 1.0"));

        AllItemsChooser chooser = Screens.open(AllItemsChooser.class);
        assertEquals(chooser.getString(R.string.Choose),
                ((TextView) chooser.findViewById(R.id.TextViewEditTask)).getText().toString());

        // Opening the exit screen starts preMain with quittohomescreen set to the string "true",
        // and the screen finishes itself.
        ExitActivity exit = Screens.open(ExitActivity.class);
        Intent home = Screens.started(exit);
        assertEquals(preMain.class.getName(), Screens.className(home));
        assertEquals("true", home.getStringExtra("quittohomescreen"));
        assertTrue(exit.isFinishing());
    }
}
