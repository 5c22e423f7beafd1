/*
 * Shows the sticker attached to one parent record, given by parentId and parentType, and opens
 * StickerPicker when it is tapped. loadSticker reads that parent's stickers and shows the holder
 * with the first row's sticker, or hides the holder when there are none. saveSticker stores a
 * chosen sticker id, and id 0 stands for removing the parent's stickers.
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

public class StickerBar {

	Activity activity;
	EgoTimerDatabase dbHelper;
	String parentId;
	String parentType;

	public StickerBar(Activity activity, EgoTimerDatabase dbHelper, String parentId, String parentType) {
		this.activity = activity;
		this.dbHelper = dbHelper;
		this.parentId = parentId;
		this.parentType = parentType;
	}

	private void showSticker(int stickerID) {
		int resId = StickerPicker.getStickerDrawableId(activity, stickerID);
		View v = activity.findViewById(R.id.llSticker);
		ImageView img = (ImageView) activity.findViewById(R.id.imgSticker);
		img.setImageResource(resId);

		int back = Settings.getStickerBackground();
		// Normal background comes from the theme. While pressed, the view shows the orange rounded
		// shape.
		int backPress = R.drawable.bg_shape_orange_5corner;

		v.setBackgroundResource(back);
		v.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object ret) {
				StickerPicker.start(activity);
			}
		}, back, backPress));
	}

	public void loadSticker() {
		View mainView = activity.findViewById(R.id.llStickerHolder);
		if (mainView == null) {
			CommonUtils.logDebug("fetchSticker llStickerHolder == null ");
			return;
		}

		View llStickerView = activity.findViewById(R.id.llSticker);
		// The themed background is applied even when no sticker will be shown.
		if (llStickerView != null) {
			llStickerView.setBackgroundResource(Settings.getStickerBackground());
		}

		boolean showSticker = false;
		Cursor c = dbHelper.getStickers(parentId, parentType);
		if (c != null) {
			CommonUtils.logDebug("fetchSticker " + c.getCount());
			if (c.getCount() > 0) {
				c.moveToFirst();

				int ix = c.getColumnIndex("stickerID");
				String stickerID = c.getString(ix);

				CommonUtils.logDebug("fetchSticker stickerID " + stickerID);

				// A stickerID that does not parse becomes 0 through parseIntOrZero.
				showSticker(CommonUtils.parseIntOrZero(stickerID));

				showSticker = true;

			} else {
				showSticker = false;
			}

			c.close();
		}

		// Without a cursor, or with no rows, the holder is set to GONE.
		if (showSticker) {

			mainView.setVisibility(View.VISIBLE);
		} else {
			mainView.setVisibility(View.GONE);

		}

	}

	public void saveSticker(int stickerID) {
		// Id 0 marks every sticker of this parent as deleted instead of saving a sticker with id
		// 0.
		if (stickerID == 0) {
			dbHelper.markStickersDeleted(parentId, parentType);
		} else {
			dbHelper.saveSticker(stickerID, parentId, parentType);
		}
	}

}
