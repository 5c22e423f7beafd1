package com.selnevik.egoTimer.UI.callback;

/**
 * Told when a value (a row id or row data) is set or cleared.
 */
public interface ValueChangeListener {

    void onValueSet(Object obj);

    void onValueCleared(Object obj);
}
