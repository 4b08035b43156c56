/*
 * Favorites screen on the shared media base that sets its title and search button, then pushes the
 * favorites fragment on a fresh start.
 */
package com.talrovel.activities;

import android.os.Bundle;

import com.talrovel.R;
import com.talrovel.fragments.FavoritesFragment;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.utils.Gemius;

public class FavoritesActivity extends BaseMediaActivity {

    // <editor-fold defaultstate="collapsed" desc="BaseActivity">

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.FAVORITES;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gemius.partialPageEvent("page_favorites");
        getToolbarManager().showSearchButton();
        setTitle(R.string.favorites_toolbal_title);

        // After recreation the restored fragment is reused, so none is pushed.
        if (savedInstanceState == null)
            getRightFragmentsManager().nextFragment(FavoritesFragment.class, null, true);
    }
    // </editor-fold>
}
