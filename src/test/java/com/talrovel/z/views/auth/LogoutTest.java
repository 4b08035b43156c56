/*
 * Checks that logging out from the drawer leads to the authentication screen, clears the logged-in
 * flag and resets the session key to "0". It also checks that a later launch of the app still
 * opens the login form.
 */
package com.talrovel.z.views.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.managers.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void logOutFromTheDrawerClearsTheSessionAndShowsTheLoginForm() {
        AppRun.account("kurt", "secret123");
        Activity home = AppRun.logIn("kurt", "secret123");
        home.findViewById(R.id.navigation_logout).performClick();
        // follow opens the activity that home started, which must be the authentication screen
        // with its login field.
        Activity screen = AppRun.follow(home);
        assertEquals(AuthenticationActivity.class, screen.getClass());
        assertNotNull(screen.findViewById(R.id.login_edittext_login));
        assertFalse(SessionManager.getInstance().getUserIsLogged());
        assertEquals("0", SessionManager.getInstance().getSessionKey());
        // a new start of the app stays logged out
        assertEquals(AuthenticationActivity.class, AppRun.launch().getClass());
    }
}
