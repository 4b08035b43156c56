/*
 * Parsed reply to an email check: a validity flag, an optional proposed name, and an error code
 * and message.
 */
package com.talrovel.z.api.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a reply without IsValid reads as invalid with code zero.
 */
data class ValidateEmailResponse(
    @SerializedName("IsValid")
    var isValid: Boolean = false,
    @SerializedName("ProposedName")
    var proposedName: String? = null,
    @SerializedName("ErrorCode")
    var errorCode: Int = 0,
    @SerializedName("ErrorMessage")
    var errorMessage: String? = null
)
