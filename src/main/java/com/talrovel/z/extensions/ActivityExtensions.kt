/*
 * Hides the soft keyboard of whichever view currently has focus.
 */
package com.talrovel.z.extensions

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

fun Activity.hideKeyboard() {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // With nothing focused there is no window token to pass, so the keyboard is left alone.
    if (currentFocus != null) {
        inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
