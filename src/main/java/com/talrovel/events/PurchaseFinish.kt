package com.talrovel.events

/**
 * Event to handle the result after trying to buy a product.
 *
 * @param message The message to display, or null if there is nothing to display
 */
data class PurchaseFinish(val message: String? = "")
