/*
 * Wraps a Play Billing client so the app can connect, query products, launch purchases tagged with
 * the session user id, and process purchase results. Results come in through onPurchasesUpdated.
 * The view listener hears about them first, then each PURCHASED purchase is posted to the backend
 * through RequestManager. After the backend accepts it, the purchase is acknowledged or consumed
 * and endOfBuyFlow updates the session and the listeners. The callbacks reach the client through
 * the companion instance, so create must have run before any backend reply arrives. Listeners are
 * registered with an owner string, so only that owner can remove them.
 */
package com.talrovel.managers

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.talrovel.R
import com.talrovel.interfaces.BillingViewListener
import com.talrovel.interfaces.RequestListener
import com.talrovel.interfaces.purchase.PurchaseUpdateTransferInfoListener
import com.talrovel.requestsgson.async.PostPayment
import com.talrovel.requestsgson.async.PostPayment.PaymentResponse
import com.microsoft.appcenter.crashes.Crashes

/**
 * The PurchasesUpdatedListener passed in is the one the Play client calls with purchase results;
 * this class's onPurchasesUpdated has the same shape but is a separate entry point.
 */
class BillingManager(context: Context, listener: PurchasesUpdatedListener) {

    /**
     * Told through onTransferChange at the end of every completed buy flow; the owner string
     * decides who may remove it.
     */
    private var transferInfoListener: PurchaseUpdateTransferInfoListener? = null
    private var transferInfoListenerOwner: String? = null
    /**
     * Every UI report in this class goes through this listener, and each call is skipped when none
     * is registered.
     */
    private var billingViewListener: BillingViewListener? = null
    private var billingViewListenerOwner: String? = null

    /**
     * Pending support is enabled, so purchases can arrive in PENDING state; handlePurchase reports
     * those to the user instead of sending them to the backend.
     */
    private var billingClient: BillingClient =
            BillingClient.newBuilder(context)
                         .setListener(listener)
                         .enablePendingPurchases()
                         .build()

    companion object {

        // Reading this before create has run throws UninitializedPropertyAccessException.
        lateinit var instance: BillingManager

        @JvmStatic
        fun create(context: Context, listener: PurchasesUpdatedListener): BillingManager {
            instance = BillingManager(context, listener)
            return instance
        }

    }

    /**
     * Connecting is asynchronous; its outcome reaches connectionListener, and the other billing
     * calls here depend on a ready connection.
     */
    fun billingConnect(connectionListener: BillingClientStateListener) {
        billingClient.startConnection(connectionListener)
    }

