/*
 * Provides static helpers for profile pictures. They download a picture from the Facebook Graph
 * URL and resolve a per-id cache file under the app's files directory. They decode that cached
 * file and build image views that fall back to the profpicdummy drawable. Instances carry ranking
 * and index fields; compareTo orders them ascending by sortRank, and computeOffset derives a
 * position from them.
 */
package com.selnevik.egoTimer.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimerLight.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class FacebookPicture implements Comparable<Object> {

	public static enum PictureSize {
		SMALL, NORMAL, LARGE;
	}

	public String fbId;

	public String imageUrl;

	public String imageName;

	public String imagePath;

	public int sortRank;

	public int firstIndex;
	public int baseIndex;

	public String cacheKey;

	/**
	 * Computes sortRank minus pic.baseIndex, plus one when contactIdIndex + 1 exceeds
	 * pic.firstIndex. For example, sortRank 10, baseIndex 4, contactIdIndex 3 and firstIndex 2
	 * give 6, then 7.
	 */
	public static int computeOffset(FacebookPicture pic, int sortRank, int contactIdIndex) {
		int baseIndex = pic.baseIndex;
		int offset = sortRank - baseIndex;

		int prevId = contactIdIndex+1;
		if (prevId-pic.firstIndex > 0) {
			offset++;
		}
		return offset;
	}

	/**
	 * Appends a style query for the given size to the picture URL for fbId; a null size adds no
	 * query. Any exception from building the URL, connecting or decoding is printed, and null is
	 * returned.
	 */
	public static Bitmap downloadPicture(String fbId, PictureSize pictureSize) {
		Bitmap result = null;

		try {
			String style = "";
			if (pictureSize == PictureSize.SMALL){
				style = "?style=normal";
			} else if (pictureSize == PictureSize.NORMAL){
				style = "?style=normal";
			} else if(pictureSize == PictureSize.LARGE) {
				style = "?style=large";
			}

			URL imageurl = new URL("http://graph.facebook.com/" + fbId
					+ "/picture"+style);
			InputStream is = imageurl.openConnection().getInputStream();
			result = BitmapFactory.decodeStream(is);

		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;
	}

	public static ImageView createDummyView(Context aContext) {
		ImageView v = new ImageView(aContext);
		v.setImageResource(R.drawable.profpicdummy);
		return v;
	}

	/**
	 * Decodes the cache file for name as ARGB_8888. Returns null when the path is empty or the
	 * file does not exist.
	 */
	public static Bitmap loadCachedBitmap(Context aContext, String name) {
		String filePath = getCacheFilePath(aContext, name);

		Bitmap b = null;
		if (CommonUtils.isNotEmpty(filePath)) {
			File cacheFile = new File(filePath);
			if (cacheFile.exists()){
				Bitmap.Config aConfig = Bitmap.Config.ARGB_8888;

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = aConfig;
				b = BitmapFactory.decodeFile(filePath, options);
			}

		}

		return b;
	}

	/**
	 * Passes fbId to ContactInfo.loadContactPhoto as the contact id. Falls back to the placeholder
	 * drawable when no bitmap comes back.
	 */
	public static ImageView loadImageView(Context context, String fbId) {
		ImageView v = new ImageView(context);

		Bitmap b = ContactInfo.loadContactPhoto(context, fbId);
		if (b != null) {
			v.setImageBitmap(b);
		} else {

			v.setImageResource(R.drawable.profpicdummy);
		}

		return v;
	}

	/**
	 * Uses the external files directory when storage is mounted, otherwise internal storage.
	 * Creates the folder on demand and returns "<folder>/<fbId>", or "" if the folder path is
	 * empty.
	 */
	public static String getCacheFilePath(Context aContext, String fbId) {
		String result = "";
		File profPicCacheFolder;
		if (DeviceUtils.isExternalStorageMounted()) {

			profPicCacheFolder = new File(
					aContext.getExternalFilesDir(null), "/isoTimer/fb/");
		} else {
			profPicCacheFolder = new File(
					aContext.getFilesDir(), "/isoTimer/fb/");
		}
		// Create folder if it doesn't exist
		if (!profPicCacheFolder.exists()) {
			profPicCacheFolder.mkdirs();
		}

		String folderPath = profPicCacheFolder.getAbsolutePath();
		if (CommonUtils.isNotEmpty(folderPath)) {
			result = folderPath + "/" + fbId;
		}

		return result;
	}

	/**
	 * Throws ClassCastException for a non-FacebookPicture argument. Compares ranks instead of
	 * subtracting them, so extreme values cannot overflow the result.
	 */
	@Override
	public int compareTo(Object another) {
		FacebookPicture other = (FacebookPicture) another;
		int result = 0;

		int thisRank = this.sortRank;
		int otherRank = other.sortRank;
		if (otherRank == thisRank) {
			result = 0;
		} else if (otherRank < thisRank) {
			result = 1;
		} else if (otherRank > thisRank) {
			result = -1;
		}
		return result;
	}

}
