/*
 * Hosts the purchase screen and carries a one-time "auto buy subscription" flag from the launch
 * intent. onCreate pushes the purchase fragment on a fresh start. Each onStart tracks the screen
 * and rereads the flag, and code holding this activity reads the result through
 * getAutoBuySubscription.
 */
package com.talrovel.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talrovel.R;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.PurchaseFragment;
import com.talrovel.utils.GAUtils;
import com.talrovel.utils.Gemius;
import com.talrovel.z.views.BaseActivity;

public class PurchaseActivity extends BaseActivity {

    public static final String AUTO_BUY_SUBSCRIPTION_KEY = "auto_buy_subscription_key";

    /**
     * Holds the flag read on the latest onStart; false unless that start found the extra set.
     */
    private boolean autoBuySubscription = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gemius.partialPageEvent("page_purchase");
        getToolbarManager().showSearchButton();

        if (savedInstanceState != null) {
            return;
        }

        getRightFragmentsManager().nextFragment(PurchaseFragment.class, null, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.trackScreen(GAUtils.SCREEN.PAYMENTS);
        // The flag is read in onStart rather than onCreate, so it is refreshed each time the
        // screen becomes visible.
        readParams();
    }

    private void readParams() {
        // Reset first so a start without extras does not keep an earlier true value.
        autoBuySubscription = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            autoBuySubscription = extras.getBoolean(AUTO_BUY_SUBSCRIPTION_KEY, false);
            // The extra is removed after reading, so the flag holds for one start only: launched
            // with true, the first onStart gives true and later onStarts on the same intent give
            // false.
            getIntent().removeExtra(AUTO_BUY_SUBSCRIPTION_KEY);
        }
    }

    public boolean getAutoBuySubscription() {
        return autoBuySubscription;
    }

    @Override
    public int getFragmentFrameId() {
        return R.id.base_fragment_frame;
    }

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.PURCHASES;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }

}
