/*
 * Activity that finishes itself on every create while still setting up its layout and test
 * fragment like the other screens.
 */
package com.talrovel.activities;

import android.os.Bundle;

import com.talrovel.R;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.TestLabFragment;
import com.talrovel.z.views.BaseActivity;

public class TestLabActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only asks for the activity to close; the rest of onCreate still runs, including
        // pushing the fragment on a fresh start.
        finish();
        if (savedInstanceState != null) {
            return;
        }

        Bundle bundle = new Bundle();
        getRightFragmentsManager().nextFragment(TestLabFragment.class, bundle, true);
    }

    @Override
    public int getFragmentFrameId() {
        return R.id.base_fragment_frame;
    }

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.HOME;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

}
