/*
 * Shows the user's saved files in a paged list. GetSavedRequest fetches one page at a time;
 * onSuccess replaces the list for page 1 and appends later pages, and the adapter's loading item
 * asks for the next page when it scrolls into view. mRequest holds the single in-flight request
 * and also acts as a lock, so doRequest does nothing while a page is pending. Swipe-to-refresh
 * cancels any pending request and starts again from page 1. Tapping a media item hands the
 * previewable items to the host activity, other items open a download dialog, and each row's extra
 * button opens a bottom menu.
 */
package com.talrovel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.talrovel.R;
import com.talrovel.activities.OtherFilesActivity;
import com.talrovel.adapters.BaseTreeAdapter;
import com.talrovel.enums.MediaType;
import com.talrovel.fragments.dialog.DialogDownloadFile;
import com.talrovel.interfaces.ListItemClickListener;
import com.talrovel.interfaces.OnListItemExtraButtonListener;
import com.talrovel.interfaces.OnLoadingItemVisibleListener;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.interfaces.fragments.ItemSelectFragmentListener;
import com.talrovel.managers.RequestManager;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.FileListItem;
import com.talrovel.requestsgson.async.GetSavedRequest;
import com.talrovel.utils.BottomMenu;
import com.talrovel.utils.GAUtils;
import com.talrovel.z.views.BaseActivity;

import java.util.ArrayList;

