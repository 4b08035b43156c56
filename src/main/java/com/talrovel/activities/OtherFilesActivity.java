/*
 * Other-files screen on the shared media base that forwards its launch extras to the list fragment
 * on a fresh start.
 */
package com.talrovel.activities;

import android.os.Bundle;

import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.OtherFilesListFragment;
import com.talrovel.utils.Gemius;

public  class OtherFilesActivity extends BaseMediaActivity {

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarManager().showSearchButton();
        Gemius.partialPageEvent("page_other_files");

        // The launching intent's extras become the list fragment's arguments unchanged.
        if (savedInstanceState == null)
            getRightFragmentsManager().nextFragment(OtherFilesListFragment.class, getIntent().getExtras(), true);
    }
}
