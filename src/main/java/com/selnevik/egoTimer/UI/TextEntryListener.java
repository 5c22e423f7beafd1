package com.selnevik.egoTimer.UI;

/**
 * Callback that receives the text entered into an EditText_BE field.
 */
public interface TextEntryListener {

    void onTextEntered(EditText_BE Text, String value);
}
