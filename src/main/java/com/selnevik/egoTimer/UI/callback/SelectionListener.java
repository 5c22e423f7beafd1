package com.selnevik.egoTimer.UI.callback;

import com.selnevik.egoTimer.UI.TaskAdder;

/**
 * Receives the text submitted from the TaskAdder and its open/close toggles.
 */
public interface SelectionListener {

    void onSelected(String text, boolean keepOpen, TaskAdder.AdderType type, boolean typeChanged);

    void onToggled(boolean receiving);
}
