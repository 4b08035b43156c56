package com.talrovel.z.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.activities.SearchActivity;
import com.talrovel.activities.ServerData;
import com.talrovel.fragments.dialog.DialogWelcomeSettings;
import com.talrovel.managers.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final TestRule fresh = ServerData.freshApp();

    @Test
    public void homeSearchesTheTrimmedPhraseShowsAccountInfoAndWelcomesOnce() {
        AppRun.account("homeuser", "secret123");
        Activity home = AppRun.logIn("homeuser", "secret123");
        assertNotNull(welcome(home));
        AppRun.waitUntil(() -> SessionManager.getInstance().getLastGetTransfer() > 0); // GET /account/info came back
        assertEquals("homeuser", ((TextView) home.findViewById(R.id.navigation_header_nickname)).getText().toString());
        assertEquals("1.00 GB", ((TextView) home.findViewById(R.id.navigation_header_transfer)).getText().toString());
        assertEquals("0 points", ((TextView) home.findViewById(R.id.navigation_header_points)).getText().toString());

        EditText box = home.findViewById(R.id.main_search);
        box.setText("  summer trip \n");
        // a tap on the search icon at the field's right end
        float x = box.getWidth() - box.getPaddingRight() - box.getCompoundDrawables()[2].getBounds().width() / 2f, y = box.getHeight() / 2f;
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("summer trip", search.getStringExtra(SearchActivity.ARG_SEARCH_PHRASE));

        Activity again = AppRun.launch();
        assertTrue(again instanceof MainActivity);
        assertNull(welcome(again));
    }

    private static DialogWelcomeSettings welcome(Activity home) {
        for (Object f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogWelcomeSettings) return (DialogWelcomeSettings) f;
        }
        return null;
    }
}
