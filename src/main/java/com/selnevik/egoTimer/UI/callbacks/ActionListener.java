package com.selnevik.egoTimer.UI.callbacks;

/**
 * Receives the actions of an item editor: a plain action and actions that carry row values.
 */
public interface ActionListener {

    void onAction();

    void onActionArgs(Object... args);

    void onSecondaryAction(Object... args);
}
