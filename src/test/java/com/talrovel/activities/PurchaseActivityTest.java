/*
 * Exercises the purchase screen with no store connected, so product rows stay empty. Purchase
 * results are injected straight into BillingManager.instance as if the store had sent them. Each
 * store answer is judged by the dialog it leaves showing, and the server's subscriptionsEnabled
 * switch is checked for hiding the subscription price. The fresh-app rule resets the app around
 * each test.
 */
package com.talrovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.managers.BillingManager;
import com.talrovel.managers.RemoteConfigManager;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @Rule
    public final TestRule fresh = ServerData.freshApp();

    /**
     * Makes a new account and logs it in, taps the purchase entry in the navigation, and starts
     * the activity that tap queued.
     */
    private static Activity purchaseScreen(String name) {
        AppRun.account(name, "secret123");
        Activity home = AppRun.logIn(name, "secret123");
        home.findViewById(R.id.navigation_purchase).performClick();
        return AppRun.start(shadowOf(home).getNextStartedActivity());
    }

    /** What the store would hand the app for a finished purchase: state 0 (purchased) or 4 (pending). */
    private static void storeReports(int code, int purchaseState) throws JSONException {
        // Only purchaseState varies between calls; the product is fixed to 1gb and acknowledged is
        // false.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"pl.jalridex.mobile\",\"productId\":\"1gb\","
                + "\"purchaseTime\":1,\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"token\",\"acknowledged\":false}", "c2lnbmF0dXJl");
        BillingManager.instance.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), Collections.singletonList(purchase));
    }

    /**
     * Returns null both when no dialog was ever shown and when the latest one has been dismissed,
     * so callers can wait on it and tell no message from a message.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void withoutTheStoreNoProductShowsAndARefusedReceiptShowsTheCodesMessage() throws JSONException {
        Activity screen = purchaseScreen("buyer");
        AppRun.idle();
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.purchase_products)).getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.purchase_subscription_layout).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog is gone
        Spanned footer = (Spanned) ((TextView) screen.findViewById(R.id.purchase_products_footer)).getText();
        assertEquals("http://service.example/action/transfer/info", footer.getSpans(0, footer.length(), URLSpan.class)[0].getURL());

        // An OK purchased result goes on to validation, which is refused here. The
        // can-not-validate dialog shows, no success toast appears, and the transfer header keeps
        // its 1.00 GB.
        storeReports(BillingResponseCode.OK, 0);
        AppRun.waitUntil(() -> dialogMessage() != null);
        assertEquals(screen.getString(R.string.toast_error_purchase_can_not_validate), dialogMessage());
        assertNotEquals(screen.getString(R.string.toast_purchase_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("1.00 GB", ((TextView) screen.findViewById(R.id.navigation_header_transfer)).getText().toString());
    }

    @Test
    public void theStoresOtherAnswersShowTheirMessagesAndSendNothing() throws JSONException {
        Activity screen = purchaseScreen("otherbuyer");
        // A cancel is silent, so after idling no dialog is showing. Each later call replaces the
        // latest dialog, so every assertion reads the message for the answer just sent.
        storeReports(BillingResponseCode.USER_CANCELED, 0);
        AppRun.idle();
        assertNull(dialogMessage());
        storeReports(BillingResponseCode.OK, 4);
        assertEquals(screen.getString(R.string.dialog_penging_message_purchase), dialogMessage());
        storeReports(BillingResponseCode.ITEM_ALREADY_OWNED, 0);
        assertEquals(screen.getString(R.string.dialog_error_message_purchase_contact), dialogMessage());
        storeReports(BillingResponseCode.BILLING_UNAVAILABLE, 0);
        assertEquals(screen.getString(R.string.dialog_error_message_purchase), dialogMessage());
    }

    @Test
    public void theServersModulesTurnTheSubscriptionOff() {
        BackendServer server = AppRun.server(0);
        // The switch lives on the server object returned by AppRun.server(0), so finally turns it
        // back on even when an assertion fails.
        server.subscriptionsEnabled = false;
        try {
            Activity screen = purchaseScreen("flagbuyer");
            // The remote config has to pick up the switch first. Restarting the screen with its
            // own intent then builds the layout from the new value.
            AppRun.waitUntil(() -> !RemoteConfigManager.getInstance().isSubscriptionActRemote());
            screen = AppRun.start(screen.getIntent());
            AppRun.idle();
            assertEquals(View.GONE, screen.findViewById(R.id.purchase_subscription_price).getVisibility());
        } finally {
            server.subscriptionsEnabled = true;
        }
    }
}
