/*
 * Callbacks through which CategoryDialog reports a new category, a picked row or a goals request.
 */
package com.selnevik.egoTimer.UI.dialogs;

import com.selnevik.egoTimer.Models.ListEntry;

public interface CategorySelectListener {

    public void onCategoryAdded(String category);

    public void onCategoryPicked(ListEntry listEntry);

    public void onSelectFromGoals();
}
