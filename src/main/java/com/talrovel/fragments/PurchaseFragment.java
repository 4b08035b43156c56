/*
 * Lists in-app products and one subscription from the billing service and starts a purchase when a
 * price is tapped. onCreateView shows a loading dialog and connects billing with this fragment as
 * state listener. Setup completion queries products and subscriptions, whose callbacks build
 * price-sorted product rows and the subscription block, and close the dialog. Each price view
 * carries its SkuDetails as a tag, which onClick reads to launch the purchase flow. While started,
 * the fragment listens on the EventBus: a finished purchase reloads both lists, and a purchases
 * update closes the dialog.
 */
package com.talrovel.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.talrovel.BuildConfig;
import com.talrovel.R;
import com.talrovel.activities.PurchaseActivity;
import com.talrovel.events.PurchaseFinish;
import com.talrovel.events.PurchasesUpdated;
import com.talrovel.interfaces.purchase.PurchaseManagerListener;
import com.talrovel.managers.BillingManager;
import com.talrovel.managers.RemoteConfigManager;
import com.talrovel.managers.SessionManager;
import com.talrovel.models.Product;
import com.talrovel.utils.FragmentsManager;
import com.talrovel.utils.GAUtils;
import com.talrovel.z.views.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment - wewnętrzna część activity PurchaseActivity (zakupy wewnątrz aplikacji).
 */
public class PurchaseFragment extends FragmentsManager.BkFragment implements PurchaseManagerListener, View.OnClickListener, BillingClientStateListener {

    private LinearLayout productsLayout;
    private TextView subscriptionPrice;
    private TextView subscriptionActive;
    private View subscriptionLayout;
    /**
     * Loading dialog shared by all callbacks; nulled after dismissal so repeated dismiss calls do
     * nothing.
     */
    private ProgressDialog progressDialog;

    private void addSkuProduct(LayoutInflater inflater, SkuDetails skuDetails) {
        // The regex strips one parenthesised group at the very end of the title, e.g. "Coins
        // (Shop)" becomes "Coins " with the space kept.
        String name = skuDetails.getTitle().replaceFirst("\\(([^\\)]+)\\)\\z", "");
        View view = inflater.inflate(R.layout.cell_product, productsLayout, false);
        TextView productName = (TextView) view.findViewById(R.id.product_name);
        TextView productPrice = (TextView) view.findViewById(R.id.product_price);
        productName.setText(name);
        productPrice.setText(skuDetails.getPrice().toUpperCase());
        productPrice.setOnClickListener(this);
        // The tag ties this price view to its product, so onClick knows what to buy.
        productPrice.setTag(skuDetails);
        productsLayout.addView(view);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void prepareSkuAutoBuySubscription(List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null && skuDetailsList.size() == 1) {
            PurchaseActivity activity = (PurchaseActivity) getAttachedActivity();
            if (activity != null && !activity.getAutoBuySubscription()) {

            }
        }
    }

    /**
     * Remote config can hide the whole subscription block; otherwise it shows only when exactly
     * one subscription comes back, with its price formatted into purchase_price_subscription.
     */
    private void prepareSkuSubscriptionView(List<SkuDetails> skuDetailsList) {
        if (!RemoteConfigManager.getInstance().isSubscriptionActRemote()) {
            subscriptionLayout.setVisibility(View.GONE);
            subscriptionPrice.setVisibility(View.GONE);
            return;
        }
        if (skuDetailsList != null && skuDetailsList.size() == 1) {
            SkuDetails presetSkuDetails = skuDetailsList.get(0);
            subscriptionLayout.setVisibility(View.VISIBLE);
            subscriptionPrice.setText(String.format(getContext().getString(R.string.purchase_price_subscription), presetSkuDetails.getPrice().toUpperCase()));
            // Same tag scheme as product rows, read by onClick.
            subscriptionPrice.setTag(presetSkuDetails);
        } else {
            subscriptionLayout.setVisibility(View.GONE);
        }
    }

