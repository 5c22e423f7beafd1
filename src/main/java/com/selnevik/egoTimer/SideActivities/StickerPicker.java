/*
 * Shows a grid of numbered sticker drawables and returns the tapped position to the calling
 * activity as the STICKER_INTEGER extra, after being launched through start. Sticker numbers map
 * to drawables by name: "i" plus the number, with an alternate "b" variant below 62.
 * getStickerDrawableId and getStickerDrawableAlt do this lookup for both the grid and the static
 * helpers. The static helpers read sticker rows from EgoTimerDatabase and pack each one into a
 * ListPosition: parent in label, sticker number in order, type in value, and the two drawable IDs
 * in startIndex and endIndex.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.ListPosition;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class StickerPicker extends Activity {

    /**
     * Builds the resource name from the index, e.g. 12 gives "i12", and looks it up among
     * drawables in this app's package. getIdentifier returns 0 when no such drawable exists, so an
     * out-of-range index yields 0 rather than an exception.
     */
    public static int getStickerDrawableId(Context ctx, int index) {
        String resourceId = "i" + Integer.toString(index);
        return ctx.getResources().getIdentifier(resourceId, "drawable", ctx.getPackageName());
    }

    /**
     * Serves one ImageView per sticker position; items carry no data object, and the position
     * itself is the sticker number.
     */
    public class StickerAdapter extends BaseAdapter {
        private Context ctx;

        public StickerAdapter(Context c) {
            ctx = c;
        }

        public int getCount() {
            // Fixed count: grid positions 0 through 179 map to drawables "i0" to "i179".
            return 180;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A new ImageView is made only when the grid offers no recycled view; a recycled one
            // keeps its layout and scale settings, so only the image is reset below.
            if (convertView == null) {
                imageView = new ImageView(ctx);
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(getStickerDrawableId(StickerPicker.this, position));
            return imageView;
        }

    }

    /**
     * Looks up the sticker assigned to one parent and type and returns it as a ListPosition, or
     * null when the cursor is null or has no rows. Only the cursor's current row is read, so with
     * several matches just that one is used. The cursor is closed whether or not it had rows.
     */
    public static ListPosition findStickerForParent(String parent, String type, EgoTimerDatabase db,
            final Context ctx) {
        ListPosition retVal = null;
        Cursor stickers = db.getStickers(parent, type);
        if (stickers != null) {
            if (stickers.getCount() > 0) {
                String stickerId = stickers.getString(stickers.getColumnIndex("stickerID"));
                String stickerParent = stickers.getString(stickers.getColumnIndex("parent"));
                String stickerType = stickers.getString(stickers.getColumnIndex("type"));
                retVal = new ListPosition();
                retVal.label = stickerParent;
                // stickerID is stored as text and converted with parseIntOrZero before the
                // drawable lookups use it as the sticker number.
                retVal.order = CommonUtils.parseIntOrZero(stickerId);
                retVal.value = stickerType;
                int stickerDrawableId = getStickerDrawableId(ctx, retVal.order);
                // startIndex and endIndex here hold drawable resource IDs for the normal and the
                // alternate image, not list indexes.
                retVal.startIndex = stickerDrawableId;
                int altStickerDrawableId = getStickerDrawableAlt(ctx, retVal.order);
                retVal.endIndex = altStickerDrawableId;
            }
            stickers.close();
        }
        return retVal;
    }

    /**
     * Returns the first entry whose label equals parent and whose value equals type, the fields
     * filled by the loaders in this class. A null list or no match gives null, and entries with a
     * null label or value are skipped.
     */
    public static ListPosition findStickerInList(List<ListPosition> list, String parent, String type) {
        ListPosition retVal = null;
        if (list != null) {
            for (ListPosition lp : list) {
                if (lp.label != null && lp.label.equals(parent) && lp.value != null
                        && lp.value.equals(type)) {
                    retVal = lp;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Goal stickers come first, then category stickers; getStickersForTable returns a fresh
     * ArrayList, so appending to it is allowed.
     */
    public static List<ListPosition> getAllStickers(Context ctx, EgoTimerDatabase db) {
        List<ListPosition> retVal = getStickersForTable(ctx, db, "goals");
        List<ListPosition> categories = getStickersForTable(ctx, db, "categories");
        retVal.addAll(categories);
        return retVal;
    }

    /**
     * Builds one ListPosition per row of the given type, converted exactly as in
     * findStickerForParent. The loop starts at the cursor's current position and advances with
     * moveToNext until isAfterLast, so it expects the cursor to sit on its first row. A null
     * cursor yields an empty list.
     */
    public static List<ListPosition> getStickersForTable(Context ctx, EgoTimerDatabase db, String type) {
        List<ListPosition> retVal = new ArrayList<ListPosition>();
        Cursor stickers = db.getStickersByType(type);
        if (stickers != null) {
            while (!stickers.isAfterLast()) {

                int colIdx = stickers.getColumnIndex("parent");
                String stickerParent = stickers.getString(colIdx);
                colIdx = stickers.getColumnIndex("stickerID");
                String stickerId = stickers.getString(colIdx);
                colIdx = stickers.getColumnIndex("type");
                String stickerType = stickers.getString(colIdx);

                int order = CommonUtils.parseIntOrZero(stickerId);
                ListPosition sticker = new ListPosition();
                sticker.label = stickerParent;
                sticker.order = order;
                sticker.value = stickerType;
                int stickerDrawableId = getStickerDrawableId(ctx, order);
                sticker.startIndex = stickerDrawableId;
                int altStickerDrawableId = getStickerDrawableAlt(ctx, order);
                sticker.endIndex = altStickerDrawableId;
                retVal.add(sticker);
                stickers.moveToNext();
            }
            stickers.close();
        }
        return retVal;
    }

    /**
     * setResult has to come before finish so the caller receives RESULT_OK together with the
     * chosen number.
     */
    private void returnSticker(int stickerInteger) {

        Intent intent = new Intent();
        intent.putExtra("STICKER_INTEGER", stickerInteger);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Launches the picker for a result under request code 407; the chosen number comes back in the
     * result intent as STICKER_INTEGER.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, StickerPicker.class);
        activity.startActivityForResult(intent, 407);
    }

    /**
     * Uses the same naming as getStickerDrawableId, but indexes below 62 get a "b" suffix: 5 gives
     * "i5b", while 70 gives plain "i70", the same drawable as the normal lookup.
     */
    public static int getStickerDrawableAlt(Context c, int index) {
        String resourceId = "i" + Integer.toString(index);

        if (index < 62) {
            resourceId += "b";
        }

        return c.getResources().getIdentifier(resourceId, "drawable", c.getPackageName());
    }

    /*----------------------------------------------------------------------------
	| onCreate()
	|
	| initial creation
	---------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppPrefs prefs = new AppPrefs(this);
        AppController applicationController = new AppController(this);
        int orientationCode = prefs.getOrientationCode();
        setRequestedOrientation(orientationCode);

        final EgoTimerDatabase db = new EgoTimerDatabase(this);
        db.open();

        // One-time table creation guarded by a preference flag, so it runs on the first open only
        // and is skipped once the flag is marked.
        if (!prefs.isOldVersionStickers2Upgraded()) {
            db.createStickersTable();
            prefs.markOldVersionStickers2Upgraded();
        }

        setContentView(R.layout.stickers);

        GridView gridview = (GridView) findViewById(R.id.gridview);
        // Columns are 32dp wide; STRETCH_SPACING_UNIFORM spreads the leftover width as spacing
        // instead of widening the images.
        int colWidth = ViewHelpers.dpToPixels(this, 32);
        gridview.setColumnWidth(colWidth);
        gridview.setAdapter(new StickerAdapter(this));
        gridview.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid position is returned directly as the sticker number, matching the
                // naming used by getStickerDrawableId.
                returnSticker(position);

            }
        });

    }
}
