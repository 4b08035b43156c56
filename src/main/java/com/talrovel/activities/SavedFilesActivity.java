/*
 * Hosts the list of saved files. onCreate pushes the list fragment on a fresh start, and each
 * onResume clears the session's saved-files counter.
 */
package com.talrovel.activities;

import android.os.Bundle;

import com.talrovel.R;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.SavedFilesListFragment;
import com.talrovel.managers.SessionManager;
import com.talrovel.utils.Gemius;

public class SavedFilesActivity extends BaseMediaActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gemius.partialPageEvent("page_saved_files");
        getToolbarManager().showSearchButton();
        setTitle(R.string.actionbar_saved_files);
        if (savedInstanceState != null) {
            return;
        }

        getRightFragmentsManager().nextFragment(SavedFilesListFragment.class, null, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the counter is zero whenever this screen is showing.
        SessionManager.getInstance().setSavedFilesCounter(0);
    }

    /**
     * Builds a key that differs per signed-in user; for user id "42" it returns
     * "shared_saved_files_42".
     */
    public static String getSPKeyForSavedFiles() {
        return "shared_saved_files_" + SessionManager.getInstance().getUserId();
    }

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.SAVED_FILES;
    }

}
