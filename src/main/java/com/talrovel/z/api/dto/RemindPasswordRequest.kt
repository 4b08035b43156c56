/*
 * Request body pairing a required account name and email under PascalCase keys.
 */
package com.talrovel.z.api.dto

import com.google.gson.annotations.SerializedName

data class RemindPasswordRequest (
    @SerializedName("AccountName") val AccountName: String,
    @SerializedName("Email") val Email: String
)
