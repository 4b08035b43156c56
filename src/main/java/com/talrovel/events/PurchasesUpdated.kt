package com.talrovel.events

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Event to inform to the subscribers that the billingResult of a PurchasesUpdated Listener on
 * Google Billing API has changed.
 *
 * @param billingResult BillingResult - The BillingResult of the event.
 * @param purchases The list of Purchases if any, or null.
 */
data class PurchasesUpdated(
    val billingResult: BillingResult,
    val purchases: List<Purchase>?
)
