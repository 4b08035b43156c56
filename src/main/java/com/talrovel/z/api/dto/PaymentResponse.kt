/*
 * Gson-mapped payment reply with all fields nullable; the AccountBalance key fills
 * accountTransfer, and the remaining keys map to their matching names.
 */
package com.talrovel.z.api.dto

import com.google.gson.annotations.SerializedName
import com.talrovel.modelsgson.AccountTransfer

data class PaymentResponse(
    @SerializedName("ProviderData")
    val providerData: String?,

    @SerializedName("AccountBalance")
    val accountTransfer: AccountTransfer?,

    @SerializedName("IsSuccess")
    val isSuccess: Boolean?,

    @SerializedName("AccountId")
    val accountId: String?
)
