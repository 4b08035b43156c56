/*
 * Hosts the signed-in user's file tree, starting at its root folder. On a fresh start onCreate
 * pushes the file list fragment with the user's id, the user name as the folder name and folder id
 * "0".
 */
package com.talrovel.activities;

import android.os.Bundle;

import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.UserFilesListFragment;
import com.talrovel.managers.SessionManager;
import com.talrovel.utils.Gemius;

public class UserFilesActivity extends BaseMediaActivity {

    /**
     * Intent extra keys that onCreate only checks for.
     */
    public static final String EXTRAS_NOTIFICATION_UPLOAD = "notificationupload";
    public static final String EXTRAS_NOTIFICATION_UPLOAD_FILENAME = "notoficationuploadfilename";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarManager().showSearchButton();
        Gemius.partialPageEvent("page_user_files");
        // The notification extras are only checked; their values are not used
        if (getIntent().hasExtra(EXTRAS_NOTIFICATION_UPLOAD_FILENAME)) {
            getIntent().hasExtra(EXTRAS_NOTIFICATION_UPLOAD);
        }


        // After recreation the file tree fragment is not pushed a second time.
        if (savedInstanceState != null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("BaseTreeFragmentuser_id", SessionManager.getInstance().getUserId());
        bundle.putString("BaseTreeFragment_foldername", SessionManager.getInstance().getUserName());
        // Folder id "0" starts the tree at the root, which is labelled with the user's name.
        bundle.putString("BaseTreeFragment_folderid", "0");
        getRightFragmentsManager().nextFragment(UserFilesListFragment.class, bundle, true);
    }

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.USER_FILES;
    }

}
