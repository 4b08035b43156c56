/*
 * Shows the user's own file and folder tree and lets them create folders, upload a picked
 * document, and rename, move, delete, password-protect or download items. Loading, navigating and
 * refreshing the tree come from BaseTreeFragment. This class adds a per-item bottom menu, a
 * toolbar action mode for picking several items, and a floating menu for creating things. Rename,
 * move, delete and password change each keep their request in a field, start it through
 * RequestManager and share one loading dialog; their listeners dismiss that dialog, show a toast
 * and then refresh or reload a folder. Upload progress arrives over EventBus between onStart and
 * onStop, and refreshes the list when the upload targets the folder on screen.
 */
package com.talrovel.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.activities.BaseMediaActivity;
import com.talrovel.activities.FileChooserActivity;
import com.talrovel.adapters.BaseTreeAdapter;
import com.talrovel.fragments.dialog.BaseDialog;
import com.talrovel.fragments.dialog.DialogConfirm;
import com.talrovel.fragments.dialog.DialogRateUs;
import com.talrovel.fragments.dialog.InputTextDialog;
import com.talrovel.fragments.dialog.ProgressDialogFragment;
import com.talrovel.fragments.dialog.SetPasswordDialog;
import com.talrovel.helpers.RatingHelper;
import com.talrovel.interfaces.OnActionModeClickListener;
import com.talrovel.interfaces.OnListItemExtraButtonListener;
import com.talrovel.interfaces.OnLongClickTreeListener;
import com.talrovel.interfaces.OnTreeNavigate;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.managers.RequestManager;
import com.talrovel.managers.ToolbarManager;
import com.talrovel.models.DownloadListItem;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.requestsgson.async.PostChangeFolderPasswordRequest;
import com.talrovel.requestsgson.async.PostChangeName;
import com.talrovel.requestsgson.async.PostCreateFolderRequest;
import com.talrovel.requestsgson.async.PostDeleteFilesRequest;
import com.talrovel.requestsgson.async.PostMoveFileRequest;
import com.talrovel.requestsgson.async.TreeRequest;
import com.talrovel.upload.FileToUpload;
import com.talrovel.upload.UploadService;
import com.talrovel.utils.BottomMenu;
import com.talrovel.utils.FileUtil;
import com.talrovel.utils.GAUtils;
import com.talrovel.utils.OtherUtils;
import com.talrovel.z.upload.UploadMessage;
import com.talrovel.z.views.BaseActivity;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the adapter's extra-button listener and, through setOnTreeNavigateListener in
 * onCreateView, as its own tree-navigation listener.
 */
public class UserFilesListFragment extends BaseTreeFragment implements OnListItemExtraButtonListener<DownloadListItem>, OnTreeNavigate {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the folder-chooser result
     * apart from the document-picker result by these values.
     */
    private final static int REQUEST_PICK_DESTINATION_FOLDER = 1890;
    private final static int REQUEST_CODE_UPLOAD = 1;

    /**
     * Ids given to BottomMenu.Builder.addItem and returned to the menu's click listener, where a
     * switch acts on them, so each value must stay distinct.
     */
    private final static int MENU_DELETE = 0;
    private final static int MENU_MOVE = 1;
    private final static int MENU_EDIT_NAME = 2;
    private final static int MENU_CHANGE_PASSWORD = 3;
    private final static int MENU_DOWNLOAD_FILE = 4;
    private final static int MENU_DOWNLOAD_FOLDER = 5;

    private FloatingActionMenu floatingMenu;
    /**
     * Created together with the fragment. The create-folder handler keeps its own request and
     * progress dialog, apart from loadingDialog and cancelAllRequests.
     */
    private CreateFolderHandler createFolderHandler = new CreateFolderHandler();
    private UploadFileHandler uploadFileHandler = new UploadFileHandler();
    private LeftDrawerListener drawerListener = new LeftDrawerListener();
    /**
     * Set by actionModeInit and kept after the mode finishes, so it may point to an ended mode.
     */
    private ActionMode actionMode;
    /**
     * The last menu built by openBottomMenu; onBackPressed and the drawer listener close it
     * through this field.
     */
    private BottomMenu bottomMenu;
    /**
     * One progress dialog shared by rename, move, delete and password change; dismissLoadingDialog
     * nulls it, so null means none is showing.
     */
    private ProgressDialogFragment loadingDialog;

    /**
     * The last request of each kind is kept so cancelAllRequests can cancel it and the success
     * listeners can read its counts, destination and new name.
     */
    private PostDeleteFilesRequest deleteFilesRequest;
    private PostChangeName changeNameRequest;
    private PostMoveFileRequest postMoveFileRequest;
    private PostChangeFolderPasswordRequest postChangeFolderPasswordRequest;

    private BaseTreeAdapter<DownloadListItem> adapter;
    private View layout;

    @Override
    public TreeRequest.Builder.Type getRequestType() { return TreeRequest.Builder.Type.USER_FILES; }

