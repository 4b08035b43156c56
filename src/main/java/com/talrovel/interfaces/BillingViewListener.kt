/*
 * Callbacks a screen implements to get raw purchase updates, dialogs given as string resource IDs,
 * and the end of buying.
 */
package com.talrovel.interfaces

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

interface BillingViewListener {
    fun onPurchasesUpdated(billingResult: BillingResult?, purchases: List<Purchase>?)

    fun onPurchasesUpdatedMessage(title: Int, message: Int)

    fun onEndOfBuyProcess()

    fun onSendPaymentToBackendError(error: Int)
}
