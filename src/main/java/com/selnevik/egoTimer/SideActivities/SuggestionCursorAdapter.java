/*
 * Binds the title column of each suggestion row into the listField1 text view of an inflated
 * list_item_empty row and colours it with titleColor. It also stores the same title as the tag of
 * the row's llparent view. Suggestions reads the displayed text back from listField1 when a row is
 * tapped.
 */
package com.selnevik.egoTimer.SideActivities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selnevik.egoTimerLight.R;

class SuggestionCursorAdapter extends SimpleCursorAdapter {

	private LayoutInflater inflater;
	int titleColor = Color.WHITE;

	public SuggestionCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		int titleColumnIndex = c.getColumnIndex("title");
		// A new holder is made on every bind and not stored on the view, so it only groups the
		// lookup for this call.
		ItemViewHolder holder = new ItemViewHolder();
		holder.titleView = (TextView) v.findViewById(R.id.listField1);
		holder.titleView.setText(c.getString(titleColumnIndex));
		holder.titleView.setTextColor(titleColor);
		v.findViewById(R.id.llparent).setTag(c.getString(titleColumnIndex));

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent, so the inflater does not apply the layout parameters declared
		// on the row layout's root.
		return inflater.inflate(R.layout.list_item_empty, null);
	}

}
