/*
 * Shows one folder of a remote file tree as a paged list and moves between folders. Data flows
 * from sendRequest through RequestManager to onSuccess or onError; onSuccess parses the response,
 * updates the folder, parent and page state, and passes the items to displayPage. At most one
 * request runs at a time: mRequest guards sendRequest and is cleared when a response, an error or
 * a cancellation ends it. setupViews must run before onActivityCreated, which reads the folder,
 * user and name from saved state or arguments and sends the first page; subclasses choose the
 * request type.
 */
package com.talrovel.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.adapters.BaseTreeAdapter;
import com.talrovel.adapters.IconsAdapter;
import com.talrovel.enums.MediaType;
import com.talrovel.fragments.dialog.BaseDialog;
import com.talrovel.fragments.dialog.DialogDownloadFile;
import com.talrovel.interfaces.ListItemClickListener;
import com.talrovel.interfaces.OnLoadingItemVisibleListener;
import com.talrovel.interfaces.OnTreeNavigate;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.interfaces.fragments.ItemSelectFragmentListener;
import com.talrovel.managers.RequestManager;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.FileListItem;
import com.talrovel.modelsgson.FilesFoldersResponse;
import com.talrovel.requestsgson.async.TreeRequest;
import com.talrovel.utils.Logs;
import com.talrovel.z.views.BaseActivity;

import java.util.ArrayList;

public abstract class BaseTreeFragment extends DialogSupportFragment implements ListItemClickListener<DownloadListItem>, RequestListener<FilesFoldersResponse>, BaseDialog.DialogCancelListener, SwipeRefreshLayout.OnRefreshListener, OnLoadingItemVisibleListener {

    public static final String BUNDLE_CURRENT_FOLDER_NAME = "BaseTreeFragment_foldername";
    public static final String BUNDLE_FOLDER_ID = "BaseTreeFragment_folderid";
    public static final String BUNDLE_USER_ID = "BaseTreeFragmentuser_id";
    public static final String BUNDLE_DISABLED_ITEMS = "BaseTreeFragment_disabled_items";
    public static final String ROOT_FOLDER_ID = "0";
    private BaseTreeAdapter<DownloadListItem> mAdapter;
    private String mUserId;
    private String mFolderId;
    /**
     * Request in flight; while non-null it blocks new sends until onSuccess, onError or
     * cancelRequest clears it.
     */
    private TreeRequest mRequest;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String mFolderName;
    private String mParentFolderId;
    private String mParentFolderName;
    private ArrayList<DownloadListItem> disabledItems;
    private OnTreeNavigate mNavigateListener;
    /**
     * Last request sent, kept after mRequest is cleared so that onError can still read its folder
     * id.
     */
    private TreeRequest mSavedLastSentRequest;
    private ItemSelectFragmentListener mFilesFragmentListener;
    private SHOW_CONTENT_MODE contentMode = SHOW_CONTENT_MODE.ALL;
    private ListView mListView;
    /**
     * Last page actually received; it advances only in onSuccess, from the page of the finished
     * request.
     */
    private int mPage = 0;
    /**
     * Server flag saying more pages exist; it decides whether the loading row is shown.
     */
    private boolean mIsNextPage = false;
    /**
     * Copy of all parsed items received for this folder, taken before the back entry is added, and
     * used to rebuild the list in onError.
     */
    private ArrayList<DownloadListItem> mAdapterData = new ArrayList<>();

    private View mListEmptyView;
    /**
     * Set once displayPage has attached the empty view and adapter, so that step runs only for the
     * first page shown.
     */
    private boolean mIsAdapterAttached = false;

    public enum SHOW_CONTENT_MODE {
        ALL, FILES, FOLDERS;
    }


