/*
 * Tests logging in on the authentication screen against accounts created through AppRun. It covers
 * success by the password field's action key, the same toast for a wrong password and for an
 * unknown account, refusal of an empty password, and the welcome dialog once per account. Each
 * test starts from AppRun.fresh, and success is judged by the next started activity and
 * SessionManager's logged-in flag.
 */
package com.talrovel.z.views.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.fragments.dialog.DialogWelcomeSettings;
import com.talrovel.managers.SessionManager;
import com.talrovel.z.views.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void logInByTheKeyboardsActionKeyStoresTheSessionAndShowsHome() {
        AppRun.account("anna", "secret123");
        Activity auth = AppRun.launch();
        AuthRun.type(auth, R.id.login_edittext_login, "anna");
        AuthRun.type(auth, R.id.login_edittext_password, "secret123");
        AuthRun.actionKey(auth, R.id.login_edittext_password);
        // Idling inside the poll lets the reply posted to the main looper run, so the started
        // activity eventually appears; peek leaves it queued for follow.
        AppRun.waitUntil(() -> { AppRun.idle(); return shadowOf(auth).peekNextStartedActivity() != null; });
        Activity home = AppRun.follow(auth);
        assertEquals(MainActivity.class, home.getClass());
        assertTrue(SessionManager.getInstance().getUserIsLogged());
        assertNotNull(home.findViewById(R.id.main_search));
    }

    @Test
    public void wrongPasswordOrUnknownAccountShowsTheLoginError() {
        AppRun.account("bruno", "secret123");
        Activity auth = AppRun.launch();
        for (String name : new String[] {"bruno", "nobody-here"}) {
            // Clearing toasts each round keeps the previous round's message from satisfying the
            // wait.
            ShadowToast.reset();
            AuthRun.type(auth, R.id.login_edittext_login, name);
            AuthRun.type(auth, R.id.login_edittext_password, "wrong999");
            auth.findViewById(R.id.login_button_login).performClick();
            AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            // A known name and an unknown one must give the same auth error, with no screen
            // started and no session stored.
            assertEquals(auth.getString(R.string.error_auth), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(auth).getNextStartedActivity());
            assertFalse(SessionManager.getInstance().getUserIsLogged());
        }
    }

    @Test
    public void anEmptyFieldIsRefusedByTheForm() {
        AppRun.account("carla", "secret123");
        Activity auth = AppRun.launch();
        AuthRun.type(auth, R.id.login_edittext_login, "carla");
        auth.findViewById(R.id.login_button_login).performClick();
        // The password field stays empty; the pause gives any request time to return before the
        // checks.
        AuthRun.pause();
        EditText password = auth.findViewById(R.id.login_edittext_password);
        // getError returns a CharSequence, so it is turned into a String for the comparison; with
        // no error set it would read "null".
        assertEquals(auth.getString(R.string.toast_invalid_password), String.valueOf(password.getError()));
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertFalse(SessionManager.getInstance().getUserIsLogged());
    }

    @Test
    public void theWelcomeDialogShowsOnceForEachAccount() {
        AppRun.account("dora", "secret123");
        AppRun.account("emil", "secret123");
        Activity home = AppRun.logIn("dora", "secret123");
        assertNotNull(AuthRun.shown(home, DialogWelcomeSettings.class));
        // A new launch with the stored session goes straight to home, and this time without the
        // dialog.
        Activity again = AppRun.launch();
        assertEquals(MainActivity.class, again.getClass());
        assertNull(AuthRun.shown(again, DialogWelcomeSettings.class));

        // another account on the same device: its own settings say first time, so it gets the dialog once too
        again.findViewById(R.id.navigation_logout).performClick();
        AppRun.follow(again);
        // shown counts the dialogs over the first login and two more launches; only the first of
        // these may show it.
        int shown = AuthRun.shown(AppRun.logIn("emil", "secret123"), DialogWelcomeSettings.class) != null ? 1 : 0;
        for (int start = 0; start < 2; start++) {
            if (AuthRun.shown(AppRun.launch(), DialogWelcomeSettings.class) != null) shown++;
        }
        assertEquals(1, shown);
    }
}