    /**
     * Product details are delivered later to skuDetailsResponseListener, not returned.
     */
    fun getProducts(skuDetailsParams: SkuDetailsParams,
                    skuDetailsResponseListener: SkuDetailsResponseListener) {
        billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailsResponseListener)
    }

    /**
     * The returned result covers only launching the flow; the purchase outcome arrives later
     * through the client's PurchasesUpdatedListener.
     */
    fun buyProduct(activity: Activity, skuDetails: SkuDetails) {

        val billingFlowParams: BillingFlowParams =
                BillingFlowParams.newBuilder()
                                 .setSkuDetails(skuDetails)
                                 .setObfuscatedAccountId(SessionManager.getInstance().userId)
                                 .build()

        val billingResult: BillingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

        // A failed launch is only tracked with the user id; the view listener is not told.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {

            Crashes.trackError(Exception(
                    "buyProduct responseCode != BillingClient.BillingResponseCode.OK" +
                            ". U: " + SessionManager.getInstance().userId))

        }

    }

    /**
     * Re-sends purchases the client still reports as PURCHASED but not acknowledged, for example
     * ones whose backend post, acknowledge or consume did not finish. Subscriptions are checked
     * first, then in-app products. A PENDING purchase is skipped here, while a PURCHASED one with
     * isAcknowledged false goes to sendPaymentToBackend.
     */
    fun queryP() {

        val subscriptionPurchasesQueryResult: Purchase.PurchasesResult =
                billingClient.queryPurchases(BillingClient.SkuType.SUBS)

        // A null list means there is nothing to re-send for this type.
        if (subscriptionPurchasesQueryResult.purchasesList != null) {

            subscriptionPurchasesQueryResult.purchasesList?.forEach { purchase ->

                Log.i("zzz", purchase.purchaseState.toString())

                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAcknowledged) {

                    sendPaymentToBackend(purchase)

                }

            }

        }

        // Same rule as for subscriptions, applied to one-time products.
        val productPurchasesQueryResult: Purchase.PurchasesResult =
                billingClient.queryPurchases(BillingClient.SkuType.INAPP)

        if (productPurchasesQueryResult.purchasesList != null) {

            productPurchasesQueryResult.purchasesList?.forEach { purchase ->

                Log.i("zzz", purchase.purchaseState.toString())

                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAcknowledged) {

                    sendPaymentToBackend(purchase)

                }

            }

        }

    }

    /**
     * The consume result and token are delivered to consumeListener.
     */
    fun consumePurchase(purchaseToken: String, consumeListener: ConsumeResponseListener) {
        billingClient.consumeAsync(ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchaseToken)
                                                .build(),
                consumeListener
        )
    }

    /**
     * Only the purchase token is used; the outcome goes to the given listener.
     */
    fun acknowledgePurchase(purchase: Purchase,
                            acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener) {
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                                                   .setPurchaseToken(purchase.purchaseToken)
                                                                   .build(),
                acknowledgePurchaseResponseListener
        )
    }

    /**
     * The view listener always gets the raw result before any branch runs, so it sees
     * cancellations and failures too.
     */
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {

        if (billingViewListener != null)
            billingViewListener!!.onPurchasesUpdated(billingResult, purchases)

        // OK with a null or empty list does not match here and falls through to the final else. It
        // gets the generic dialog_error_message_purchase message.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null && purchases.isNotEmpty()) {

            for (purchase: Purchase in purchases) {

                handlePurchase(purchase)

            }

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {

            // The user cancelled the purchase flow; nothing to report.

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            // The user already owns the item, so the dialog points them to contact support rather
            // than retrying.
            if (billingViewListener != null)
                billingViewListener!!.onPurchasesUpdatedMessage(
                        R.string.dialog_purchase_title,
                        R.string.dialog_error_message_purchase_contact)

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ERROR) {

            if (billingViewListener != null)
                billingViewListener!!.onPurchasesUpdatedMessage(
                        R.string.dialog_purchase_title,
                        R.string.dialog_error_message_purchase_general)

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {

            if (billingViewListener != null)
                billingViewListener!!.onPurchasesUpdatedMessage(
                        R.string.dialog_purchase_title,
                        R.string.dialog_error_message_purchase_not_support)

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {

            // BILLING_UNAVAILABLE and every code not listed above, such as SERVICE_UNAVAILABLE,
            // show the same dialog_error_message_purchase text.
            if (billingViewListener != null)
                billingViewListener!!.onPurchasesUpdatedMessage(
                        R.string.dialog_purchase_title,
                        R.string.dialog_error_message_purchase)

        } else {

            if (billingViewListener != null)
                billingViewListener!!.onPurchasesUpdatedMessage(
                        R.string.dialog_purchase_title,
                        R.string.dialog_error_message_purchase)

        }

    }

    /**
     * PURCHASED goes to the backend and PENDING only shows a message; any other state is ignored.
     * A pending purchase is not sent now, but queryP can pick it up once its state becomes
     * PURCHASED.
     */
    private fun handlePurchase(purchase: Purchase) {

        when (purchase.purchaseState) {

            Purchase.PurchaseState.PURCHASED -> sendPaymentToBackend(purchase)

            Purchase.PurchaseState.PENDING -> {

                if (billingViewListener != null)
                    billingViewListener!!.onPurchasesUpdatedMessage(
                            R.string.dialog_purchase_title,
                            R.string.dialog_penging_message_purchase)

            }

        }

    }

    /**
     * The backend gets the purchase's original JSON and signature. Only after it accepts them is
     * the purchase acknowledged or consumed. If the post fails, the purchase stays unacknowledged
     * and queryP will try it again.
     */
    private fun sendPaymentToBackend(purchase: Purchase) {

        val paymentRequest =
                PostPayment(purchase.originalJson,
                        purchase.signature,
                        object : RequestListener<PaymentResponse> {
                            override fun onSuccess(response: PaymentResponse?) {
                                // A purchase that is already acknowledged, or a null response,
                                // skips acknowledge and consume and goes straight to endOfBuyFlow.
                                if (!purchase.isAcknowledged
                                        && response != null) {
                                    // Auto-renewing purchases are acknowledged and kept.
                                    // Non-auto-renewing ones, which include all one-time products,
                                    // are consumed so they can be bought again.
                                    if (purchase.isAutoRenewing) {
                                        BillingManager.instance
                                                .acknowledgePurchase(purchase,
                                                        object : AcknowledgePurchaseResponseListener {
                                                            override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                                                                // Only an OK acknowledge ends the flow; on failure
                                                                // nothing reaches the listeners, and the purchase
                                                                // stays unacknowledged for queryP.
                                                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                                                    endOfBuyFlow(response)
                                                                } else {
                                                                    // handle error
                                                                    Crashes.trackError(Exception("Cannot acknowledge purchase" +
                                                                            ". U: " + SessionManager.getInstance().userId))
                                                                }
                                                            }
                                                        })
                                    } else { // Consume
                                        BillingManager.instance
                                                .consumePurchase(purchase.purchaseToken,
                                                        object : ConsumeExtraResponseListener(response) {
                                                            override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
                                                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                                                    // A failed consume is only tracked, so the view
                                                                    // listener never gets onEndOfBuyProcess for this
                                                                    // purchase.
                                                                    endOfBuyFlow(response)
                                                                } else {
                                                                    // handle error
                                                                    Crashes.trackError(Exception("Cannot consume purchase" +
                                                                            ". U: " + SessionManager.getInstance().userId))
                                                                }
                                                            }
                                                        }
                                                )
                                    }
                                } else {
                                    endOfBuyFlow(response)
                                }
                            }

                            // Stores the account transfer in the session when one is present, then
                            // tells the transfer listener and then the view listener. A null
                            // result skips only the session step.
                            private fun endOfBuyFlow(result: PaymentResponse?) {
                                if (result?.accountTransfer != null)
                                    SessionManager.getInstance().setAvailableTransfer(result?.accountTransfer!!)
                                if (transferInfoListener != null)
                                    transferInfoListener!!.onTransferChange()
                                if (billingViewListener != null)
                                    billingViewListener!!.onEndOfBuyProcess()
                            }

                            override fun onError(error: Int) {

                                // Error code 1 is tracked and also shown to the user as a
                                // validation failure; any other code is only tracked, with no
                                // dialog.
                                if (error == 1) {
                                    Crashes.trackError(Exception("Backend cannot validate payment request" +
                                            ". U: " + SessionManager.getInstance().userId))
                                    if (billingViewListener != null)
                                        billingViewListener!!.onPurchasesUpdatedMessage(
                                                R.string.dialog_purchase_title,
                                                R.string.toast_error_purchase_can_not_validate)
                                } else {
                                    Crashes.trackError(Exception("Send Payment To Backend Error" +
                                            ". U: " + SessionManager.getInstance().userId))
                                }
                            }

                        })

        // The backend reply arrives later on the listener built above; nothing here waits for it.
        RequestManager.getInstance().doRequest(paymentRequest)

    }

    /**
     * Replaces any earlier listener and owner, so only one view listener is active at a time.
     */
    fun setBillingViewListener(billingViewListener: BillingViewListener?, owner: String) {
        this.billingViewListener = billingViewListener
        billingViewListenerOwner = owner
    }

    /**
     * Clears the listener only when the owner matches. If A registers, then B, a later removal by
     * A is ignored and B keeps receiving. The stored owner is not reset, so a second removal by
     * the same owner just clears the field again.
     */
    fun removeBillingViewListener(owner: String?) {
        if (billingViewListenerOwner == null) {
            return
        }
        if (owner == billingViewListenerOwner) {
            billingViewListener = null
        }
    }

    /**
     * Same single-slot rule as the view listener: a new registration replaces the old one and its
     * owner.
     */
    fun setTransferInfoListener(listener: PurchaseUpdateTransferInfoListener?, owner: String) {
        transferInfoListener = listener
        transferInfoListenerOwner = owner
    }

    /**
     * Same owner check as removeBillingViewListener: a mismatched or null owner leaves the current
     * listener in place.
     */
    fun removeTransferInfoListener(owner: String?) {
        if (transferInfoListenerOwner == null) {
            return
        }
        if (owner == transferInfoListenerOwner) {
            transferInfoListener = null
        }
    }

    /**
     * A consume callback that also holds the backend PaymentResponse, so the response is on hand
     * when consumption finishes.
     */
    abstract class ConsumeExtraResponseListener : ConsumeResponseListener {

        var result: PaymentResponse

        constructor(result: PaymentResponse) {
            this.result = result
        }

    }

}
