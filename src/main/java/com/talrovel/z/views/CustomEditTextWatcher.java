/*
 * Watches one EditText and removes the error indicator set on it after any change to its text; the
 * other two TextWatcher callbacks do nothing.
 */
package com.talrovel.z.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Clears the validation error of its field as soon as the user edits the text, so an error shown
 * on leaving the field does not stay up while it is being corrected.
 */
public class CustomEditTextWatcher implements TextWatcher {

    private final EditText mEditText;

    public CustomEditTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This also runs on changes made by setText, so filling the field from code clears its
        // error as well.
        if (mEditText.getError() != null) {
            mEditText.setError(null);
        }
    }
}
