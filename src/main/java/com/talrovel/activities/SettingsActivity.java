/*
 * Hosts the settings screen, which also has a backup welcome mode chosen by an intent extra. In
 * that mode the search button and title are not set, the mode is passed to the settings fragment,
 * and the activity finishes as soon as it stops.
 */
package com.talrovel.activities;

import android.os.Bundle;

import com.talrovel.R;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.SettingsFragment;
import com.talrovel.utils.Gemius;
import com.talrovel.z.views.BaseActivity;

public class SettingsActivity extends BaseActivity {

    public static final String ARG_BACKUP_WELCOME_MODE = "backup_welcome_mode";

    /**
     * Read from the intent on every create, including recreation, so onStop sees the right mode.
     */
    private boolean backupWelcomeMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gemius.partialPageEvent("page_settings");
        backupWelcomeMode = getIntent().getBooleanExtra(ARG_BACKUP_WELCOME_MODE, false);

        if (!backupWelcomeMode) {
            getToolbarManager().showSearchButton();
            setTitle(R.string.navigation_drawer_settings);
        }

        if (savedInstanceState != null) {
            return;
        }


        Bundle bundle = new Bundle();
        // The fragment gets the mode under the same key the activity read it from.
        bundle.putBoolean(ARG_BACKUP_WELCOME_MODE, backupWelcomeMode);
        getRightFragmentsManager().nextFragment(SettingsFragment.class, bundle, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // In welcome mode, leaving the screen closes it instead of keeping it in the back stack.
        if (backupWelcomeMode) {
            finish();
        }
    }

    @Override
    public int getFragmentFrameId() {
        return R.id.base_fragment_frame;
    }

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.SETTINGS;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }

}
