/*
 * Tests the forgotten-password form reached from the login screen. A matching name and email bring
 * up a dialog that names the email and closes on OK, while an unknown name and a wrong email each
 * give their own toast and no dialog.
 */
package com.talrovel.z.views.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.fragments.dialog.DialogPasswordRemind;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordRemindTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    /**
     * Opens the form through its link, fills both fields and sends it by the email field's action
     * key; waiting for the reply is left to the caller.
     */
    private static Activity remind(String name, String email) {
        Activity auth = AppRun.launch();
        auth.findViewById(R.id.login_password_remind).performClick();
        AppRun.idle();
        AuthRun.type(auth, R.id.passwordremind_login, name);
        AuthRun.type(auth, R.id.passwordremind_email, email);
        AuthRun.actionKey(auth, R.id.passwordremind_email);
        return auth;
    }

    @Test
    public void remindPasswordShowsTheDialogWithTheEmail() {
        AppRun.account("ivo", "secret123");
        Activity auth = remind("ivo", "ivo@mail.example");
        AppRun.waitUntil(() -> AuthRun.shown(auth, DialogPasswordRemind.class) != null);
        DialogPasswordRemind dialog = AuthRun.shown(auth, DialogPasswordRemind.class);
        // The message is the resource string formatted with the entered email.
        assertEquals(auth.getString(R.string.dialog_password_remind_message, "ivo@mail.example"),
                ((TextView) dialog.requireView().findViewById(R.id.dialog_password_remind_message)).getText().toString());
        dialog.requireView().findViewById(R.id.dialog_password_remind_btn_ok).performClick();
        AppRun.idle();
        // OK must dismiss the dialog, so no such fragment stays attached.
        assertNull(AuthRun.shown(auth, DialogPasswordRemind.class));
    }

    @Test
    public void anUnknownAccountOrAnotherEmailShowsItsMessage() {
        AppRun.account("jana", "secret123");
        Activity auth = remind("nobody-jana", "jana@mail.example");
        AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(auth.getString(R.string.error_account_doesnt_exist), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // The login field is tapped and then set directly; this time the submit button sends the
        // form rather than the action key.
        auth.findViewById(R.id.passwordremind_login).performClick();
        ((TextView) auth.findViewById(R.id.passwordremind_login)).setText("jana");
        AuthRun.type(auth, R.id.passwordremind_email, "other@mail.example");
        auth.findViewById(R.id.passwordremind_submit).performClick();
        AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(auth.getString(R.string.error_email_not_match), ShadowToast.getTextOfLatestToast());
        // The mismatch shows only the toast.
        assertNull(AuthRun.shown(auth, DialogPasswordRemind.class));
    }
}
