package com.selnevik.egoTimer;

import android.content.Intent;

/**
 * The search screen as ShareReceiver starts it, to choose the item that a shared text or file is
 * attached to: a tapped result is handed back (STR_ROWID, STR_TABLE_TYPE) instead of opened. For
 * an attached note, file, contact or location that is its parent item.
 */
public class SearchChooser extends SearchableActivity {

    @Override
    public void openResult(SearchResult result, ResultType type, Intent openIntent) {
        // For attached types the result's own table names the parent item; all other types map
        // their type to a table through getTableName.
        boolean attached = type == ResultType.Ass_Note || type == ResultType.Ass_Attachment
                || type == ResultType.Ass_Contact || type == ResultType.Ass_Location;
        Intent data = new Intent();
        // The row id is the one the open intent carries under RowId.
        data.putExtra("STR_ROWID", openIntent.getStringExtra("RowId"));
        data.putExtra("STR_TABLE_TYPE", attached ? result.tableName : getTableName(type));
        setResult(RESULT_OK, data);
        finish();
    }
}
