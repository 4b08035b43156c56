/*
 * Checks the first launch of a fresh install: the launcher intent opens MainActivity under the
 * app's own Application class, and following it leads to the login form with both fields and the
 * login button while the launcher finishes.
 */
package com.talrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.talrovel.z.views.auth.AuthenticationActivity;
import com.talrovel.z.views.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aFreshInstallStartsAtTheLauncherAndLandsOnTheLoginForm() {
        Activity launcher = AppRun.start(AppRun.launcherIntent());
        assertTrue(launcher instanceof MainActivity);
        assertTrue(launcher.getApplication() instanceof Application);

        // follow yields the activity the launcher moved on to, and the launcher finishing shows it
        // hands off rather than staying underneath.
        Activity screen = AppRun.follow(launcher);
        assertTrue(launcher.isFinishing());
        assertEquals(AuthenticationActivity.class, screen.getClass());
        EditText login = screen.findViewById(R.id.login_edittext_login);
        EditText password = screen.findViewById(R.id.login_edittext_password);
        assertNotNull(login);
        assertNotNull(password);
        assertNotNull(screen.findViewById(R.id.login_button_login));
    }
}
