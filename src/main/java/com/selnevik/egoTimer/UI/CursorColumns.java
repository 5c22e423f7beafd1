/*
 * Looks up once, per cursor, the positions of the task columns that row binding reads, so each row
 * can be read by index instead of by column name. Cursor.getColumnIndex returns -1 for a column
 * the cursor lacks, so a field can hold -1 when the query omits that column.
 */
package com.selnevik.egoTimer.UI;

import android.database.Cursor;

public class CursorColumns {


    public int titleIndex;
    public int statusIndex;
    public int priorityIndex;
    public int idIndex;
    public int categoryIndex;
    public int dateIndex;
    /**
     * Index of the repeat interval column.
     */
    public int repeatIndex;

    /**
     * The seven fields from here hold the per-weekday routine flag columns, Monday to Sunday.
     */
    public int mondayIndex;
    public int tuesdayIndex;
    public int wednesdayIndex;
    public int thursdayIndex;
    public int fridayIndex;
    public int saturdayIndex;
    public int sundayIndex;
    /**
     * The two assigned-user fields index the assigned user's name and id.
     */
    public int assignedUserNameIndex;
    public int assignedUserIdIndex;

    public CursorColumns(Cursor c) {
        readColumnIndexes(c);
    }

    /**
     * Must run again if the cursor's projection changes, because the stored indexes then point at
     * other columns.
     */
    public void readColumnIndexes(Cursor c) {

        titleIndex = c.getColumnIndex("title");
        statusIndex = c.getColumnIndex("status");
        priorityIndex = c.getColumnIndex("priority");
        idIndex = c.getColumnIndex("_id");
        categoryIndex = c.getColumnIndex("category");
        dateIndex = c.getColumnIndex("dateGT");

        repeatIndex = c.getColumnIndex("repeatXdays");

        mondayIndex = c.getColumnIndex("isRoutineMo");
        tuesdayIndex = c.getColumnIndex("isRoutineTu");
        wednesdayIndex = c.getColumnIndex("isRoutineWe");
        thursdayIndex = c.getColumnIndex("isRoutineTh");
        fridayIndex = c.getColumnIndex("isRoutineFr");
        saturdayIndex = c.getColumnIndex("isRoutineSa");
        sundayIndex = c.getColumnIndex("isRoutineSu");

        assignedUserIdIndex = c.getColumnIndex("assigned_user_id");
        assignedUserNameIndex = c.getColumnIndex("assigned_user_name");

    }

}