    private void reloadProducts() {
        // Product ids come from BuildConfig; type "inapp" asks for one-time products.
        List<String> skuList = Arrays.asList(BuildConfig.IN_APP_PRODUCTS);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        BillingManager.instance.getProducts(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult result, @Nullable List<SkuDetails> skuDetailsList) {
                // Sorting runs before rows are built, so they appear cheapest first.
                sortSkuDetails(skuDetailsList);
                dismissProgressDialog();
                // Old rows are cleared so a reload after a purchase does not duplicate them; a
                // null list leaves the layout empty.
                productsLayout.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(getAttachedActivity());
                if (skuDetailsList == null) return;
                for (SkuDetails skuDetails : skuDetailsList) {
                    addSkuProduct(inflater, skuDetails);
                }
            }
        });
    }

    private void reloadSubscription() {
        List<String> skuList = Arrays.asList(BuildConfig.IN_APP_SUBSCRIPTIONS);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Type "subs" asks for subscriptions, not one-time products.
        params.setSkusList(skuList).setType("subs");
        BillingManager.instance.getProducts(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult result, @Nullable List<SkuDetails> skuDetailsList) {
                dismissProgressDialog();
                prepareSkuSubscriptionView(skuDetailsList);
                // Runs after prepareSkuSubscriptionView so it can swap the freshly shown price for
                // the active label.
                prepareSubscriptionVisible();
                prepareSkuAutoBuySubscription(skuDetailsList);
            }
        });
    }

    private void sortSkuDetails(List<SkuDetails> skuDetailsList) {
        if (skuDetailsList == null) return;
        Collections.sort(skuDetailsList, new Comparator<SkuDetails>() {
            @Override
            public int compare(SkuDetails o1, SkuDetails o2) {
                // Prices compare in micro-units, e.g. 990000 (0.99) sorts before 4990000 (4.99).
                return Long.compare(o1.getPriceAmountMicros(), o2.getPriceAmountMicros());
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A disconnect only closes the loading dialog so the screen is not left blocked.
        dismissProgressDialog();
    }

    /**
     * Both lists are requested whatever the setup result code is.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        BillingManager.instance.queryP();
        reloadProducts();
        reloadSubscription();
    }

    @Override
    public void onClick(View v) {
        // Views without a SkuDetails tag, such as the subscription price when no single
        // subscription came back, are ignored.
        SkuDetails skuDetails = (SkuDetails) v.getTag();
        if (skuDetails == null) return;
        // The analytics event carries the SKU and is sent before the purchase flow starts.
        GAUtils.sendEvent("Purchase", "PurchaseActivity", skuDetails.getSku());
        BaseActivity activity = (BaseActivity) getAttachedActivity();
        int id = v.getId();
        // Only the product row price and the subscription price launch a purchase.
        if (id == R.id.product_price || id == R.id.purchase_subscription_price) {
            BillingManager.instance.buyProduct(activity, skuDetails);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase, container, false);
        productsLayout = view.findViewById(R.id.purchase_products);
        subscriptionLayout = view.findViewById(R.id.purchase_subscription_layout);
        subscriptionPrice = view.findViewById(R.id.purchase_subscription_price);
        subscriptionActive = view.findViewById(R.id.purchase_subscription_active);
        subscriptionPrice.setOnClickListener(this);
        // The dialog is created only if none is open, so a recreated view does not stack a second
        // one.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), "", getContext().getString(R.string.dialog_loading));
        }
        // This fragment is the billing state listener, so onBillingSetupFinished loads the lists
        // and a disconnect closes the loading dialog. Connected after the dialog shows: without the
        // store the library answers at once, and its answers close the dialog.
        BillingManager.instance.billingConnect(this);

        TextView footerTextView = view.findViewById(R.id.purchase_products_footer);
        String footerHTML = getContext().getString(R.string.purchase_footer_transfer);
        // The #URL# placeholder in the footer string is replaced before HTML parsing turns it into
        // a link.
        footerHTML = footerHTML.replace("#URL#", "http://service.example/action/transfer/info");
        footerTextView.setText(Html.fromHtml(footerHTML));
        return view;
    }

    @Override
    public void onGetProductError() {
        dismissProgressDialog();
    }

    @Override
    public void onGetProducts(ArrayList<Product> productList, ArrayList<Product> deprecatedProductList) {

    }

    /**
     * Delivered on the main thread because the reload callbacks touch views; a finished purchase
     * refreshes prices and subscription state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PurchaseFinish ev) {
        reloadProducts();
        reloadSubscription();
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.trackScreen(GAUtils.SCREEN.PAYMENTS);
        // Registration lasts from onStart to onStop, so events only arrive while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void prepareSubscriptionVisible() {
        if (!RemoteConfigManager.getInstance().isSubscriptionActRemote()) {
            subscriptionLayout.setVisibility(View.GONE);
            subscriptionPrice.setVisibility(View.GONE);
            return;
        }
        // A session with unlimited transfer shows the active label instead of the price.
        if (SessionManager.getInstance().isUnlimitedTransfer()) {
            subscriptionPrice.setVisibility(View.GONE);
            subscriptionActive.setVisibility(View.VISIBLE);
        } else {
            subscriptionPrice.setVisibility(View.VISIBLE);
            subscriptionActive.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PurchasesUpdated ev) {
        dismissProgressDialog();
    }

}
