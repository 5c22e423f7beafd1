package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

/**
 * Stands in for the support library's CursorAdapter (com.android.support:support-v4, which only Google's own
 * repository serves), the superclass of the served drag-sort-listview 1.0's
 * com.mobeta.android.dslv.DragSortCursorAdapter. AndroidX's androidx.cursoradapter.widget.CursorAdapter is the same
 * class under its later name: this one passes the three constructors the library calls on to it.
 */
public abstract class CursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {

	public CursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	public CursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public CursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}
}
