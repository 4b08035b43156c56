/*
 * Gson model of a name check result: a validity flag plus an error code and message.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

public class ValidateName {

    @SerializedName("IsValid")
    public boolean isValid;

    @SerializedName("ErrorCode")
    public int errorCode;

    @SerializedName("ErrorMessage")
    public String errorMessage;
}
