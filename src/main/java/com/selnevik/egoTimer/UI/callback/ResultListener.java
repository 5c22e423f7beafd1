package com.selnevik.egoTimer.UI.callback;

/**
 * Receives the result of a dialog, a tap or a background job.
 */
public interface ResultListener {

    /**
     * The result's type depends on the caller: Integer, String, String[] or null.
     */
    void onResult(Object result);
}