public class SavedFilesListFragment extends DialogSupportFragment
		implements SwipeRefreshLayout.OnRefreshListener,
		OnListItemExtraButtonListener<DownloadListItem>, ListItemClickListener<DownloadListItem>,
		RequestListener<GetSavedRequest.SavedResult>, OnLoadingItemVisibleListener {

	/**
	 * Ids passed to the bottom menu builder and compared again in its click listener, so each id
	 * must stay unique within the menu.
	 */
	private static final int MENU_GOTO_ACCOUNT = 0;
	private static final int MENU_DOWNLOAD_FILE = 1;

    /**
     * Pending page request, or null when none is running; doRequest refuses to start another while
     * this is set.
     */
    private GetSavedRequest mRequest;
    private LinearLayout mEmptyView;
    private BaseTreeAdapter<DownloadListItem> mAdapter;
    private ItemSelectFragmentListener mItemSelectListener;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Page most recently requested; onSuccess reads it to choose between replacing and appending
     * the list.
     */
    private int mPage = 1;

	private View viewRoot;
	/**
	 * Last bottom menu built; kept so back presses and onStop can close it.
	 */
	private BottomMenu menu;


    private void cancelRequest() {
        // Clearing mRequest lets the next doRequest call go ahead instead of returning early.
        Request request = mRequest;
        if (request != null) {
            request.cancel();
            mRequest = null;
        }
    }

    private void checkForErrorsAndExtras(ArrayList<DownloadListItem> items) {
        // The view is hidden first, so a later non-empty page 1 removes an empty state shown
        // earlier; null (passed by onError) shows it the same as an empty list.
        mEmptyView.setVisibility(View.GONE);

        if (items == null || items.size() < 1) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void doRequest(int page) {
        // Drops overlapping calls, for example repeated loadingViewShown callbacks while a page is
        // still loading.
        if (mRequest != null) {
            return;
        }

        if (page == 1) {
            //first call - show loading bar.
            swipeRefresh.setRefreshing(true);
        }

        // mPage is set before sending, so it matches the page the response belongs to.
        mPage = page;
        mRequest = new GetSavedRequest(mPage, this);
        RequestManager.getInstance().doRequest(mRequest);
    }

    @Override
    public void loadingViewShown() {
        // With mPage at 2, the next request asks for page 3.
        doRequest(mPage + 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement ItemSelectFragmentListener, or this cast throws.
        mItemSelectListener = (ItemSelectFragmentListener) getActivity();
        doRequest(1);
    }

	@Override
	public boolean onBackPressed() {
		// Returning true consumes the back press, so it only closes the menu.
		if (menu !=  null && menu.isOpen()) {
			menu.close();
			return true;
		}

		return false;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_saved_files, container, false);

		viewRoot = root;
        mEmptyView = (LinearLayout) root.findViewById(R.id.container_errors);
        ListView listView = (ListView) root.findViewById(R.id.data_container);
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.saved_files_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);


        mAdapter = new BaseTreeAdapter<>(getAttachedActivity());
        mAdapter.setExtraButtonListener(this);
		mAdapter.setItemClickListener(this);
        mAdapter.setLoadingItemVisibleListener(this);
        listView.setAdapter(mAdapter);

		// initAdLayout is called once the list views are found and before the root is returned.
		initAdLayout(root);

        return root;
    }

    @Override
    public void onError(int statusCode) {
        // Clearing mRequest at the end lets a refresh or the loading item retry.
        swipeRefresh.setRefreshing(false);
        mAdapter.showLoading(false);
        checkForErrorsAndExtras(null);
        mRequest = null;
    }

    @Override
    public void onRefresh() {
        // Cancelling first clears mRequest; otherwise the page 1 request would be skipped while
        // another page is pending.
        cancelRequest();
        doRequest(1);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.trackScreen(GAUtils.SCREEN.SAVED_FILES);
        // A first page that was cancelled in onStop is requested again.
        if (mPage < 1) {
            doRequest(1);
        }
    }

    @Override
    public void onStop() {
        // Cancelling here stops a pending request from delivering results after the fragment
        // stops. mPage steps back so that the cancelled page is requested again later.
        if (mRequest != null) {
            // mPage must be decremented before cancelRequest, which nulls mRequest. A pending page
            // 1 leaves mPage at 0, which onStart checks; a pending page 3 leaves 2, so the loading
            // item asks for page 3 again.
            mPage--;
        }
        cancelRequest();
        if (menu != null) {
			menu.close();
		}

        super.onStop();
    }

	@Override
	public void onItemClick(DownloadListItem item, int position) {
		ArrayList<FileListItem> previewableFiles = filterPreviewable(mAdapter.getAdapterData());
		MediaType mediaType = item.getMediaType();

		switch (mediaType) {
			case VIDEO :
			case MUSIC :
			case IMAGE :
				// The preview list leaves out some adapter items, so the tapped position is
				// shifted by the count from countUnsupportedPreviews; with a count of 1 at
				// position 2, the host receives index 1.
				int correction = countUnsupportedPreviews(position, mAdapter.getAdapterData());
				mItemSelectListener.onItemSelect(previewableFiles, position - correction);
				break;
			default:
				openDialogFragment(DialogDownloadFile.class.getName(), item);
		}
	}

    @Override
    public void onListExtraButtonTapped(View view, final DownloadListItem item) {

		BottomMenu.Builder builder = new BottomMenu.Builder(viewRoot);

		// The go-to-account entry appears only when both the account id and the account name are
		// present.
		if (item.getSourceAccountId() != null && item.getSourceAccountName() != null) {
			builder.addItem(
					MENU_GOTO_ACCOUNT,
					R.drawable.ic_bottom_goto_user,
					getContext().getString(R.string.menu_bottom_sheet_go_to_user_files),
					item.getSourceAccountName(),
					true
			);
		}

		builder.addItem(
				MENU_DOWNLOAD_FILE,
				R.drawable.ic_bottom_download,
				getContext().getString(R.string.menu_bottom_sheet_download_file),
				item.getFileFullName(),
				true
		);

		menu = builder.build();

		if (item.isFile()) {
			menu.setTitle(item.getFileFullName());
			menu.setDescription(item.getFileSize());
		} else {
			menu.setTitle(item.getFolderName());
		}

		String imageUrl = item.getSmallThumbUrl();
		int imageId = item.getIconId();

		// The thumbnail URL is used only when it is non-null and non-empty; otherwise the header
		// shows just the icon resource.
		if (imageUrl != null && imageUrl.length() > 0) {
			menu.setHeaderImage(imageUrl, imageId);
		} else {
			menu.setHeaderImage(imageId);
		}

		// The listener below gets the item back through this connected object, not from the
		// enclosing method.
		menu.setConnectedObject(item);
		menu.setListener(new BottomMenu.OnClickListener() {
			@Override
			public void onClick(int id, Object obj) {
				DownloadListItem item = (DownloadListItem) obj;

				if (id == MENU_GOTO_ACCOUNT) {
					Intent intent = new Intent(getActivity(), OtherFilesActivity.class);
					intent.putExtra("BaseTreeFragment_folderid", "0");
					intent.putExtra("BaseTreeFragment_foldername", item.getSourceAccountName());
					intent.putExtra("BaseTreeFragmentuser_id", item.getSourceAccountId());
					startActivity(intent);
				} else if (id == MENU_DOWNLOAD_FILE) {
					SavedFilesListFragment.this.downloadFile(item);
				}
			}
		});

		menu.open();
    }

	private void downloadFile(DownloadListItem item) {

		// The host activity must be a BaseActivity; the single item is wrapped in a list for its
		// download call.
		BaseActivity activity = (BaseActivity) getActivity();
		ArrayList<DownloadListItem> items = new ArrayList<DownloadListItem>();
		items.add(item);

		activity.download(items,true);
	}

    @Override
    public void onSuccess(GetSavedRequest.SavedResult response) {
        swipeRefresh.setRefreshing(false);
        // mRequest is cleared before showLoading, so the loading item's callback can start the
        // next page right away.
        mRequest = null;
        mAdapter.showLoading(response.isNextPageAvailable);

        // Only page 1 decides the empty state and replaces old data, for example after a refresh;
        // later pages are appended.
        if (mPage == 1) {
            checkForErrorsAndExtras(response.data);
            mAdapter.newData(response.data);
        } else {
            mAdapter.addData(response.data);
        }
    }
}