    @Override
    public int getAdLayoutId() { return R.id.userfiles_ad_layout; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Result of the document picker opened by UploadFileHandler.chooseFileIntent.
        if (requestCode == REQUEST_CODE_UPLOAD) {
            // keep read access to the chosen document
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resultCode == Activity.RESULT_OK && resultData != null && resultData.getData() != null) {
                Uri uri = resultData.getData();
                getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Called for every result code; chosenFile itself returns early on a cancel or a
            // missing URI.
            uploadFileHandler.chosenFile(resultCode, resultData);
        } else if (requestCode == REQUEST_PICK_DESTINATION_FOLDER) {
            // Cancelling the chooser leaves selection mode without sending any request.
            if (resultCode == Activity.RESULT_CANCELED) {
                actionModeClose();
                return;
            }

            // These keys must match the chooser's result extras; the selected items come back
            // under the same key that actionMove used when launching it.
            String folderId = resultData.getStringExtra("user_file_chooser_activity_selected_folder");
            String folderName = resultData.getStringExtra("user_file_chooser_activity_selected_folder_name");
            String sourceFolderId = resultData.getStringExtra("user_file_chooser_activity_source_folder_id");
            ArrayList<DownloadListItem> items = resultData.getParcelableArrayListExtra("user_file_chooser_activity_selected_items");

            // An incomplete result ends selection mode, just as a cancel does.
            if (folderId == null || items == null || items.size() == 0) {
                actionModeClose();
                return;
            }

            // Earlier pending requests are cancelled first. The new request is stored in
            // postMoveFileRequest before it starts, because moveFilesListener reads its
            // destination from that field on success.
            showLoadingDialog();
            cancelAllRequests();
            postMoveFileRequest = new PostMoveFileRequest(items, sourceFolderId, folderId, folderName, moveFilesListener);
            RequestManager.getInstance().doRequest(postMoveFileRequest);
        }
    }

    /**
     * Back closes the open bottom menu first, then the open floating menu; returning true consumes
     * the press, and only otherwise does the base class handle it.
     */
    @Override
    public boolean onBackPressed() {
        if(bottomMenu!=null && bottomMenu.isOpen()) {
            bottomMenu.close();
            return true;
        }

        if(floatingMenu!=null && floatingMenu.isOpened()) {
            floatingMenu.close(true);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_user_files, container, false);
        // Kept because BottomMenu.Builder is anchored on this root view each time a menu opens.
        this.layout = layout;

        initAdLayout(layout);
        // A new adapter comes with each view creation, so any selection state is lost when the
        // view is recreated.
        adapter = new BaseTreeAdapter<>(getAttachedActivity());
        adapter.setExtraButtonListener(this);
        // A long press starts selection mode with the pressed item preselected, then replaces the
        // initial title with the count, so one item formats the string with "1".
        adapter.setOnLongClickListener(new OnLongClickTreeListener<DownloadListItem>() { // long click
            @Override
            public void onLongClick(DownloadListItem item, int position) {
                actionModeInit(item);
                String extra = getContext().getString(R.string.user_files_actm_selected);
                actionMode.setTitle(String.format(extra, "" + adapter.getSelectedSize()));
            }
        });
        // Registering this makes onTreeNavigate rebuild the toolbar actions after each folder
        // change.
        setOnTreeNavigateListener(this); // set navigate listener used for toolbar action menu

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.user_files_swipe_refresh_layout);

        // The list, error view, adapter and swipe layout are passed to the base fragment, which
        // drives them.
        setupViews(
                (ListView) layout.findViewById(R.id.userfiles_listview),
                layout.findViewById(R.id.userfiles_layout_error),
                adapter, swipeRefreshLayout);


        // floating buttons
        floatingMenu = (FloatingActionMenu) layout.findViewById(R.id.userfiles_plus);
        // A touch outside the expanded floating menu closes it.
        floatingMenu.setClosedOnTouchOutside(true);

        // One listener serves both sub-buttons and switches on the clicked view's id.
        UserFilesClickListener floatingClickListener = new UserFilesClickListener();
        layout.findViewById(R.id.userfiles_plus_folder).setOnClickListener(floatingClickListener);
        layout.findViewById(R.id.userfiles_plus_file).setOnClickListener(floatingClickListener);

