/*
 * Registration body: Gson writes the account name, email and password under the capitalized keys
 * shown.
 */
package com.talrovel.z.api.dto

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("AccountName") val AccountName: String,
    @SerializedName("Email") val Email: String,
    @SerializedName("Password") val Password: String
)
