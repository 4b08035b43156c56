/*
 * Helpers that act on the auth screens as a user would and idle the main looper after each act, so
 * posted work and replies already received run before the test looks. shown finds a fragment of a
 * given type among the activity's support fragments.
 */
package com.talrovel.z.views.auth;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talrovel.AppRun;

/** What a user does on the auth screens: taps a field, types into it, finds a shown dialog. */
final class AuthRun {
    private AuthRun() {
    }


    /** Taps the field (the screens move focus on taps, so the field left behind is checked) and types. */
    static EditText type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.performClick();
        field.setText(text);
        AppRun.idle();
        return field;
    }

    /** Presses the keyboard's action key in the field, which sends the field's IME action. */
    static void actionKey(Activity activity, int id) {
        EditText field = activity.findViewById(id);
        // The mask keeps only the action bits of imeOptions and drops the flags, so e.g.
        // actionDone with noExtractUi sends just IME_ACTION_DONE.
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        AppRun.idle();
    }

    /** A person's pause (as between typing and tapping): replies in flight come back meanwhile. */
    static void pause() {
        try {
            // A real 500 ms sleep lets replies from other threads arrive before the looper is
            // idled.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        AppRun.idle();
    }

    static <T extends Fragment> T shown(Activity activity, Class<T> type) {
        // The activity must be a FragmentActivity; the first fragment of the type wins, and null
        // means none is attached.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }
}
