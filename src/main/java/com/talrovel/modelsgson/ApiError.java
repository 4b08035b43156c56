/*
 * Gson model of an error reply; code is boxed, so it stays null when the JSON has no Code key.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

public class ApiError {

    @SerializedName("Code")
    public Integer code;

    @SerializedName("Message")
    public String message;

    @SerializedName("argExtra")
    public String argExtra;

}
