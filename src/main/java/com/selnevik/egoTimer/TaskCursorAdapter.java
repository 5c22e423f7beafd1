/*
 * Fills each list row with the cursor's "title" column shown in listField1, and tags the llparent
 * view with that row's "_id" string, in place of the default from/to column mapping.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selnevik.egoTimerLight.R;

class TaskCursorAdapter extends SimpleCursorAdapter {
	public TaskCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		int idIndex = cursor.getColumnIndex("_id");
		int titleIndex = cursor.getColumnIndex("title");

		TextView txtTitle = (TextView) row.findViewById(R.id.listField1);
		String title = cursor.getString(titleIndex);
		txtTitle.setText(title);

		// The tag is the id as a String, so whatever reads it back gets a String.
		row.findViewById(R.id.llparent).setTag(cursor.getString(idIndex));
	}

}
