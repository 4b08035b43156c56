/*
 * Shows search results for a phrase as files or as accounts, and loads further pages as the user
 * scrolls. makeSearchQuery runs one search request at a time and keeps it in searchRequest. Its
 * listener builds a new adapter for page 1 or appends later pages to the current one, then toggles
 * the empty view. Reaching the adapter's loading row asks for the next page, while refresh, filter
 * submit and filter reset start again at page 1. Tapping a row opens a media preview, a download
 * dialog or another user's files. The extra button opens a bottom menu to save, navigate or
 * download.
 */
package com.talrovel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.activities.BaseMediaActivity;
import com.talrovel.activities.OtherFilesActivity;
import com.talrovel.adapters.BasePagingAdapter;
import com.talrovel.adapters.BaseTreeAdapter;
import com.talrovel.adapters.SearchAccountsAdapter;
import com.talrovel.adapters.SearchPhotoAdapter;
import com.talrovel.enums.FiltersType;
import com.talrovel.enums.MediaType;
import com.talrovel.fragments.dialog.BaseDialog;
import com.talrovel.fragments.dialog.DialogDownloadFile;
import com.talrovel.fragments.dialog.DialogTutorialMoreOptions;
import com.talrovel.fragments.dialog.ProgressDialogFragment;
import com.talrovel.interfaces.FiltersListener;
import com.talrovel.interfaces.ListItemClickListener;
import com.talrovel.interfaces.OnListItemExtraButtonListener;
import com.talrovel.interfaces.OnLoadingItemVisibleListener;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.managers.RequestManager;
import com.talrovel.managers.SessionManager;
import com.talrovel.models.AccountsListItem;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.FileListItem;
import com.talrovel.models.FilterItem;
import com.talrovel.modelsgson.SaveFile;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.talrovel.requestsgson.async.GetSearchAccountsRequest;
import com.talrovel.requestsgson.async.GetSearchRequest;
import com.talrovel.requestsgson.async.PostSaveRequest;
import com.talrovel.utils.BottomMenu;
import com.talrovel.utils.GAUtils;
import com.talrovel.utils.Gemius;
import com.talrovel.utils.ScreenUtils;
import com.talrovel.z.views.BaseActivity;

import java.util.ArrayList;

