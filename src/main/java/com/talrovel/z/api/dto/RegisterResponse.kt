/*
 * Holds the parsed reply to an account registration call. Gson fills each field from the
 * PascalCase JSON key in its annotation. The balance reuses a type nested in LoginResponse.
 */
package com.talrovel.z.api.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field except errors is nullable with a null default, so a missing key in the reply leaves
 * that field null.
 */
data class RegisterResponse(
    @SerializedName("IsSuccess") var success: Boolean? = null,
    @SerializedName("AccountId") var accountId: String? = null,
    @SerializedName("AccountName") var accountName: String? = null,
    @SerializedName("ApiKey") var apiKey: String? = null,
    @SerializedName("Errors") var errors: List<RegisterError>,
    @SerializedName("AccountBalance") var balance: LoginResponse.AccountTransfer2? = null,
    @SerializedName("Code") var responseCode: Int? = null,
) {
    /**
     * Each entry ties a field name to an error message, an error flag and a numeric code.
     */
    data class RegisterError(
        @SerializedName("FieldName") var fieldName: String? = null,
        @SerializedName("ErrorMessage") var message: String? = null,
        @SerializedName("IsError") var isError: Boolean? = null,
        @SerializedName("ErrorCode") var code: Int? = null
    )
}
