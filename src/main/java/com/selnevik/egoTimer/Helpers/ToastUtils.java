package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Shows a short toast; must be called on a thread with a Looper, normally the main thread.
     */
    public static void show(Context context, String strText) {
		final Context context1 = context;
		final String strText1 = strText;
		Toast.makeText(context1, strText1, Toast.LENGTH_SHORT).show();
	}
	
}
