/*
 * Reply with a single nullable code field, read from the Code key.
 */
package com.talrovel.z.api.dto

import com.google.gson.annotations.SerializedName

data class PasswordRemindResponse(
    @SerializedName("Code") var code: Int? = null
)
