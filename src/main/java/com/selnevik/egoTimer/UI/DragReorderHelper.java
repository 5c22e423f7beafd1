package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.content.ClipData;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag and drop reordering of the goal rows of myGoals. Each row (tagged with its goal id) sits
 * between two dividers made by createDivider; while a dragged goal hovers over a row, the divider
 * above or below it shows where the goal lands. A drop puts the dragged goal before or after the
 * target among the goals of the same parent and renumbers their sortingStrings.
 */
public class DragReorderHelper {

    Activity activity;
    ScrollView scrollView;
    EgoTimerDatabase database;
    AppController controller;
    boolean enabled;

    public DragReorderHelper(Activity activity, ScrollView scrollView, EgoTimerDatabase database,
                             AppController controller, boolean enabled) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.database = database;
        this.controller = controller;
        this.enabled = enabled;
    }

    /**
     * A thin line above (top) or below a goal row, hidden until a drag hovers over the row.
     */
    public static View createDivider(Activity activity, boolean top) {
        // The divider is 3 dp high. It is INVISIBLE rather than GONE, so it keeps its space and
        // rows do not shift when it shows.
        View divider = new View(activity);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ViewHelpers.dpToPixels(activity, 3)));
        divider.setBackgroundColor(Settings.getAccentColor());
        // These tags must match the ones setDivider looks up.
        divider.setTag(top ? "dividerTop" : "dividerBottom");
        divider.setVisibility(View.INVISIBLE);
        return divider;
    }

    public void onDragStarted() {
    }

    public void onDragEntered(View target, int y) {
        showDivider(target, y);
    }

    public void onDragExited(View target, int y) {
        hideDividers(target);
    }

    /**
     * Moves the marker with the finger and scrolls the list when the row is near the top or bottom
     * edge of the visible part.
     */
    public void onDragLocation(View target, int y) {
        showDivider(target, y);

        if (scrollView != null) {
            Rect visible = new Rect();
            scrollView.getGlobalVisibleRect(visible);
            int[] location = new int[2];
            target.getLocationOnScreen(location);
            // This is the finger's screen y. edge is one row height. E.g. with a 120 px row and
            // the visible top at 200, a finger above 320 scrolls up 120 px. Each location event
            // scrolls again.
            int fingerY = location[1] + y;
            int edge = target.getHeight();
            if (fingerY < visible.top + edge) {
                scrollView.smoothScrollBy(0, -edge);
            } else if (fingerY > visible.bottom - edge) {
                scrollView.smoothScrollBy(0, edge);
            }
        }
    }

    public void onDragEnded(View target, int y) {
        hideDividers(target);
    }

    /**
     * Returns true when the order changed, so the caller reloads the list. A goal dropped on
     * itself, on a row of another parent or with reordering switched off changes nothing.
     */
    public boolean onDrop(View target, DragEvent event) {
        hideDividers(target);

        ClipData clip = event.getClipData();
        String targetId = (String) target.getTag(R.id.viewTagID);
        // The target row is tagged with its goal id; the clip's first item carries the dragged
        // goal's id.
        if (!enabled || clip == null || clip.getItemCount() == 0 || targetId == null) {
            return false;
        }
        String draggedId = clip.getItemAt(0).getText().toString();
        String parent = database.getGoalParent(draggedId);
        // equals is called on the dragged goal's parent, so getGoalParent must not return null for
        // it.
        if (draggedId.equals(targetId) || !parent.equals(database.getGoalParent(targetId))) {
            return false;
        }

        // The dragged goal is left out, so the target's index is taken without it. E.g. for A B C,
        // dropping A on C's lower half gives [B, C], index 1 becomes 2, and the result is [B, C,
        // A].
        List<String> order = new ArrayList<String>();
        Cursor c = database.getGoalsByParent(parent);
        if (c != null) {
            while (!c.isAfterLast()) {
                String id = c.getString(c.getColumnIndex("_id"));
                if (!id.equals(draggedId)) {
                    order.add(id);
                }
                c.moveToNext();
            }
            c.close();
        }

        int index = order.indexOf(targetId);
        // Same halves as showDivider: a drop exactly at the middle goes before the target.
        if (event.getY() > target.getHeight() / 2) {
            index++;
        }
        order.add(index, draggedId);

        // Every sibling is renumbered from 1 in the new order, not only the moved goal.
        for (int i = 0; i < order.size(); i++) {
            database.updateGoalSortingString(order.get(i), i + 1);
        }
        // One push for the goals table after all rows are written.
        controller.pushCloudChange(SyncTable.GOALS);
        return true;
    }

    /**
     * The upper half of the row marks a drop before it, the lower half a drop after it.
     */
    private void showDivider(View target, int y) {
        boolean above = y <= target.getHeight() / 2;
        setDivider(target, "dividerTop", above);
        setDivider(target, "dividerBottom", !above);
    }

    private void hideDividers(View target) {
        setDivider(target, "dividerTop", false);
        setDivider(target, "dividerBottom", false);
    }

    private void setDivider(View target, String tag, boolean visible) {
        // Dividers are searched in the row's parent, and findViewWithTag returns the first match.
        // So each row and its two dividers need a parent of their own.
        if (!(target.getParent() instanceof ViewGroup)) {
            return;
        }
        View divider = ((ViewGroup) target.getParent()).findViewWithTag(tag);
        if (divider != null) {
            divider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
