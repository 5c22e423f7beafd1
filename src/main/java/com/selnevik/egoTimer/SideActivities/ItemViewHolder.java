/*
 * Holds the title TextView of one suggestion row for SuggestionCursorAdapter.
 */
package com.selnevik.egoTimer.SideActivities;

import android.widget.TextView;

class ItemViewHolder {
	TextView titleView;	
}
