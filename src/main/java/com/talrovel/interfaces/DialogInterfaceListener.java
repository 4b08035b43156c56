/*
 * Receives a dialog fragment's button taps as an id and its key presses, each passed with the
 * dialog that produced it.
 */
package com.talrovel.interfaces;

import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

public interface DialogInterfaceListener {

    void buttonTouchedWithId(DialogFragment dialog, int id);

    void onKeyPressed(DialogFragment dialog, int keyCode, KeyEvent event);

}
