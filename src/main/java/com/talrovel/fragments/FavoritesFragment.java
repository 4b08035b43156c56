/*
 * Shows a paged list of favorite users, with pull to refresh and a loading row that fetches more
 * pages. getData sends one GetFavoritesRequest at a time through RequestManager and keeps it in
 * mRequest until onSuccess, onError or cancelRequest clears it. Page 1 replaces the adapter's data
 * and later pages are appended. The response decides whether the loading row stays. A request
 * still pending when state is saved is cancelled and sent again in onStart. Tapping a user opens
 * OtherFilesActivity on that user's files.
 */
package com.talrovel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrovel.R;
import com.talrovel.activities.OtherFilesActivity;
import com.talrovel.adapters.FavoritesAdapter;
import com.talrovel.interfaces.OnLoadingItemVisibleListener;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.managers.RequestManager;
import com.talrovel.modelsgson.Favorites;
import com.talrovel.modelsgson.Friend;
import com.talrovel.requestsgson.async.GetFavoritesRequest;

public class FavoritesFragment extends DialogSupportFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, RequestListener<Favorites>,
        OnLoadingItemVisibleListener {

    private FavoritesAdapter mAdapter;

    private LinearLayout mEmptyView;

    private SwipeRefreshLayout mSwipeRefresh;

    private GetFavoritesRequest mRequest;

    /**
     * Set when a pending request was dropped in onSaveInstanceState, so onStart can ask again.
     */
    private boolean mRestartOnStart;

    /**
     * The page of the request in flight or the last one sent; page 1 means a full reload.
     */
    private int mPageNumber = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);

        mEmptyView = (LinearLayout) v.findViewById(R.id.fragment_favorites_container_errors);
        ListView listView = (ListView) v.findViewById(R.id.fragment_favorites_listview);
        mSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.fragment_favorites_swipe_refresh_layout);

        listView.setOnItemClickListener(this);
        mSwipeRefresh.setOnRefreshListener(this);

        // The spinner shows for the first load, and the adapter starts with no data.
        mSwipeRefresh.setRefreshing(true);
        mAdapter = new FavoritesAdapter(getAttachedActivity(), null);
        mAdapter.setLoadingItemVisibleListener(this);
        listView.setAdapter(mAdapter);
        initAdLayout(v);
        // The first page is requested as soon as the view is built.
        getData(1);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get selected item
        Friend item = mAdapter.getItem(position);

        Intent intent = new Intent(getActivity(), OtherFilesActivity.class);
        // Opens the chosen user's files at folder id "0", passing the user's name and id.
        intent.putExtra("BaseTreeFragment_folderid", "0");
        intent.putExtra("BaseTreeFragment_foldername", item.name);
        intent.putExtra("BaseTreeFragmentuser_id", item.id);

        startActivity(intent);
    }

    @Override
    public void loadingViewShown() {
        // Called when the adapter's loading row appears. Example: after page 2 loads this asks for
        // page 3, and the call is ignored while a request is still running.
        getData(mPageNumber + 1);
    }

    @Override
    public void onRefresh() {
        // Cancelling first clears mRequest; without it getData would return early while a
        // next-page request is running.
        cancelRequest();
        getData(1);
    }

    public void getData(int pageNumber) {
        // Only one request runs at a time, and later calls are dropped, not queued.
        if (mRequest != null)
            return;

        mPageNumber = pageNumber;
        // The spinner is only for page 1; later pages rely on the adapter's loading row.
        if (mPageNumber == 1) {
            mSwipeRefresh.setRefreshing(true);
        }

        mRequest = new GetFavoritesRequest(mPageNumber, this);
        RequestManager.getInstance().doRequest(mRequest);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending request is dropped and its reference cleared, so a later getData is not
        // blocked. onStart asks for the same page again.
        mRestartOnStart = mRequest != null;
        cancelRequest();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mRestartOnStart) {
            mRestartOnStart = false;
            // Asks for the same page again: page 1 replaces the list, while other pages append.
            getData(mPageNumber);
        }
    }

    private void cancelRequest() {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    @Override
    public void onSuccess(Favorites response) {
        // Clearing the guard lets the next getData go through.
        mRequest = null;

        if (mPageNumber == 1) {
            mAdapter.newData(response.friends);
        } else {
            mAdapter.addData(response.friends);
        }

        // The loading row stays only while more pages exist, and its appearance triggers
        // loadingViewShown.
        mAdapter.showLoading(response.isNextPageAvailable);

        mSwipeRefresh.setRefreshing(false);

        checkForErrors();
    }

    @Override
    public void onError(int statusCode) {
        mRequest = null;

        mSwipeRefresh.setRefreshing(false);
        // Hiding the loading row stops further next-page loads; pull to refresh can still reload.
        mAdapter.showLoading(false);

        checkForErrors();
    }

    private void checkForErrors() {
        // The empty view shows only when the adapter holds no items, for example when page 1
        // failed or came back empty.
        mEmptyView.setVisibility(View.GONE);

        if (mAdapter.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }
}
