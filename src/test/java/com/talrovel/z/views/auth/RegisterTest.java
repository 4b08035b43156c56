package com.talrovel.z.views.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.managers.SessionManager;
import com.talrovel.z.views.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void registerWithTheProposedNameThenLoggedIn() {
        Activity auth = AppRun.launch();
        auth.findViewById(R.id.login_register).performClick();
        AppRun.idle();
        AuthRun.type(auth, R.id.register_email, "greta.new@mail.example");
        EditText login = auth.findViewById(R.id.register_login);
        login.performClick();
        AppRun.waitUntil(() -> login.getText().length() > 0);
        assertEquals("greta.new", login.getText().toString());
        AuthRun.type(auth, R.id.register_password, "secret123");
        AuthRun.pause(); // the name check of the field left behind comes back while the user types
        AuthRun.actionKey(auth, R.id.register_password);
        AppRun.waitUntil(() -> shadowOf(auth).peekNextStartedActivity() != null);
        // what the drawer's points label shows until the account info comes: the points text, not a number
        assertEquals("0 points", SessionManager.getInstance().getPointsPref());
        Activity home = AppRun.follow(auth);
        assertEquals(MainActivity.class, home.getClass());
        assertTrue(SessionManager.getInstance().getUserIsLogged());
        assertEquals("greta.new", SessionManager.getInstance().getUserName());
    }

    @Test
    public void aTakenNameIsShownByTheLiveCheckAndRefusedOnSubmit() {
        AppRun.account("hugo", "secret123");
        Activity auth = AppRun.launch();
        auth.findViewById(R.id.login_register).performClick();
        AppRun.idle();
        AuthRun.type(auth, R.id.register_email, "hugo2@mail.example");
        EditText login = auth.findViewById(R.id.register_login);
        login.performClick();
        // as a person would, the e-mail check's proposed name is seen before the name is typed over it
        AppRun.waitUntil(() -> login.getText().length() > 0);
        AuthRun.type(auth, R.id.register_login, "hugo");
        AuthRun.type(auth, R.id.register_password, "secret123");
        String taken = auth.getString(R.string.error_account_already_exists);
        AppRun.waitUntil(() -> login.getError() != null);
        assertEquals(taken, login.getError().toString());

        ShadowToast.reset();
        auth.findViewById(R.id.register_submit).performClick();
        AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(taken, ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.getInstance().getUserIsLogged());
    }
}
