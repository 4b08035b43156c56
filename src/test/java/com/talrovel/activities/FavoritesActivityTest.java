/*
 * Drives the favorites screen against the backend. Accounts are made and marked as favorites
 * through ServerData, and the user logs in through the app. The list is then checked for paging,
 * refresh, opening an account's files and surviving rotation. The fresh-app rule runs around each
 * test, so session and database state from earlier tests is gone.
 */
package com.talrovel.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.fragments.FavoritesFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    @Rule
    public final TestRule fresh = ServerData.freshApp();

    @Test
    public void favoritesPageRefreshAndOpenAnAccountsFiles() {
        AppRun.account("favuser", "secret123");
        String firstId = null;
        // 21 favorites are one more than a page of 20, so a second page must be fetched. firstId
        // keeps the account made first, which the list is expected to show in row 0.
        for (int i = 0; i < 21; i++) {
            AppRun.account("fav" + i, "secret123");
            String id = ServerData.logIn("fav" + i, "secret123")[1];
            firstId = firstId == null ? id : firstId;
            ServerData.favorite("favuser", "secret123", id);
        }
        Activity home = AppRun.logIn("favuser", "secret123");
        home.findViewById(R.id.navigation_favorite).performClick();
        Activity screen = AppRun.start(shadowOf(home).getNextStartedActivity());
        ListView list = screen.findViewById(R.id.fragment_favorites_listview);
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 20 + 1); // a page and the loading row
        list.setSelection(20);
        // After scrolling to row 20 the count is 21 both while loading and after the 21st account
        // arrives, so the view type at position 20, not the count, shows the second page came.
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 21 && list.getAdapter().getItemViewType(20) != -2);

        AppRun.account("fav21", "secret123");
        // A 22nd favorite is added on the server. onRefresh must reload from the first page, so
        // the list drops back to 20 rows plus the loading row.
        ServerData.favorite("favuser", "secret123", ServerData.logIn("fav21", "secret123")[1]);
        ((FavoritesFragment) ((BaseMediaActivity) screen).getRightFragmentsManager().getCurrentFragment(FavoritesFragment.class)).onRefresh();
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 20 + 1);

        list.setSelection(0);
        AppRun.idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent other = shadowOf(screen).getNextStartedActivity();
        assertEquals(OtherFilesActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("fav0", other.getStringExtra("BaseTreeFragment_foldername"));
        assertEquals(firstId, other.getStringExtra("BaseTreeFragmentuser_id"));
    }

    /** Turned on its side, the favorites screen shows its list once, not a second copy over the first. */
    @Test
    public void rotatedFavoritesShowOneList() {
        AppRun.account("favturn", "secret123");
        Activity home = AppRun.logIn("favturn", "secret123");
        home.findViewById(R.id.navigation_favorite).performClick();
        ActivityController<FavoritesActivity> c = Robolectric.buildActivity(FavoritesActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // The plus sign adds only the landscape qualifier, and recreate then rebuilds the activity
        // the way a rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        c.recreate();
        AppRun.idle();
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FavoritesFragment).count());
    }
}
