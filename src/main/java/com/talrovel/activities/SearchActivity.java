/*
 * Shows search results for a phrase given in the launch intent or in later intents. A fresh start
 * sends the launch intent through the same onNewIntent path that later intents take, which reuses
 * the current results fragment or pushes a new one. The toolbar search field shows the phrase, and
 * its text is saved so it survives recreation.
 */
package com.talrovel.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talrovel.R;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.SearchListFragment;
import com.talrovel.managers.ToolbarManager;

public class SearchActivity extends BaseMediaActivity {

    public static final String ARG_SEARCH_PHRASE = "search_phrase";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.base_fragment_frame).setBackgroundResource(R.color.background_secondary);

        ToolbarManager toolbarManager = getToolbarManager();
        toolbarManager.showSearchButton();

        // After recreation the phrase comes from the saved toolbar text, otherwise from the launch
        // intent.
        String searchPhrase;
        if (savedInstanceState != null) {
            searchPhrase = savedInstanceState.getString(ARG_SEARCH_PHRASE);
        } else {
            searchPhrase = getIntent().getStringExtra(ARG_SEARCH_PHRASE);
            // Calling onNewIntent directly makes the first phrase show results through the same
            // code as any later intent.
            onNewIntent(getIntent());
        }
        toolbarManager.openSearch(searchPhrase, false, true);
    }

    /**
     * An existing results fragment reruns its query from the first page; otherwise a new fragment
     * gets the phrase in its arguments.
     */
    private void showSearchFragmentForPhrase(String searchPhrase) {
        SearchListFragment fragment = getRightFragmentsManager().getCurrentFragment(SearchListFragment.class);
        if (fragment != null) {
            fragment.queryForFirstPage(searchPhrase);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("keySearchPhrase", searchPhrase);
            getRightFragmentsManager().nextFragment(SearchListFragment.class, bundle, false);
            // Called only when a new fragment has been pushed.
            restorePreviewFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String searchPhrase = intent.getStringExtra(ARG_SEARCH_PHRASE);
        // A missing extra becomes an empty string, so an intent without a phrase searches for "".
        if (searchPhrase == null) {
            searchPhrase = "";
        }
        showSearchFragmentForPhrase(searchPhrase);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves what is in the toolbar field rather than the original extra, so text typed after
        // launch is restored.
        outState.putString(ARG_SEARCH_PHRASE, getToolbarManager().getSearchText());
    }

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.HOME;
    }

}
