package com.talrovel.z.views.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.managers.SessionManager;
import com.talrovel.z.views.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInStoresTheSessionAndShowsHome() {
        AppRun.account("anna", "secret123");
        Activity home = AppRun.logIn("anna", "secret123");
        assertEquals(MainActivity.class, home.getClass());
        assertTrue(SessionManager.getInstance().getUserIsLogged());
        assertNotNull(home.findViewById(R.id.main_search));
    }
}
