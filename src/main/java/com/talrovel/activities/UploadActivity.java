/*
 * Hosts the list of uploaded files. onCreate pushes the list fragment on a fresh start and
 * restores the preview fragment on every create, while each onResume clears the session's
 * uploaded-files counter.
 */
package com.talrovel.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talrovel.R;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.UploadListFragment;
import com.talrovel.managers.SessionManager;
import com.talrovel.utils.Gemius;

public class UploadActivity extends BaseMediaActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gemius.partialPageEvent("page_upload");
        getToolbarManager().showSearchButton();
        setTitle(R.string.navigation_drawer_upload);

        if (savedInstanceState == null) {
            getRightFragmentsManager().nextFragment(UploadListFragment.class, null, true);
        }

        // Runs after recreation as well, unlike the fragment push above.
        restorePreviewFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    /**
     * Builds a key that differs per signed-in user; for user id "42" it returns
     * "shared_upload_files_42".
     */
    public static String getSPKeyForUploadedFiles() {
        return "shared_upload_files_" + SessionManager.getInstance().getUserId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the counter is zero whenever this screen is showing.
        SessionManager.getInstance().setUploadedFilesCounter(0);
    }

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.UPLOAD;
    }
}