public class SearchListFragment extends DialogSupportFragment implements AdapterView.OnItemClickListener, FiltersListener,
        SwipeRefreshLayout.OnRefreshListener, OnListItemExtraButtonListener<DownloadListItem>,
        ListItemClickListener<DownloadListItem>, OnLoadingItemVisibleListener {
    /**
     * Key for the phrase in both the fragment arguments and the saved state bundle.
     */
    public static final String ARG_SEARCH_PHRASE = "keySearchPhrase";

    /**
     * Ids of the bottom menu entries; the menu passes the chosen id back to its listener, which
     * picks the action.
     */
    private static final int MENU_SAVE = 0;
    private static final int MENU_GOTO_FOLDER = 1;
    private static final int MENU_GOTO_ACCOUNT = 2;
    private static final int MENU_DOWNLOAD_FILE = 3;

    private GridView mGridView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout mEmptyView;

    /**
     * Page last asked for. makeSearchQuery sets it before the reply arrives, so the listeners
     * compare it with 1 to decide whether to replace the rows or append to them.
     */
    private int mPage;
    private String mSearchPhrase;

    private ProgressDialogFragment loadingDialog;

    /**
     * Replaced on every first page with an account, photo or tree adapter; onItemClick checks
     * which kind it holds.
     */
    private BasePagingAdapter adapter;

    private PostSaveRequest saveRequest;
    /**
     * Non-null while a search is in flight; makeSearchQuery ignores new calls until a listener or
     * cancelSearchRequest sets it back to null.
     */
    private BaseGsonRequest searchRequest;

    @Override
    public int getAdLayoutId() {
        return R.id.search_ad_layout;
    }

    /**
     * Both outcomes close the progress dialog that saveItem opened; only a success raises the
     * saved files counter.
     */
    private RequestListener<SaveFile> saveListener = new RequestListener<SaveFile>() {

        @Override
        public void onSuccess(SaveFile model) {
            dismissLoadingDialog();
            Application.getInstance().showToast(getString(R.string.info_copy_file_ok,
                    model.fileName), false);
            SessionManager.getInstance().incrementSavedFilesCounter();
        }

        @Override
        public void onError(int errorCode) {
            dismissLoadingDialog();
            Application.getInstance().showToast(R.string.error_copy_file, true);
        }
    };

    private RequestListener<GetSearchRequest.SearchResult> filesFoundListener = new RequestListener<GetSearchRequest.SearchResult>() {

        @Override
        public void onSuccess(GetSearchRequest.SearchResult value) {
            // Clearing the request first lets the next page start as soon as the loading row
            // becomes visible again.
            searchRequest = null;
            swipeRefresh.setRefreshing(false);
            addSearchData(value.data, value.isNextPageAvailable);
            // The empty view appears only when the first page comes back with no rows; an empty
            // later page keeps the rows already shown.
            showErrorEmptyList(mPage == 1 && value.data.size() == 0);
        }

        @Override
        public void onError(int errorCode) {
            searchRequest = null;
            swipeRefresh.setRefreshing(false);
            // The adapter is still null if no page has arrived yet.
            if (adapter != null) {
                adapter.showLoading(false);
            }
            // Error code 1 shows the server problem text and any other code shows the no-results
            // text. Either way, the empty view appears only when the grid has no rows, so a failed
            // later page leaves the earlier results visible.
            if (errorCode == 1) {
                showErrorEmptyList(mGridView.getCount() == 0, R.string.error_search_server_problems);
            } else {
                showErrorEmptyList(mGridView.getCount() == 0);
            }
        }
    };

    private RequestListener<GetSearchAccountsRequest.SearchAccountsResult> accountsFoundListener = new RequestListener<GetSearchAccountsRequest.SearchAccountsResult>() {

        @Override
        public void onSuccess(GetSearchAccountsRequest.SearchAccountsResult value) {
            searchRequest = null;
            swipeRefresh.setRefreshing(false);
            addSearchAccountsData(value.data, value.isNextPageAvailable);
            ((BaseMediaActivity) getAttachedActivity()).clearPreviewFragment();
            showErrorEmptyList(mPage == 1 && value.data.size() == 0);
        }

        @Override
        public void onError(int errorCode) {
            searchRequest = null;
            swipeRefresh.setRefreshing(false);
            if (adapter != null) {
                adapter.showLoading(false);
            }
            showErrorEmptyList(mGridView.getCount() == 0);
        }
    };

    private BottomMenu bottomMenu;
    private View layoutRoot;

    @Override
    protected void resetFilters() {
        super.resetFilters();
        queryForFirstPage();
    }

    @Override
    public void loadingViewShown() {
        makeSearchQuery(mPage + 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no phrase, no query runs and only the page event is sent; queryForFirstPage sends
        // that event itself in the other case.
        if (mSearchPhrase != null && mSearchPhrase.length() > 0) {
            queryForFirstPage();
        } else {
            Gemius.partialPageEvent("page_search");
        }
    }

    @Override
    public boolean onBackPressed() {
        // An open bottom menu takes the back press and is closed before the press reaches the
        // parent.
        if (bottomMenu != null && bottomMenu.isOpen()) {
            bottomMenu.close();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutRoot = inflater.inflate(R.layout.fragment_search, container, false);
        // A first creation reads the phrase from the arguments; a recreation reads the value that
        // onSaveInstanceState stored.
        if (savedInstanceState == null) {
            mSearchPhrase = getArguments().getString(ARG_SEARCH_PHRASE);
        } else {
            mSearchPhrase = savedInstanceState.getString(ARG_SEARCH_PHRASE);
        }
        swipeRefresh = (SwipeRefreshLayout) layoutRoot.findViewById(R.id.search_swipe_refresh_layout);
        mEmptyView = (LinearLayout) layoutRoot.findViewById(R.id.search_empty_layout);
        mGridView = (GridView) layoutRoot.findViewById(R.id.search_grid_view);
        mGridView.setOnItemClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
        initFilters(layoutRoot, 1);
        initAdLayout(layoutRoot);
        // Paging starts at 1, so the first reply builds a new adapter.
        mPage = 1;
        return layoutRoot;
    }

    @Override
    public void onFilterSubmit(FilterItem item) {
        super.onFilterSubmit(item);
        queryForFirstPage();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taps on rows of view type -2 do nothing, and the keyboard stays open.
        int itemType = adapter.getItemViewType(position);
        if (itemType == -2) {
            return;
        }

        ((BaseActivity) getActivity()).closeKeyboard();

        // An account row opens that account's files with folder id "0", the same value the
        // go-to-user menu entry uses.
        if (adapter instanceof SearchAccountsAdapter) {
            AccountsListItem item = ((SearchAccountsAdapter) adapter).getItem(position);
            Intent intent = new Intent(getActivity(), OtherFilesActivity.class);
            intent.putExtra("BaseTreeFragment_folderid", "0");
            intent.putExtra("BaseTreeFragment_foldername", item.getAccountName());
            intent.putExtra("BaseTreeFragmentuser_id", item.getAccountId());
            startActivity(intent);
        } else {
            // File results go through the list-click overload below, the same path that
            // BaseTreeAdapter calls directly.
            DownloadListItem clickedItem = (DownloadListItem) adapterView.getItemAtPosition(position);
            onItemClick(clickedItem, position);
        }
    }

    @Override
    public void onItemClick(DownloadListItem item, int position) {
        // The preview list holds only the previewable items, so under the all and extension
        // filters the tapped position is reduced by countUnsupportedPreviews' result. For example,
        // position 5 with a count of 2 opens index 3 of the filtered list.
        ArrayList<FileListItem> data = filterPreviewable(adapter.getAdapterData());
        int unsupported;

        switch (getFilter().getFiltersType()) {
            case TYPE_EXTENSION:
            case TYPE_ALL: {
                MediaType mimeType = item.getMediaType();
                switch (mimeType) {
                    case VIDEO:
                    case MUSIC:
                    case IMAGE:
                        unsupported = countUnsupportedPreviews(position, adapter.getAdapterData());
                        ((BaseMediaActivity) getAttachedActivity()).onItemSelect(data, position - unsupported);
                        break;
                    default:
                        openDialogFragment(DialogDownloadFile.class.getName(), item);
                        break;
                }
                break;
            }
            // The picture, music and video filters pass the position without that shift. Documents
            // always open the download dialog, and any other filter type does nothing.
            case TYPE_PICTURES:
            case TYPE_MUSIC:
            case TYPE_VIDEOS:
                ((BaseMediaActivity) getAttachedActivity()).onItemSelect(data, position);
                break;
            case TYPE_DOCUMENTS:
                openDialogFragment(DialogDownloadFile.class.getName(), item);
                break;
            default:
                break;
        }
    }

    @Override
    public void onListExtraButtonTapped(View view, final DownloadListItem item) {
        // A new menu is built for each tap and kept in bottomMenu so that onBackPressed can close
        // it. Three of the entries show a subtitle taken from the item.
        BottomMenu.Builder builder = new BottomMenu.Builder(layoutRoot);
        builder.addItem(MENU_SAVE, R.drawable.ic_bottom_zachomikuj, getContext().getString(R.string.menu_bottom_sheet_add_to_my_files));
        builder.addItem(MENU_GOTO_ACCOUNT, R.drawable.ic_bottom_goto_user, getContext().getString(R.string.menu_bottom_sheet_go_to_user_files), item.getOwnerName(), true);
        builder.addItem(MENU_GOTO_FOLDER, R.drawable.ic_bottom_goto_folder, getContext().getString(R.string.menu_bottom_sheet_go_to_directory), item.getFolderName(), true);
        builder.addItem(MENU_DOWNLOAD_FILE, R.drawable.ic_bottom_download, getContext().getString(R.string.menu_bottom_sheet_download_file), item.getFileFullName(), true);

        bottomMenu = builder.build();
        // A file shows its full name and size in the header; a folder shows only its folder name.
        if (item.isFile()) {
            bottomMenu.setTitle(item.getFileFullName());
            bottomMenu.setDescription(item.getFileSize());
        } else {
            bottomMenu.setTitle(item.getFolderName());
        }
        String thumbnailUrl = item.getSmallThumbUrl();
        int iconRessource = item.getIconId();
        // With a non-empty thumbnail URL the header gets both the URL and the icon; otherwise it
        // gets only the icon.
        if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
            bottomMenu.setHeaderImage(thumbnailUrl, iconRessource);
        } else {
            bottomMenu.setHeaderImage(iconRessource);
        }

        // The item is attached to the menu and handed back to onClick, which reads it from there.
        bottomMenu.setConnectedObject(item);
        bottomMenu.setListener(new BottomMenu.OnClickListener() {
            @Override
            public void onClick(int id, Object connectedObject) {
                DownloadListItem connectedItem = (DownloadListItem) connectedObject;
                switch (id) {
                    case MENU_SAVE:
                        saveItem(connectedItem);
                        break;
                    // The folder entry opens the item's folder in its owner's tree; the account
                    // entry opens the owner's files with folder id "0".
                    case MENU_GOTO_FOLDER:
                        Intent intentFolder = new Intent(getActivity(), OtherFilesActivity.class);
                        intentFolder.putExtra("BaseTreeFragment_folderid", connectedItem.getFolderId());
                        intentFolder.putExtra("BaseTreeFragment_foldername", connectedItem.getFolderName());
                        intentFolder.putExtra("BaseTreeFragmentuser_id", connectedItem.getOwnerId());
                        startActivity(intentFolder);
                        break;
                    case MENU_GOTO_ACCOUNT:
                        Intent intentUser = new Intent(getActivity(), OtherFilesActivity.class);
                        intentUser.putExtra("BaseTreeFragment_folderid", "0");
                        intentUser.putExtra("BaseTreeFragment_foldername", connectedItem.getOwnerName());
                        intentUser.putExtra("BaseTreeFragmentuser_id", connectedItem.getOwnerId());
                        startActivity(intentUser);
                        break;
                    case MENU_DOWNLOAD_FILE:
                        downloadFile(connectedItem);
                        break;
                }
            }
        });
        bottomMenu.open();
    }

    @Override
    public void onRefresh() {
        queryForFirstPage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that onCreateView can restore the phrase after recreation.
        outState.putString(ARG_SEARCH_PHRASE, mSearchPhrase);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.trackScreen(GAUtils.SCREEN.SEARCH);
        // A first page that onStop cancelled while loading is asked for again.
        if (searchRequest == null && swipeRefresh.isRefreshing()) {
            makeSearchQuery(1);
        }
    }

    @Override
    public void onStop() {
        // A running search is cancelled on stop, so its callbacks do not update views while the
        // fragment is stopped. onStart asks for a cancelled first page again.
        cancelSearchRequest();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A save still in flight is dropped, as its reply needs the attached fragment.
        cancelRequests();
        super.onDestroy();
    }

    /**
     * Page 1 or lower builds a new single-column account adapter and registers this fragment for
     * loading row callbacks; later pages are appended. The loading row stays visible while the
     * server reports another page, which is what drives loadingViewShown.
     */
    public void addSearchAccountsData(ArrayList<AccountsListItem> data, boolean isNextPageAvailable) {
        if (mPage <= 1) {
            mGridView.setNumColumns(1);
            adapter = new SearchAccountsAdapter(getAttachedActivity(), data);
            adapter.setLoadingItemVisibleListener(this);
            mGridView.setAdapter(adapter);
        } else {
            adapter.addData(data);
        }
        adapter.showLoading(isNextPageAvailable);
    }

    /**
     * Works like addSearchAccountsData, except that searchAdapterStrategy picks the adapter for
     * the filter and a non-empty first page also shows the tutorial.
     */
    public void addSearchData(ArrayList<DownloadListItem> data, boolean isNextPageAvailable) {
        if (mPage <= 1) {
            if (data.size() > 0) {
                showTutorial();
            }
            adapter = searchAdapterStrategy(data);
            adapter.setLoadingItemVisibleListener(this);
            mGridView.setAdapter(adapter);
        } else {
            adapter.addData(data);
        }
        adapter.showLoading(isNextPageAvailable);
    }

    public void queryForFirstPage() {
        queryForFirstPage(mSearchPhrase);
    }

    /**
     * Stores the phrase, then cancels any running search before asking for page 1. Without the
     * cancel, makeSearchQuery would see the busy request and drop the call.
     */
    public void queryForFirstPage(String phrase) {
        mSearchPhrase = phrase;
        ((BaseActivity) getAttachedActivity()).closeKeyboard();
        cancelSearchRequest();
        makeSearchQuery(1);
        Gemius.partialPageEvent("page_search");
    }

    private void cancelRequests() {
        if (saveRequest != null) {
            saveRequest.cancel();
        }
    }

    private void cancelSearchRequest() {
        if (searchRequest != null) {
            // Setting the field to null lets makeSearchQuery start again. onStart treats a null
            // request with the spinner still showing as a cancelled first page.
            searchRequest.cancel();
            searchRequest = null;
        }
    }

    /**
     * Safe to call when no dialog is showing; both save outcomes call it.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The activity's download takes a list, so the single item is wrapped in one.
     */
    private void downloadFile(DownloadListItem item) {
        BaseActivity activity = (BaseActivity) getActivity();
        ArrayList<DownloadListItem> list = new ArrayList<>();
        list.add(item);
        activity.download(list);
    }

    /**
     * Returns before touching mPage while a request is in flight, so the page number always
     * matches the running request. A null phrase or one of two characters or fewer only shows a
     * toast: "ab" is refused, while "abc" is searched.
     */
    private void makeSearchQuery(int page) {
        if (searchRequest != null) {
            return;
        }
        // mPage is set even when the phrase is then rejected as too short.
        mPage = page;
        String toSearch = mSearchPhrase;
        if (toSearch == null || toSearch.length() <= 2) {
            String toastText = getResources().getString(R.string.toast_phrase_to_short);
            Application.getInstance().showToast(toastText, true);
        } else {
            // The analytics label is "account search" for account searches; otherwise it says
            // whether a filter is enabled.
            String type = getFilter().isFilterEnabled() ? "with filters" : "without filters";
            GAUtils.sendEvent("Search", getFilter().getIsAccountSearch() ? "account search" : type, mSearchPhrase);
            // The account search flag chooses both the request type and its listener; a file
            // search also sends the current filter.
            if (getFilter().getIsAccountSearch()) {
                searchRequest = new GetSearchAccountsRequest(mSearchPhrase, mPage, accountsFoundListener);
            } else {
                searchRequest = new GetSearchRequest(mSearchPhrase, getFilter(), mPage, filesFoundListener);
            }
            RequestManager.getInstance().doRequest(searchRequest);
            // Only page 1 shows the pull spinner; later pages rely on the adapter's loading row.
            if (mPage == 1) {
                swipeRefresh.setRefreshing(true);
            }
        }
    }

    /**
     * Sends the save with the owner and file ids and shows a progress dialog. Cancelling that
     * dialog aborts the save through cancelRequests.
     */
    private void saveItem(DownloadListItem item) {
        GAUtils.sendEvent("Bottom Sheet", "Click saved to my files", item.getMediaType().getName());
        saveRequest = new PostSaveRequest(item.getOwnerId(), item.getFileId(), saveListener);
        showLoadingDialog();
        RequestManager.getInstance().doRequest(saveRequest);
    }

    /**
     * Starts from one column. The picture filter gets an auto-fit grid whose cell width comes from
     * the horizontal list padding, and a photo adapter with only the extra button listener; its
     * taps arrive through the grid's onItemClick. Every other filter gets a tree adapter that
     * reports row clicks to this fragment, with a custom icon size for videos.
     */
    private BasePagingAdapter<DownloadListItem> searchAdapterStrategy(ArrayList<DownloadListItem> data) {
        mGridView.setNumColumns(1);
        if (getFilter().getFiltersType() == FiltersType.TYPE_PICTURES) {
            int padding = (int) getResources().getDimension(R.dimen.padding_list_view_horizontal);
            int imageWidth = ScreenUtils.getImageCellWidth(padding);
            mGridView.setColumnWidth(imageWidth);
            mGridView.setNumColumns(GridView.AUTO_FIT);
            SearchPhotoAdapter photoAdapter = new SearchPhotoAdapter(getAttachedActivity(), data, imageWidth);
            photoAdapter.setExtraButtonListener(this);
            return photoAdapter;
        }
        BaseTreeAdapter<DownloadListItem> treeAdapter = new BaseTreeAdapter<>(getAttachedActivity());
        treeAdapter.newData(data);
        treeAdapter.setItemClickListener(this);
        treeAdapter.setExtraButtonListener(this);
        if (getFilter().getFiltersType() == FiltersType.TYPE_VIDEOS) {
            treeAdapter.setCustomIconSize(R.dimen.video_width, R.dimen.video_height);
        }
        return treeAdapter;
    }

    /**
     * Uses the default no-results message.
     */
    private void showErrorEmptyList(boolean isVisible) {
        showErrorEmptyList(isVisible, R.string.error_no_results);
    }

    private void showErrorEmptyList(boolean isVisible, int resId) {
        // The empty view and the grid always have opposite visibility; the icon is set again each
        // time and the text comes from resId.
        if (isVisible) {
            mEmptyView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
            ((ImageView) mEmptyView.findViewById(R.id.search_empty_icon))
                    .setImageResource(R.drawable.empty_search);
            ((TextView) mEmptyView.findViewById(R.id.search_empty_text)).setText(resId);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
        }
    }

    private void showLoadingDialog() {
        // An existing dialog is reused, but its cancel listener is attached again on each show.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialogFragment();
        }
        loadingDialog.setOnCancelListener(new BaseDialog.DialogCancelListener() {

            @Override
            public void onCancel(BaseDialog dialog) {
                cancelRequests();
            }
        });
        loadingDialog.show(getAttachedActivity().getSupportFragmentManager(), null);
    }

    /**
     * The tutorial is skipped on landscape tablets.
     */
    private void showTutorial() {
        if (!ScreenUtils.isTabletLandscape()) {
            String fragmentName = DialogTutorialMoreOptions.class.getName();
            showTutorialFragment(fragmentName, null);
        }
    }
}
