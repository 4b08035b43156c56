/*
 * Login request body whose two fields Gson writes under capitalized JSON keys.
 */
package com.talrovel.z.api.dto

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("AccountName") val AccountName: String,
    @SerializedName("Password") val Password: String
)
