/*
 * Drives the note editor under Robolectric to check attachments and stickers end to end. The first
 * test feeds a file through the attach chooser and a sticker through the sticker picker, handing
 * each launched activity's result back to the editor by hand, then reads the stored rows. The
 * second stores an attachment row directly and checks that tapping it launches a viewer whose
 * content URI opens to the file's bytes. Both tests write the 8-character text "seat 12A" so byte
 * counts can be asserted.
 */
package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/** A file attached to a note, and a sticker put on it. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentStickerTest {

    Editors e = new Editors();

    @Test
    public void aPickedFileIsCopiedAndAttachedAndAStickerIsSaved() throws Exception {
        String id = Long.toString(e.db.addNote("Trip", "", "", "text", "", false));
        EditNote screen = e.open(EditNote.class, id).get();
        File picked = new File(e.host.app().getCacheDir(), "tickets.txt");
        try (FileWriter w = new FileWriter(picked)) {
            w.write("seat 12A");
        }

        e.tap(screen, R.id.txtAddAttachment);
        e.pick(e.string(R.string.File));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // Robolectric only records started activities, so the chooser's result is delivered
        // manually, with a file URI pointing at the file written in the cache folder.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        e.settle();

        e.tap(screen, R.id.btnMenu);
        e.pick(e.string(R.string.AddSticker));
        Intent toPicker = shadowOf(screen).getNextStartedActivity();
        StickerPicker picker = e.open(StickerPicker.class, toPicker).get();
        GridView grid = picker.findViewById(R.id.gridview);
        // Position and id are both 5, and the stickers row is expected to hold "5".
        grid.performItemClick(null, 5, 5);
        // The picker's result code and intent are forwarded to the editor as if it had just
        // returned from the picker.
        shadowOf(screen).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        e.settle();

        String path = e.value("SELECT path FROM ass_attachments WHERE parent=? AND type='notes'", id);
        // The stored path must end in the picked name, and the file there must hold the 8 bytes of
        // "seat 12A".
        assertTrue(path.endsWith("tickets.txt") && new File(path).length() == 8);
        assertEquals("5", e.value("SELECT stickerID FROM stickers WHERE parent=? AND type='notes'", id));
    }

    @Test
    public void aTappedFileAttachmentReachesTheViewerThroughTheAppsProvider() throws Exception {
        String id = Long.toString(e.db.addNote("Trip", "", "", "text", "", false));
        File file = new File(new File(e.host.app().getFilesDir(), "attachments"), "tickets.txt");
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write("seat 12A");
        }
        e.db.insertAttachment("tickets.txt", "", file.getAbsolutePath(), id, "notes", "text/plain");
        EditNote screen = e.open(EditNote.class, id).get();

        ArrayList<View> rows = new ArrayList<>();
        // Collects every view whose text contains the file name; rows.get(0) below throws
        // IndexOutOfBoundsException if the list shows no such row.
        screen.findViewById(R.id.llAttachmentList).findViewsWithText(rows, "tickets.txt", View.FIND_VIEWS_WITH_TEXT);
        // FileProvider keeps the folders of the first test that used it: this test's are used, then dropped
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        try {
            e.tap(rows.get(0));
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The content scheme, rather than file, shows the URI comes from a FileProvider;
            // opening it through the app's resolver must yield the 8 bytes written above.
            assertEquals("content", view.getData().getScheme());
            try (InputStream in = e.host.app().getContentResolver().openInputStream(view.getData())) {
                assertEquals(8, in.available());
            }
        } finally {
            ((Map<?, ?>) roots.get(null)).clear();
        }
    }
}
