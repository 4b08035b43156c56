package com.talrovel.helpers;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talrovel.Application;

import java.util.regex.Pattern;

public class ValidatorHelper {

    public static boolean validateASCII(EditText editText, int resLabel) {

        // \A and \z anchor the whole text, so empty text passes. No error is shown on failure.
        return editText.getText().toString().matches("\\A\\p{ASCII}*\\z");
    }

    public static boolean validateCheckbox(CheckBox checkBox, int resLabel) {

        boolean result = checkBox.isChecked();

        if (!result) {

            String label = Application.getInstance().getResources().getString(resLabel);
            // A checkbox has no inline error, so failure is reported with a toast instead.
            Application.getInstance().showToast(label, true);
        }

        return result;
    }

    public static boolean validateEmail(EditText editText, int resLabel) {

        // The whole text must match, so empty text fails.
        boolean result = Patterns.EMAIL_ADDRESS.matcher(editText.getText()).matches();

        if (!result) {

            String label = Application.getInstance().getResources().getString(resLabel);
            editText.setError(label);
        }

        return result;
    }

    /**
     * Validates the text of the field with a regular expression
     * and sets an error on the field if it does not match.
     *
     * @param text     - field to validate
     * @param regexStr - regular expression string
     * @param resLabel - string resource value
     * @return TRUE if the whole text matches, FALSE otherwise.
     */
    public static boolean validateRegex(EditText text, String regexStr, int resLabel) {
        boolean isValidate = validateRegex(text.getText().toString(), regexStr);
        if (!isValidate) {
            String label = Application.getInstance().getResources().getString(resLabel);
            text.setError(label);
        }
        return isValidate;
    }

    /**
     * Validate string with regular expression
     *
     * @param text     as text.
     * @param regexStr - regular expression string
     * @return TRUE if the whole text matches, FALSE otherwise.
     */
    public static boolean validateRegex(String text, String regexStr) {
        // The pattern is compiled on each call, and matches() requires the entire text to match,
        // not just a substring.
        return Pattern.compile(regexStr).matcher(text).matches();
    }

    public static boolean notEmpty(EditText editText, int resLabel) {

        // Whitespace-only text counts as not empty.
        boolean result = !TextUtils.isEmpty(editText.getText());

        if (!result) {

            String label = Application.getInstance().getResources().getString(resLabel);
            editText.setError(label);
        }

        return result;
    }
}
