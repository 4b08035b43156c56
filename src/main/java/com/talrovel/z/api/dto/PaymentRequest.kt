/*
 * Gson request body carrying optional receipt data under the ReceiptData key.
 */
package com.talrovel.z.api.dto

import com.google.gson.annotations.SerializedName

data class PaymentRequest(
    @SerializedName("ReceiptData")
    val ReceiptData: String?
)
