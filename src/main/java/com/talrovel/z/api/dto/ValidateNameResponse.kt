/*
 * Parsed reply to a name check, carrying a validity flag and optional error details.
 */
package com.talrovel.z.api.dto

import com.google.gson.annotations.SerializedName

/**
 * Absent keys fall back to the defaults, so they read as invalid with error code zero.
 */
data class ValidateNameResponse(
    @SerializedName("IsValid")
    var isValid: Boolean = false,
    @SerializedName("ErrorMessage")
    var errorMessage: String? = null,
    @SerializedName("ErrorCode")
    var errorCode: Int = 0
)
