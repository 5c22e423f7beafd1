/*
 * Builds a sorted list of category names with no duplicates from two database queries: the
 * categories already used by goals, then the titles stored in the "goalCategory" table. Empty
 * names are skipped, the list is sorted case-insensitively, and if the localized "my projects"
 * label is present it is moved to the front. Each call opens its own database instance.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.database.Cursor;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryListing {

    public static List<String> getProjectCategories(Context context, String myProjects) {
        EgoTimerDatabase database = new EgoTimerDatabase(context);
        database.open();
        List<String> list = new ArrayList<String>();
        Cursor c = database.getGoalCategories(myProjects);
        if (c != null) {
            while (c.isAfterLast() == false) {
                String sCategory = c.getString(c.getColumnIndex("category"));
                if (CommonUtils.isNotEmpty(sCategory)) {
                    // The duplicate check is case-sensitive, so "Work" and "work" both stay in the
                    // list, and only the first copy of an exact duplicate is kept.
                    if (!list.contains(sCategory)) {
                        list.add(sCategory);
                    }
                }
                c.moveToNext();
            }
            c.close();
        }
        c = database.getCategories("goalCategory", "title ASC");
        if (c != null) {
            while (c.isAfterLast() == false) {
                String sCategory = c.getString(c.getColumnIndex("title"));
                if (CommonUtils.isNotEmpty(sCategory)) {
                    if (!list.contains(sCategory)) {
                        list.add(sCategory);
                    }
                }
                c.moveToNext();
            }
            c.close();
        }
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);

        int iPosition = -1;

        // The parameter is replaced here with the localized resource string, so the move to the
        // front matches the resource text and not the caller's argument.
        myProjects = context.getString(R.string.myProjects);
        for (int i = 0; i < list.size(); i++) {
            final String sCategory = list.get(i);
            if (sCategory.equals(myProjects)) {
                iPosition = i;
                break;
            }
        }

        // For example, the sorted list ["Alpha", "My projects", "zeta"] becomes ["My projects",
        // "Alpha", "zeta"], and the rest keep their sorted order.
        if (iPosition > -1) {
            list.remove(iPosition);
            list.add(0, myProjects);
        }
        return list;
    }

}
