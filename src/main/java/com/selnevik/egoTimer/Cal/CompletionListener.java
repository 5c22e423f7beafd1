/*
 * Callback whose single method receives a boolean success flag.
 */
package com.selnevik.egoTimer.Cal;

interface CompletionListener {

    void onComplete(boolean isOK);

}
