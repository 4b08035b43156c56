/*
 * Folder picker launched for a result. It reads the items to act on and their source folder from
 * the launch extras, and opens the chooser fragment at folder "0" for the signed-in user.
 * returnData sends back the picked destination together with those items and that source folder,
 * while returnCancel finishes with RESULT_CANCELED.
 */
package com.talrovel.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talrovel.R;
import com.talrovel.fragments.FileChooserFragment;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.interfaces.fragments.ItemSelectFragmentListener;
import com.talrovel.managers.SessionManager;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.FileListItem;
import com.talrovel.z.views.BaseActivity;

import java.util.ArrayList;

public class FileChooserActivity extends BaseActivity implements ItemSelectFragmentListener {

    /**
     * These keys name values both in the launch extras and in the result intent.
     */
    public static final String SELECTED_FOLDER_ID = "user_file_chooser_activity_selected_folder";
    public static final String SELECTED_FOLDER_NAME = "user_file_chooser_activity_selected_folder_name";
    public static final String SELECTED_ITEMS = "user_file_chooser_activity_selected_items";
    public static final String SOURCE_FOLDER_ID = "user_file_chooser_activity_source_folder_id";
    private ArrayList<DownloadListItem> selectedItems;
    private String sourceFolderId;

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.NONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launch extras are required: the selected items and source folder are read from them on
        // every create, including after recreation.
        Bundle extras = getIntent().getExtras();
        selectedItems = extras.getParcelableArrayList(SELECTED_ITEMS);
        sourceFolderId = extras.getString(SOURCE_FOLDER_ID);
        if (savedInstanceState == null) {
            // The launch extras, with the user id, user name and start folder added, become the
            // chooser fragment's arguments.
            extras.putString("BaseTreeFragmentuser_id", SessionManager.getInstance().getUserId());
            extras.putString("BaseTreeFragment_foldername", SessionManager.getInstance().getUserName());
            extras.putString("BaseTreeFragment_folderid", "0");
            getRightFragmentsManager().nextFragment(FileChooserFragment.class, extras, true);
        }
    }

    public void returnCancel() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Returns the destination id and name along with the items and source folder received at
     * launch, all under the shared keys.
     */
    public void returnData(String destFolderId, String destFolderName) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(SELECTED_FOLDER_ID, destFolderId);
        returnIntent.putExtra(SELECTED_FOLDER_NAME, destFolderName);
        returnIntent.putExtra(SOURCE_FOLDER_ID, sourceFolderId);
        returnIntent.putParcelableArrayListExtra(SELECTED_ITEMS, selectedItems);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Both selection callbacks from the shared listener interface do nothing in this activity.
     */
    @Override
    public void onItemSelect(FileListItem item) {

    }

    @Override
    public void onItemSelect(ArrayList<FileListItem> items, int selectedPosition) {

    }

    @Override
    public int getFragmentFrameId() {
        return R.id.file_chooser_container;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_file_chooser;
    }

}
