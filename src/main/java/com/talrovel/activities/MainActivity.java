/*
 * Hosts the main screen: it inflates the layout, sets up the main toolbar and, on a fresh start,
 * places the search fragment in the container. startSearch packs parsed search results, the
 * next-page flag and the trimmed phrase into an intent for the results screen and launches it.
 */
package com.talrovel.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONObject;

import common.BaseActivity;
import common.ResourceIds;
import common.SearchFragment;
import common.SearchResultsActivity;
import common.SearchResultsJson;
import common.SearchResultsParser;
import common.ThemeHelper;

import pl.jalridex.mobile.R;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar(ResourceIds.ToolbarType.MAIN);

        // On recreation the framework restores the existing fragment, so adding it again here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            replaceFragment(SearchFragment.class.getName(), R.id.container, true);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recreating re-inflates the views so a changed theme takes effect.
        if(ThemeHelper.isThemeChanged()) {
            recreate();
        }
    }

    public final void startSearch(final JSONObject searchData, final String phrase) {
        Intent intent = new Intent(this, SearchResultsActivity.class);

        // With null data the results screen receives only the phrase, with no result list and no
        // next-page flag.
        if (searchData != null) {
            intent.putParcelableArrayListExtra("keySearchData", SearchResultsJson.parse(searchData, new SearchResultsParser(getBaseContext())));
            // A missing key defaults to false.
            intent.putExtra("IsNextPageAvailable", searchData.optBoolean("IsNextPageAvailable", false));
        }

        // phrase must be non-null; " shoes " is sent as "shoes".
        intent.putExtra("keySearchPhrase", phrase.trim());

        // Each addFlags call ORs into the flags already set, so all three apply together.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