    /**
     * Stops the spinner and drops the pending request; does nothing when no request is pending, so
     * repeated calls have no further effect.
     */
    private void cancelRequest() {
        if (mRequest != null) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            mRequest.cancel();
            mRequest = null;
        }
    }


    private void handleTouch(DownloadListItem item, int itemIndex) {
        // Media items go to the preview listener together with the list of previewable items; any
        // other type opens the download dialog.
        switch (item.getMediaType()) {
            case IMAGE:
            case MUSIC:
            case ANIMATED_GIF:
            case VIDEO:
                ArrayList<FileListItem> previewableList = filterPreviewable(mAdapter.getAdapterData());
                // The clicked position is reduced by the result of countUnsupportedPreviews before
                // it is passed with the filtered list, e.g. index 4 with a result of 1 is passed
                // as 3.
                int shiftIndex = countUnsupportedPreviews(itemIndex, mAdapter.getAdapterData());
                mFilesFragmentListener.onItemSelect(previewableList, itemIndex - shiftIndex);
                break;
            default:
                openDialogFragment(DialogDownloadFile.class.getName(), item);
                break;
        }
    }

    /**
     * Tells the navigation listener which folder is now shown, with its parent and whether it is
     * the root; does nothing without a listener. It runs after every successful page, not only
     * when the folder changes.
     */
    private void treeNavigate() {
        if (mNavigateListener == null) {
            return;
        }
        DownloadListItem downloadItem = new DownloadListItem();
        downloadItem.setFolderId(mFolderId);
        downloadItem.setFolderName(mFolderName);
        downloadItem.setOwnerId(mUserId);
        downloadItem.setIconId(R.drawable.files_list_dir);
        downloadItem.setParentId(mParentFolderId);
        mNavigateListener.onTreeNavigate(downloadItem, isRootFolder());
    }

    // On the first page of a non-root folder, prepends an entry leading back to the parent folder.
    protected ArrayList<DownloadListItem> addBackItem(int page, ArrayList<DownloadListItem> data) {
        // page == 1 keeps the entry from repeating on appended pages, and a null mParentFolderId
        // adds no entry; the list passed in is changed in place.
        if (mFolderId != null && !mFolderId.equals(ROOT_FOLDER_ID) && mParentFolderId != null && page == 1) {
            String parentFolder = (getContext().getString(R.string.list_first_item) + " " + mParentFolderName);
            data.add(0, new DownloadListItem(5, IconsAdapter.getIconId("Back"), parentFolder));
        }
        return data;
    }

    /**
     * Page 1 replaces the adapter contents and later pages are appended.
     */
    protected void displayPage(int page, ArrayList<DownloadListItem> data) {
        // addBackItem edits data in place, so the back entry counts toward data.size() below.
        addBackItem(page, data);
        if (page == 1) {
            mAdapter.newData(data);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.addData(data);
        }
        // The loading row, whose appearance triggers loadingViewShown, shows only when this page
        // had items and the server reported more; e.g. a first page of a non-root folder with no
        // files still has size 1 because of the back entry.
        mAdapter.showLoading(data.size() > 0 && mIsNextPage);
        // Before the first result the empty view is not attached, so the list shows nothing rather
        // than the empty view.
        if (!mIsAdapterAttached) {
            mListView.setEmptyView(mListEmptyView);
            mListView.setAdapter(mAdapter);
            mIsAdapterAttached = true;
        }
    }

    public String getFolderId() {
        return mFolderId;
    }

    public String getFolderName() {
        return mFolderName;
    }

    public TreeRequest getLastSentTreeRequest() {
        return mSavedLastSentRequest;
    }

    public int getPage() {
        return mPage;
    }

    public String getParentFolderId() {
        return mParentFolderId;
    }

    public String getParentFolderName() {
        return mParentFolderName;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Uses the parent id and name from the last response; before any response arrives both are
     * null.
     */
    public void gotoParentFolder() {
        loadFolder(mParentFolderId, mParentFolderName);
    }

    /**
     * Must run before onActivityCreated, which uses mAdapter. Registers this fragment for item
     * clicks, loading-row visibility and pull-to-refresh; the refresh layout may be null.
     */
    protected void setupViews(ListView listView, View emptyView, BaseTreeAdapter<DownloadListItem> adapter, SwipeRefreshLayout refreshLayout) {
        mListView = listView;
        mAdapter = adapter;
        mAdapter.setItemClickListener(this);
        mAdapter.setLoadingItemVisibleListener(this);
        mListEmptyView = emptyView;
        mListView.setItemsCanFocus(true);
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        mSwipeRefreshLayout = refreshLayout;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    /**
     * Starts from page 1. mFolderId and the title change only when the response arrives, so the
     * old folder stays on screen meanwhile; mPage is reset even if sendRequest drops the call.
     */
    protected void loadFolder(String folderIdTemp, String folderNameTemp) {
        mPage = 1;
        Logs.d("Loads new tree with: mFolderId=" + mFolderId + " mFolderIdTemp=" + folderIdTemp + " AccountId=" + mUserId + " page=" + mPage);
        sendRequest(folderIdTemp, folderNameTemp, mPage);
    }

    public boolean isRootFolder() {
        // A null or empty id counts as root, the same as "0".
        return mFolderId == null || mFolderId.isEmpty() || mFolderId.equals(ROOT_FOLDER_ID);
    }

    // Ignored while another request is still pending.
    protected void sendRequest(String id, String name, int page) {
        if (mRequest != null) {
            return;
        }
        // The account id is set only for a non-empty user id; onActivityCreated throws before its
        // first send if mUserId is null.
        TreeRequest.Builder builder = new TreeRequest.Builder().setType(getRequestType()).setListener(this);
        if (!mUserId.isEmpty()) {
            builder.setAccountId(mUserId);
        }
        builder.setFolderName(name);
        builder.setFolderId(id);
        builder.setPage(page);
        mRequest = builder.create();
        mSavedLastSentRequest = mRequest;
        // Only first-page loads show the pull-to-refresh spinner; later pages rely on the loading
        // row in the list.
        if (mSwipeRefreshLayout != null && page <= 1) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        RequestManager.getInstance().doRequest(mRequest);
    }

    protected void setActivityTitle(String title) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).setTitle(title);
        }
    }

    public abstract TreeRequest.Builder.Type getRequestType();

    @Override
    public void loadingViewShown() {
        // Asks for the page after the last one received, e.g. page 3 when page 2 is shown. Because
        // mPage moves only on success, repeated calls while a page is pending ask for the same
        // page and are dropped by sendRequest.
        int page = mPage + 1;
        Logs.d("Paginate more data mFolderId=" + mFolderId + " mFolderIdTemp=" + mFolderId + " AccountId=" + mUserId + " page=" + page);
        sendRequest(mFolderId, mFolderName, page);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state takes priority over the arguments, so a recreated fragment returns to the
        // folder it last showed rather than the one it was opened with.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        mFolderId = savedInstanceState.getString(BUNDLE_FOLDER_ID);
        mUserId = savedInstanceState.getString(BUNDLE_USER_ID);
        mFolderName = savedInstanceState.getString(BUNDLE_CURRENT_FOLDER_NAME);
        mPage = 1;
        disabledItems = savedInstanceState.getParcelableArrayList(BUNDLE_DISABLED_ITEMS);
        // Disabled items reach the adapter before the field check, so setupViews must already have
        // set mAdapter.
        mAdapter.setDisabledItems(disabledItems);
        // A missing folder id, user id or folder name is fatal.
        if (mFolderId == null || mUserId == null
                || mFolderName == null) {
            throw new RuntimeException("Not passed all required fields to " + BaseTreeFragment.class.getSimpleName());
        }
        setActivityTitle(mFolderName);
        sendRequest(mFolderId, mFolderName, mPage);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ItemSelectFragmentListener, or the cast throws
        // ClassCastException on attach.
        mFilesFragmentListener = (ItemSelectFragmentListener) activity;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when it moved up a level, leaving the root and unknown-parent cases to
        // the caller.
        if (!isRootFolder() && mParentFolderId != null) {
            gotoParentFolder();
            return true;
        }
        return false;
    }

    @Override
    public void onCancel(BaseDialog dialog) {
        cancelRequest();
    }

    @Override
    public void onError(int errorCode) {
        // Clearing mRequest first lets the next sendRequest go through after any error.
        mRequest = null;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (errorCode == 11) {
            // Drops the folder that failed to load from the list.
            String folderId = getLastSentTreeRequest().getFolderId();

            // Only the first item with a matching folder id is removed; the adapter then gets a
            // shallow copy, so later changes to mAdapterData do not touch the list it shows.
            for (int i = 0; i < mAdapterData.size(); i++) {
                if (mAdapterData.get(i).getFolderId() != null && mAdapterData.get(i).getFolderId().equals(folderId)) {
                    mAdapterData.remove(i);
                    break;
                }
            }
            mAdapter.newData((ArrayList<DownloadListItem>) mAdapterData.clone());
        } else if (errorCode == -3) {
            mListView.setEmptyView(mListEmptyView);
            Application.getInstance().showToast(R.string.toast_no_network, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling also clears mRequest, so the request guard does not stay set after the
        // fragment resumes.
        cancelRequest();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the current folder from page 1 through loadFolder.
        loadFolder(mFolderId, mFolderName);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the user, folder id, folder name and disabled items are saved; the page and parent
        // details come back with the first response after a restore.
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_USER_ID, mUserId);
        outState.putString(BUNDLE_CURRENT_FOLDER_NAME, mFolderName);
        outState.putString(BUNDLE_FOLDER_ID, mFolderId);
        outState.putParcelableArrayList(BUNDLE_DISABLED_ITEMS, disabledItems);
    }

    public void refreshContent() {
        // Resends page 1 of the current folder without resetting mPage; onSuccess sets mPage from
        // the request.
        sendRequest(mFolderId, mFolderName, 1);
    }

    public void setContentMode(SHOW_CONTENT_MODE contentType) {
        // Takes effect when the next response is parsed; items already shown are not filtered
        // again.
        contentMode = contentType;
    }

    public void setFolderName(String folderName) {
        mFolderName = folderName;
    }
    public void setOnTreeNavigateListener(OnTreeNavigate listener) {
        mNavigateListener = listener;
    }

    @Override
    public void onItemClick(DownloadListItem item, int itemIndex) {
        Logs.d(" selected item: " + item);
        // Type 3 opens the item's folder, 0 goes to handleTouch and 5 goes up to the parent; other
        // types are ignored.
        switch (item.getItemType()) {
            case 3:
                loadFolder(item.getFolderId(), item.getFolderName());
                break;
            case 0:
                handleTouch(item, itemIndex);
                break;
            case 5:
                gotoParentFolder();
                break;
        }
    }

    @Override
    public void onSuccess(FilesFoldersResponse filesObject) {
        // mRequest must still be set here; its page becomes the current page, which is how
        // pagination moves forward.
        mPage = mRequest.getPage();
        mRequest = null;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Maps the fragment's content mode onto the parser's tree mode, with ALL as the default.
        DownloadListItem.TREE_MODE mode = DownloadListItem.TREE_MODE.ALL;
        if (contentMode == SHOW_CONTENT_MODE.FILES) {
            mode = DownloadListItem.TREE_MODE.FILES;
        }
        if (contentMode == SHOW_CONTENT_MODE.FOLDERS) {
            mode = DownloadListItem.TREE_MODE.FOLDERS;
        }
        ArrayList<DownloadListItem> data = DownloadListItem.parseTreeRequest(filesObject, mode);
        // Page 1 starts a fresh copy and later pages append to it.
        if (mPage == 1) {
            mAdapterData = new ArrayList<>(data);
        } else {
            mAdapterData.addAll(data);
        }

        // Folder state comes from the response, so the id the server returns replaces the one that
        // was requested.
        mFolderId = filesObject.folderId;
        mParentFolderId = filesObject.parentId;
        // When the parent is the root "0", its label is the owner's name instead of parentName.
        if (ROOT_FOLDER_ID.equals(mParentFolderId)) {
            mParentFolderName = filesObject.owner.name;
        } else {
            mParentFolderName = filesObject.parentName;
        }
        mFolderName = filesObject.folderName;
        mIsNextPage = filesObject.isNextPageAvailable;
        // The list is updated only while an activity is attached; the state above is kept either
        // way.
        if (getActivity() != null) {
            displayPage(mPage, data);
        }
        setActivityTitle(mFolderName);
        treeNavigate();
    }

    /**
     * Loads page 1 of the given folder without resetting mPage, like refreshContent() but for any
     * folder.
     */
    public void refreshContent(String folderId, String folderName) {
        sendRequest(folderId, folderName, 1);
    }
}
