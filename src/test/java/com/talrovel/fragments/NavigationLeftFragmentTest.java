/*
 * Logs a new account in and walks the home screen's navigation drawer. Each entry in the table is
 * clicked, the intent it fires is started, and the resulting activity's class is checked. Then the
 * home entry is tried twice: on the home screen it starts nothing, and on the last opened screen
 * it starts the search screen. Finally, logout must open authentication and end the session.
 */
package com.talrovel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.activities.DownloadsActivity;
import com.talrovel.activities.FavoritesActivity;
import com.talrovel.activities.PrvMessagesActivity;
import com.talrovel.activities.PurchaseActivity;
import com.talrovel.activities.SavedFilesActivity;
import com.talrovel.activities.SearchActivity;
import com.talrovel.activities.ServerData;
import com.talrovel.activities.SettingsActivity;
import com.talrovel.activities.UploadActivity;
import com.talrovel.activities.UserFilesActivity;
import com.talrovel.managers.SessionManager;
import com.talrovel.z.views.auth.AuthenticationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationLeftFragmentTest {

    @Rule
    public final TestRule fresh = ServerData.freshApp();

    @Test
    public void eachRowOpensItsScreenAndLogoutEndsTheSession() {
        AppRun.account("draweruser", "secret123");
        Activity home = AppRun.logIn("draweruser", "secret123");
        // Pairs each drawer entry's view id with the activity class it must open. The last pair
        // leaves screen as a settings screen for the checks after the loop.
        Object[][] rows = {{R.id.navigation_downloaded, DownloadsActivity.class}, {R.id.navigation_upload, UploadActivity.class},
                {R.id.navigation_saved_files, SavedFilesActivity.class}, {R.id.navigation_user_files, UserFilesActivity.class},
                {R.id.navigation_favorite, FavoritesActivity.class}, {R.id.navigation_messages, PrvMessagesActivity.class},
                {R.id.navigation_purchase, PurchaseActivity.class}, {R.id.navigation_settings, SettingsActivity.class}};
        Activity screen = null;
        for (Object[] row : rows) {
            // Every click goes to the home activity's drawer, not to the screen just opened, so
            // each entry is checked from the same starting point.
            home.findViewById((Integer) row[0]).performClick();
            // getNextStartedActivity pops the intent the click produced, and AppRun.start turns it
            // into an activity whose class can be compared.
            screen = AppRun.start(shadowOf(home).getNextStartedActivity());
            assertEquals(row[1], screen.getClass());
        }
        while (shadowOf(home).getNextStartedActivity() != null) ; // the last screens' permission requests
        home.findViewById(R.id.navigation_home).performClick(); // home is the current screen
        assertNull(shadowOf(home).getNextStartedActivity());
        screen.findViewById(R.id.navigation_home).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.navigation_logout).performClick();
        Intent auth = shadowOf(screen).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        assertFalse(SessionManager.getInstance().getUserIsLogged());
    }
}
