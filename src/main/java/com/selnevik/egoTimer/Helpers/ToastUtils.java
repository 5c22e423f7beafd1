/*
 * Shows a short-duration toast with the given text in the given context.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context, String strText) {
		Toast.makeText(context, strText, Toast.LENGTH_SHORT).show();
	}
	
}
