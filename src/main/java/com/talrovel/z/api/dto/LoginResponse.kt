/*
 * Holds the login reply that Gson reads from JSON. It carries an API key, an avatar URL, the
 * account name and id, a numeric code read from the Code key, and a nested balance object read
 * from the AccountBalance key.
 */
package com.talrovel.z.api.dto

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("ApiKey") val apiKey: String,
    @SerializedName("AvatarUrl") val avatarUrl: String,
    @SerializedName("AccountName") val accountName: String,
    @SerializedName("AccountId") val accountId: String,
    @SerializedName("Code") val responseCode: Int,
    @SerializedName("AccountBalance") val balance: AccountTransfer2
) {
    /**
     * Every field has a default, so Kotlin also generates a no-argument constructor. Gson can
     * build the object through it, which leaves any missing keys at zero, false or null.
     */
    data class AccountTransfer2(
        @SerializedName("QuotaPeriodical") var quotaPeriodical: Long = 0,
        @SerializedName("QuotaLeft") var quotaLeft: Long = 0,
        @SerializedName("QuotaAdditional") var quotaAdditional: Long = 0,
        @SerializedName("HasUnlimitedTransfer") var hasUnlimitedTransfer: Boolean = false,
        @SerializedName("BalanceInfo") var balanceInfo: String? = null,
        @SerializedName("BalanceInfoShort") var balanceInfoShort: String? = null,
        @SerializedName("PointsAvailable") var pointsAvailable: Boolean = false,
        @SerializedName("Points") var points: Long = 0,
        @SerializedName("PointsInfo") var pointsInfo: String? = null,
        @SerializedName("DownloadsQouta") var downloadsQouta: Long = 0,
        @SerializedName("DownloadsAvailable") var downloadsAvailable: Boolean = false
    )
}
