/*
 * Downloads screen built on the shared media base. On a fresh start it pushes the downloads list
 * fragment, then restores any tablet preview, and each resume resets the downloaded-files counter
 * to zero.
 */
package com.talrovel.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talrovel.R;
import com.talrovel.fragments.DownloadsListFragment;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.managers.SessionManager;
import com.talrovel.utils.Gemius;

public class DownloadsActivity extends BaseMediaActivity {

    /**
     * The key includes the session's user id, so each user gets a separate downloaded-files entry.
     */
    public static String getSPKeyForDownloadedFiles() {
        return "shared_downloaded_files_" + SessionManager.getInstance().getUserId();
    }

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.DOWNLOADS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Gemius.partialPageEvent("page_downloads");
        getToolbarManager().showSearchButton();
        setTitle(R.string.navigation_drawer_downloaded);
        // Only on a fresh start, because after recreation the fragment manager brings the list
        // back itself.
        if (savedInstanceState == null)
            getRightFragmentsManager().nextFragment(DownloadsListFragment.class, null, true);

        restorePreviewFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Clear counter
        SessionManager.getInstance().setDownloadedFilesCounter(0);
    }
}