        return layout;
    }

    /**
     * Runs on the main thread, so refreshContent may touch views. Only UPLOAD_CHANGE events are
     * handled, and only the first item in the event's list is checked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UploadMessage event) {
        if (event.getAction() == UploadMessage.Action.UPLOAD_CHANGE) {
            if (event.getItem() != null)
                onUploadChange((FileToUpload) event.getItem().get(0));
        }
    }

    /**
     * Cancels the create-folder request, which also dismisses its progress dialog, and the other
     * pending requests, and closes the loading dialog, so nothing is left running or showing while
     * the fragment is paused.
     */
    @Override
    public void onPause() {
        createFolderHandler.cancelRequest();
        ((BaseActivity)getActivity()).removeDrawerListener(drawerListener);
        cancelAllRequests();
        dismissLoadingDialog();
        super.onPause();
    }

    /**
     * Adds the drawer listener again, mirroring its removal in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).addDrawerListener(drawerListener);
    }

    /**
     * Registering in onStart and unregistering in onStop keeps exactly one EventBus registration
     * per started period; EventBus throws if the same subscriber registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // The rating prompt is checked again on every start; RatingHelper decides whether it
        // appears.
        openRatingUsDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Tree navigation listener.
     * @param item current navigated item
     */
    @Override
    public void onTreeNavigate(DownloadListItem item, boolean isRoot) {
        // Runs on every navigation, so the toolbar always reflects the folder now shown.
        initToolbarMenu(item, isRoot);
    }

    /**
     * Upload tracker.
     */
    public void onUploadChange(FileToUpload item) {
        // Uploads without a target folder are ignored.
        if (item == null || item.folderId == null) {
            return;
        }

        String currentFolderId = getFolderId();
        if (currentFolderId == null) {
            return;
        }

        // Only an upload into the folder on screen triggers a refresh: a target id equal to
        // getFolderId() reloads the list, and any other id is ignored.
        if (item.folderId.equals(currentFolderId)) {
            refreshContent();
        }
    }

    /**
     * Opens bottom menu.
     */
    private void openBottomMenu(final DownloadListItem item) {
        // Passes no selection, so Delete and Move start selection mode instead of acting at once.
        openBottomMenu(item, null);
    }

    /**
     * Opens bottom menu.
     */
    private void openBottomMenu(final DownloadListItem item, final ArrayList<DownloadListItem> selectedItems) {

        // if bottom menu is open, than close it
        if (bottomMenu != null && bottomMenu.isOpen()) {
            // A second call while the menu is open works as a toggle: it closes the menu and
            // builds no new one.
            bottomMenu.close();
            return;
        }
        // Delete, Move and Rename are always offered. Folders add password and folder-download
        // entries, and files add a file-download entry that also carries the file's full name.
        BottomMenu.Builder menuBuilder = new BottomMenu.Builder(layout)
                .addItem(MENU_DELETE, R.drawable.ic_bottom_delete, getContext().getString(R.string.button_delete_file))
                .addItem(MENU_MOVE, R.drawable.ic_bottom_move, getContext().getString(R.string.button_move_file))
                .addItem(MENU_EDIT_NAME, R.drawable.ic_bottom_edit, getContext().getString(R.string.button_change_name));

        // password exists only for folders
        if (!item.isFile()) {
            // Only folders get the password entry, which is why MENU_CHANGE_PASSWORD is reached
            // only with a folder.
            menuBuilder
                    .addItem(MENU_CHANGE_PASSWORD, R.drawable.ic_bottom_password, getContext().getString(R.string.button_set_password))
                    .addItem(MENU_DOWNLOAD_FOLDER, R.drawable.ic_bottom_download_folder, getContext().getString(R.string.menu_bottom_sheet_download_folder));
        } else {
            menuBuilder
                    .addItem(MENU_DOWNLOAD_FILE, R.drawable.ic_bottom_download, getContext().getString(R.string.menu_bottom_sheet_download_file), item.getFileFullName(), true);
        }

        // build menu
        BottomMenu menu = menuBuilder.build();

        // header of menu
        if (item.isFile()) {
            // Files show their full name with their size underneath; folders show only their name.
            menu.setTitle(item.getFileFullName());
            menu.setDescription(item.getFileSize());
        } else {
            menu.setTitle(item.getFolderName());
        }
        String thumb = item.getSmallThumbUrl();
        int resId = item.getIconId();
        // An empty thumbnail URL counts as missing, so only the icon resource is shown; otherwise
        // the thumbnail loads with the icon passed as well.
        if (thumb!=null && thumb.length()>0) {
            menu.setHeaderImage(thumb, resId);
        } else {
            menu.setHeaderImage(resId);
        }

        // The attached item comes back as the listener's Object argument and is cast back to
        // DownloadListItem.
        menu.setConnectedObject(item); // set object to menu
        menu.setListener(new BottomMenu.OnClickListener() {
            @Override
            public void onClick(int id, Object o) {
                final DownloadListItem clicked = (DownloadListItem) o;

                switch (id) {
                    // From a list row (no selection) Delete only starts selection mode with the
                    // item preselected. From the toolbar (a one-item list) it deletes at once and
                    // hands the parent folder's id and name to the request, whose target folder is
                    // loaded on success.
                    case MENU_DELETE:
                        // called from editMode
                        if (selectedItems == null) {
                            actionModeInit(clicked);
                        } else {
                            actionDelete(selectedItems, getParentFolderId(), getParentFolderName());
                        }
                        break;
                    case MENU_EDIT_NAME:
                        editName(clicked);
                        break;
                    // Follows the same split as Delete: a list row starts selection mode, and the
                    // toolbar path opens the destination chooser straight away.
                    case MENU_MOVE:
                        // called from editMode
                        if (selectedItems == null) {
                            actionModeInit(clicked);
                        } else {
                            actionMove(selectedItems);
                        }
                        break;
                    case MENU_CHANGE_PASSWORD:
                        changePassword(clicked);
                        break;
                    case MENU_DOWNLOAD_FILE:
                        downloadFile(clicked);
                        break;
                    case MENU_DOWNLOAD_FOLDER:
                        ((BaseMediaActivity)getAttachedActivity()).getDownloadFolderHelper().downloadFolder(clicked);
                        break;
                }
            }
        });
        // Stored so back presses and the drawer opening can close it later.
        bottomMenu = menu;
        bottomMenu.open(); // open animation
    }

    /**
     * Extra click listener.
     */
    @Override
    public void onListExtraButtonTapped(View view, DownloadListItem item) {
        openBottomMenu(item);
    }

    /**
     * Drawer listener used as closer of bottom sheet menu.
     */
    private class LeftDrawerListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Opening the navigation drawer closes the bottom menu so the two do not overlap; the
            // other drawer callbacks do nothing.
            if(bottomMenu!=null) bottomMenu.close();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

    /**
     * Action mode start.
     */
    private void actionModeInit(final DownloadListItem selectedItem) {
        // Closing the mode from the toolbar calls actionModeClose, which puts the adapter back in
        // normal mode and shows the floating menu again.
        actionMode = ((BaseActivity)getActivity()).getToolbarManager().startActionMode(R.menu.user_files_actionmode, new ToolbarManager.ActionModeListener() {
            @Override
            public void startedActionMode(ActionMode mode) {
            }

            @Override
            public void closedActionMode(ActionMode mode) {
                actionModeClose();
            }

            @Override
            public void actionSelected(ActionMode mode, int id) {
                // user has not selected any items
                if (adapter.getSelectedSize()==0) {
                    // With nothing selected, both Move and Delete stop here after a toast.
                    Application.getInstance().showToast(R.string.user_files_actm_no_selected, true);
                    return;
                }

                // The two ids are checked on their own; a given action id matches at most one of
                // them.
                if (id == R.id.user_files_actionmode_move) {
                    // just get all selected items to move
                    actionMoveSelected();
                }

                if (id == R.id.user_files_actionmode_delete) {
                    // delete selected items
                    actionDeleteSelected();
                }
            }
        });

        // A title without a count at first; each selection toggle then sets the formatted count.
        actionMode.setTitle(R.string.user_files_actm_select);
        // The floating menu stays hidden for the whole selection mode; actionModeClose shows it
        // again.
        floatingMenu.hideMenu(false);

        // EDIT_ALL makes every row selectable, starting with the given item; the listener retitles
        // the mode on each toggle, so three selected items format the string with "3".
        adapter.setMode(BaseTreeAdapter.MODE.EDIT_ALL, selectedItem);
        adapter.setActionModeListener(new OnActionModeClickListener<DownloadListItem>() {
            @Override
            public void onClick(DownloadListItem item, int position, boolean isSelected) {
                String extra = getContext().getString(R.string.user_files_actm_selected);
                actionMode.setTitle(String.format(extra, "" + adapter.getSelectedSize()));
            }
        });
    }

    /**
     * Tries to close action mode.
     */
    private void actionModeClose() {
        // Works even when no mode was ever started: the null check skips finish, and the adapter
        // reset and floating menu are always applied.
        adapter.setMode(BaseTreeAdapter.MODE.NORMAL);
        adapter.setActionModeListener(null);
        if (actionMode!=null) {
            actionMode.finish();
        }
        floatingMenu.showMenu(false);
    }

    /**
     * Moves selected item.
     */
    private void actionMoveSelected() {
        // Moves whatever the adapter currently has selected; actionSelected has already rejected
        // an empty selection.
        ArrayList<DownloadListItem> selectedFiles = adapter.getSelected();
        actionMove(selectedFiles);
    }

    /**
     * Starts activity to choose where to move.
     */
    private void actionMove(ArrayList<DownloadListItem> moveItems) {
        // move to different/another folder
        // src folder
        String parentId = moveItems.get(0).getFolderParentId();

        // moving to different folder
        Intent intent = new Intent(getActivity(), FileChooserActivity.class);
        // The source folder is read from the first item only, so every item should share that
        // parent, and an empty list would throw there. The list is sent under a disabled-items key
        // and again under the selected-items key that onActivityResult reads back.
        intent.putParcelableArrayListExtra("BaseTreeFragment_disabled_items", moveItems);
        intent.putParcelableArrayListExtra("user_file_chooser_activity_selected_items", moveItems);
        intent.putExtra("user_file_chooser_activity_source_folder_id", parentId);
        intent.putExtra("file_chooser_btn_accept", getContext().getString(R.string.move_files_confirm));
        intent.putExtra("file_chooser_btn_cancel", getContext().getString(R.string.button_cancel));
        // The title is formatted with the item count, so moving two items fills it with "2".
        intent.putExtra("file_chooser_title", getContext().getString(R.string.dialog_title_move_to_count, "" + moveItems.size()));
        intent.putExtra("file_chooser_message", getContext().getString(R.string.dialog_title_move_to));
        // The chosen folder comes back to onActivityResult under REQUEST_PICK_DESTINATION_FOLDER,
        // which starts the move request.
        startActivityForResult(intent, REQUEST_PICK_DESTINATION_FOLDER);
    }


    /**
     * Delete selected items.
     */
    private void actionDeleteSelected() {
        ArrayList<DownloadListItem> deleteFiles = adapter.getSelected();
        // Deletes from the folder on screen and passes its id and name, whereas the toolbar path
        // passes the parent folder.
        actionDelete(deleteFiles, getFolderId(), getFolderName());
    }

    /**
     * Actions to delete items.
     */
    private void actionDelete(final ArrayList<DownloadListItem> deleteFiles, final String folderId, final String folderName) {

        // if selected more than 1
        String fileOrFiles = OtherUtils.fileVariant(getContext(), deleteFiles.size());

        // creates dialog to delete files
        Bundle args = new Bundle();
        // OtherUtils.fileVariant picks the title text from the item count.
        args.putString("arg_title", fileOrFiles);
        args.putString("arg_message", getContext().getString(R.string.dialog_delete_user_file));
        DialogConfirm dialog = new DialogConfirm();

        // creates and shows dialog
        dialog.setArguments(args);
        // Nothing is sent until the user confirms.
        dialog.setDialogConfirmListener(new DialogConfirm.DialogConfirmListener() {
            @Override
            public void onAccept() {
                // delete is confirmed
                deleteFilesRequest = new PostDeleteFilesRequest(deleteFiles, folderId, folderName, deleteFilesListener);
                showLoadingDialog();
                RequestManager.getInstance().doRequest(deleteFilesRequest);
            }

            @Override
            public void onCancel() {
                // canceled deletion
                dismissLoadingDialog();
                // Declining the dialog leaves selection mode as well.
                actionModeClose();
            }
        });
        dialog.show(getAttachedActivity().getSupportFragmentManager(), null);
    }

    /**
     * Floating Menu click listener. Clicks on sub items of Floating Menu.
     */
    private class UserFilesClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Both buttons first close the expanded floating menu with its animation.
            switch (v.getId()) {
                // create folder
                case R.id.userfiles_plus_folder:
                    floatingMenu.close(true);
                    createFolderHandler.createFolder();
                    break;
                // add file
                case R.id.userfiles_plus_file:
                    floatingMenu.close(true);
                    uploadFileHandler.chooseFileIntent();
                    break;
            }
        }
    }

    /**
     * Handles of instancing of file picker, for file upload.
     */
    private class UploadFileHandler {

        /**
         * Shows dialog to choose file for upload.
         */
        public void chooseFileIntent() {
            Intent intent;
            // Both branches ask for any openable type; only the action differs.
            // ACTION_OPEN_DOCUMENT from KitKat is what allows onActivityResult to take a
            // persistable read grant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Filter to only show results that can be "opened", such as a
                // file (as opposed to a list of contacts or timezones)
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // show all documents available via installed storage providers
                intent.setType("*/*");
            } else {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // Filter to only show results that can be "opened", such as a
                // file (as opposed to a list of contacts or timezones)
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // show all documents available via installed storage providers
                intent.setType("*/*");
            }


            // The result returns to the fragment's onActivityResult under REQUEST_CODE_UPLOAD.
            startActivityForResult(intent, REQUEST_CODE_UPLOAD);
        }

        /**
         * Processes chosen file from picker and starts {@link UploadService} with it.
         * @param result result code
         * @param data chosen file
         */
        public void chosenFile(int result, Intent data) {
            // Returns on a cancel or when no URI came back.
            if (!(result == Activity.RESULT_OK && data.getData() != null)) {
                return;
            }

            Uri uri = data.getData();
            FileToUpload fileToUpload = new FileToUpload();

            // The display name with its extension is read from the content URI; if it cannot be
            // read, a NullPointerException is thrown and nothing is uploaded.
            String filename = FileUtil.getContentName(getContext(), uri); // name with extension
            if (filename == null) {
                throw new NullPointerException("Cannot get filename from uriString.");
            }

            // Targets the folder on screen when the result arrives; onUploadChange later compares
            // this id with the current folder to decide whether to refresh.
            fileToUpload.folderId = getFolderId();
            fileToUpload.setName(filename, uri);
            fileToUpload.uriString = uri.toString();
            fileToUpload.uploadType = 1;

            // new list of files to upload
            ArrayList<FileToUpload> userFilesArrayList = new ArrayList<>();
            // A one-item list, because UploadService takes a list of uploads under "upload_item".
            userFilesArrayList.add(fileToUpload);

            Intent intent = new Intent(getContext(), UploadService.class);
            intent.setAction("action_start_upload");
            intent.putParcelableArrayListExtra("upload_item", userFilesArrayList);
            intent.putExtra("upload_show_toasts", true);
            // Starts the service with the start action; the extra set to true asks the service to
            // show its toasts.
            UploadService.startService(getActivity(), intent);
        }
    }

    /**
     * Handler to create folder.
     */
    private class CreateFolderHandler implements RequestListener<PostCreateFolderRequest.CreateFolderResponse>, BaseDialog.DialogCancelListener {
        /**
         * Owned by this handler alone. onPause cancels it, and so does cancelling its progress
         * dialog, because the handler is that dialog's cancel listener.
         */
        private PostCreateFolderRequest createFolderRequest;
        private ProgressDialogFragment progressDialog;

        /**
         * Creates folder.
         */
        public void createFolder() {
            Bundle args = new Bundle();
            args.putString("title", getContext().getString(R.string.dialog_title_create_new_folder));
            args.putString("accept_text", getContext().getString(R.string.button_name_create_folder));
            InputTextDialog dialog = new InputTextDialog();
            dialog.setArguments(args);
            dialog.setInputTextListener(new InputTextDialog.InputTextListener() {
                @Override
                public void accepted(String name) {

                    // An empty name or no current folder is ignored without a message.
                    String folderId = getFolderId();
                    if (name == null || name.length() == 0) return;
                    if (folderId == null || folderId.length() == 0) return;

                    // Any earlier create request is cancelled and its dialog closed before the new
                    // one starts.
                    cancelRequest();

                    // creates folder
                    createFolderRequest = new PostCreateFolderRequest(name, folderId, CreateFolderHandler.this);
                    RequestManager.getInstance().doRequest(createFolderRequest);

                    // The dialog is shown after the request starts, and cancelling it calls
                    // onCancel, which cancels the request.
                    progressDialog = new ProgressDialogFragment();
                    progressDialog.setOnCancelListener(CreateFolderHandler.this);
                    progressDialog.show(getAttachedActivity().getSupportFragmentManager(), null);
                }
            });
            dialog.show(getAttachedActivity().getSupportFragmentManager(), null);
        }

        @Override
        public void onCancel(BaseDialog dialog) {
            cancelRequest();
        }

        @Override
        public void onError(int error) {
            dismissProgressDialog();

            Application app = Application.getInstance();

            // show toasts
            switch (error) {
                // Error 1 shows the name-in-use message, 2 the wrong-name message, and any other
                // code the unknown-error message.
                case 1:
                    app.showToast(R.string.error_new_folder_used_name, true);
                    break;
                case 2:
                    app.showToast(R.string.error_new_folder_wrong_name, true);
                    break;
                default:
                    app.showToast(R.string.error_new_folder_unknown, true);
                    break;
            }
        }

        @Override
        public void onSuccess(PostCreateFolderRequest.CreateFolderResponse response) {
            // Reloads the folder on screen, so the new folder appears if the user is still in the
            // folder where it was created.
            dismissProgressDialog();

            // refresh content of currently opened folder
            refreshContent();

        }

        /**
         * Also closes the progress dialog. Both steps are guarded by null checks, so repeated
         * calls do nothing more.
         */
        private void cancelRequest() {
            dismissProgressDialog();

            if (createFolderRequest != null) {
                createFolderRequest.cancel();
                createFolderRequest = null;
            }
        }

        private void dismissProgressDialog() {
            if(progressDialog!=null){
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Deletes files and folders.
     */
    private RequestListener<Void> deleteFilesListener = new RequestListener<Void>() {

        // On failure the toast comes first, then the dialog closes and selection mode ends, so the
        // user can select again.
        @Override
        public void onError(int error) {
            Application.getInstance().showToast(R.string.toast_remove_failed, true);

            dismissLoadingDialog();
            actionModeClose();
        }

        @Override
        public void onSuccess(Void response) {
            // Selection mode ends first; the toast uses the request's deleted counts, and then the
            // folder the request names is loaded.
            actionModeClose();
            String messagesDeleted = getDeletedMessage();
            Application.getInstance().showToast(messagesDeleted, true);
            dismissLoadingDialog();
            loadFolder(deleteFilesRequest.getFolderIdToGo(), deleteFilesRequest.getFolderNameToGo());
        }
    };

    /**
     * Move listener.
     */
    private RequestListener<Void> moveFilesListener = new RequestListener<Void>() {

        @Override
        public void onError(int error) {
            Application.getInstance().showToast(R.string.toast_move_failed, true);

            dismissLoadingDialog();
            actionModeClose();
        }

        @Override
        public void onSuccess(Void response) {
            // On success the view moves to the destination folder, whose id and name were given to
            // the request in onActivityResult.
            actionModeClose();
            String messagesDeleted = getMovedMessage();
            Application.getInstance().showToast(messagesDeleted, true);
            dismissLoadingDialog();
            loadFolder(postMoveFileRequest.getDestinationFolderId(), postMoveFileRequest.getDestinationFolderName());
        }
    };

    /**
     * Gets message from deleted request.
     * @return return message retrieved.
     */
    private String getDeletedMessage() {
        // With no request recorded, a generic success text is returned.
        if (deleteFilesRequest == null) {
            return getContext().getString(R.string.toast_remove_success_default);
        }

        // The file and folder counts are read from the finished request's public fields.
        String message = getModMessage(deleteFilesRequest.countDeletedFiles, deleteFilesRequest.countDeletedFolders);

        return getContext().getString(R.string.toast_remove_success, message);
    }

    /**
     * Gets message from moved request.
     * @return return message retrieved.
     */
    private String getMovedMessage() {
        if (postMoveFileRequest == null) {
            return getContext().getString(R.string.toast_remove_success_default);
        }

        String message = getModMessage(postMoveFileRequest.countMovedFiles, postMoveFileRequest.countMovedFolders);

        return getContext().getString(R.string.toast_move_success, message);
    }

    /**
     * Gets message with resources.
     * @return message retrieved.
     */
    private String getModMessage(int countFiles, int countFolders) {
        // The last matching rule wins: 3 files and 0 folders give files_second, 0 and 2 give
        // folders_second, 1 and 1 give elements_second, and 0 and 0 leave an empty string.
        String message = "";
        if (countFiles > 0) message = getContext().getString(R.string.files_second);
        if (countFolders > 0) message = getContext().getString(R.string.folders_second);
        if (countFiles > 0 && countFolders > 0) message = getContext().getString(R.string.elements_second);

        return message;
    }

    /**
     * Dismiss loading dialog.
     */
    private void dismissLoadingDialog() {
        // Nulls the field so the next showLoadingDialog creates a new dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Cancels high priority requests.
     */
    private void cancelAllRequests() {
        // Cancels the last request of each kind, if there is one; the fields are not cleared
        // afterwards.
        if (deleteFilesRequest != null) deleteFilesRequest.cancel();
        if (changeNameRequest != null) changeNameRequest.cancel();
        if (postMoveFileRequest != null) postMoveFileRequest.cancel();
        if (postChangeFolderPasswordRequest != null) postChangeFolderPasswordRequest.cancel();
    }

    /**
     * Changing folder password.
     */
    private void changePassword(final DownloadListItem item) {
        Bundle args = new Bundle();
        // The item goes into the dialog as a parcelable argument, and the dialog passes an item
        // back in its callback, which is the one sent.
        args.putParcelable("arg_item", item);
        SetPasswordDialog dialog = new SetPasswordDialog();
        dialog.setArguments(args);

        dialog.setPasswordProtectListener(new SetPasswordDialog.PasswordProtectListener() {
            @Override
            public void accepted(String newPassword, DownloadListItem item) {
                // Other pending requests are cancelled and the loading dialog appears before the
                // password request starts.
                cancelAllRequests();
                showLoadingDialog();

                postChangeFolderPasswordRequest = new PostChangeFolderPasswordRequest(
                        newPassword, item, changePasswordListener
                );
                RequestManager.getInstance().doRequest(postChangeFolderPasswordRequest);
            }
        });
        dialog.show(getAttachedActivity().getSupportFragmentManager(), null);
    }

    /**
     * Password change listener. Listens result of change password request.
     */
    private RequestListener<ApiError> changePasswordListener = new RequestListener<ApiError>() {
        @Override
        public void onError(int error) {
            Application.getInstance().showToast(R.string.toast_change_folder_password_error, true);
            dismissLoadingDialog();
        }

        @Override
        public void onSuccess(ApiError apiError) {
            // A null argExtra in the reply selects the "password removed" message; any other value
            // selects the "password set" message.
            int messageId = (apiError.argExtra == null) ? R.string.toast_change_folder_password_removed : R.string.toast_change_folder_password_success;
            String message = getContext().getString(messageId);
            Application.getInstance().showToast(message, true);
            dismissLoadingDialog();

            // refresh content of currently opened folder
            refreshContent();
        }
    };

    /**
     * Downloads file.
     */
    private void downloadFile(DownloadListItem item) {
        BaseActivity activity = (BaseActivity) getActivity();
        ArrayList<DownloadListItem> list = new ArrayList<>();
        list.add(item);
        // The activity's download takes a list, so the single item is wrapped; getActivity() must
        // be a BaseActivity.
        activity.download(list);
    }

    /**
     * Change name of item.
     */
    private void editName(final DownloadListItem item) {
        int titleNewName;
        String defaultName;

        // A positive file id is treated as a file, with the file-name title and text; a file id of
        // 0 uses the folder title and the folder name.
        if (item.getFileId() > 0) {
            titleNewName = R.string.dialog_title_change_file_name;
            defaultName = item.getFileName();
        } else {
            titleNewName = R.string.dialog_title_change_folder_name;
            defaultName = item.getFolderName();
        }

        Bundle args = new Bundle();
        args.putString("title", getContext().getString(titleNewName));
        args.putString("arg_input_text", defaultName);
        args.putString("accept_text", getContext().getString(R.string.button_name_change_name));
        InputTextDialog dialog = new InputTextDialog();
        dialog.setArguments(args);
        dialog.setInputTextListener(new InputTextDialog.InputTextListener() {
            @Override
            public void accepted(String name) {
                // An empty name, or having no current folder id, cancels silently even though the
                // rename targets the item itself.
                String folderId = getFolderId();
                if (name == null || name.length() == 0) return;
                if (folderId == null || folderId.length() == 0) return;

                // Other pending requests are cancelled before the rename starts.
                cancelAllRequests();

                // changes name
                showLoadingDialog();
                // Stored so changeNameListener.onSuccess can read the item and its new name.
                changeNameRequest = new PostChangeName(name, item, changeNameListener);
                RequestManager.getInstance().doRequest(changeNameRequest);
            }
        });
        dialog.show(getAttachedActivity().getSupportFragmentManager(), null);
    }

    /**
     * Listener to change directory name.
     */
    private RequestListener<ApiError> changeNameListener = new RequestListener<ApiError>() {
        @Override
        public void onError(int error) {
            int messageId;

            // get correct message
            switch (error) {
                // Error -1 shows the name-exists message, -2 the same-name message, and -3 or any
                // other code the generic error.
                case -1:
                    messageId = R.string.toast_change_file_name_exists;
                    break;
                case -2:
                    messageId = R.string.toast_change_file_name_same_name; // the same name
                    break;
                case -3:
                default:
                    messageId = R.string.toast_change_file_name_error;
                    break;
            }

            // show toasts
            Application.getInstance().showToast(messageId, true);
            dismissLoadingDialog();
        }

        @Override
        public void onSuccess(ApiError response) {
            // show toast
            Application.getInstance().showToast(R.string.toast_name_changed_success, true);
            dismissLoadingDialog();

            // change folder name on toolbar if enabled
            if (getFolderId().equals(changeNameRequest.getItem().getFolderId())) {
                // When the current folder id equals the renamed item's folder id, the new name is
                // also shown as the folder's title.
                setFolderName(changeNameRequest.getNewName());
            }

            // refresh content of folder
            refreshContent();
        }
    };

    /**
     * Initialize menu of activity toolbar. Called from tree navigation listener.
     */
    private void initToolbarMenu(final DownloadListItem item, boolean isRoot) {
        ((BaseActivity)getActivity()).getToolbarManager().clearActions();

        // Actions are cleared first, so the root folder, or a missing item, leaves the toolbar
        // with none.
        if(isRoot) {
            return;
        }

        if(item == null) {
            return;
        }

        ((BaseActivity)getActivity()).getToolbarManager().setActions(R.menu.user_file, true, new ToolbarManager.ActionsListener() {
            @Override
            public void actionSelected(int actionId) {
                // The toolbar button passes a one-item list, so Delete and Move in the bottom menu
                // act at once on the open folder instead of starting selection mode.
                if(actionId == R.id.user_file_extra_button) {
                    ArrayList<DownloadListItem> list = new ArrayList<>();
                    list.add(item);

                    openBottomMenu(item, list);
                }
            }
        });
    }

    /**
     * Show loading dialog.
     */
    private void showLoadingDialog() {
        // An existing dialog is reused; its cancel listener is set again on each call, and
        // cancelling it cancels all pending requests.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialogFragment();
        }

        loadingDialog.setOnCancelListener(new BaseDialog.DialogCancelListener() {
            @Override
            public void onCancel(BaseDialog dialog) {
                cancelAllRequests();
            }
        });
        loadingDialog.show(getAttachedActivity().getSupportFragmentManager(), null);
    }

    /**
     * Show RateUsDialog.
     */
    private void openRatingUsDialog() {
        // RatingHelper decides whether the prompt is due; otherwise nothing is tracked or shown.
        if (!RatingHelper.getInstance().isShowDialog()) {
            return;
        }

        GAUtils.trackScreen(GAUtils.SCREEN.RATE_US_OPEN);
        DialogRateUs dialog = new DialogRateUs();
        dialog.setDialogConfirmListener(new DialogRateUs.DialogRateUsListener() {
            @Override
            public void onAccept() {
                GAUtils.sendEvent("RateUs", "RateUs dialog accept", "");
                // Opens the store app's page for this package; if no activity can handle that URI,
                // the web store page opens instead.
                final Uri uri = Uri.parse("market://details?id=" + getAttachedActivity().getPackageName());
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getAttachedActivity().getPackageName())));
                }
            }

            @Override
            public void onCancel() {
                GAUtils.sendEvent("RateUs", "RateUs dialog cancel", "");
            }
        });
        dialog.show(getAttachedActivity().getSupportFragmentManager(), null);
    }
}
