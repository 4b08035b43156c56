/*
 * Gson model of a download link reply: message, code, file URL, a license expiry parsed by Gson
 * into a Date, and the account transfer balance marked Required.
 */
package com.talrovel.modelsgson;

import com.talrovel.requestsgson.annotations.Required;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class GetDownloadUrl {

    @SerializedName("Message")
    public String message;

    @SerializedName("Code")
    public Integer code;

    @SerializedName("FileUrl")
    public String fileUrl;

    @SerializedName("LicenseValidTo")
    public Date licenseValidTo;

    @Required
    @SerializedName("AccountBalance")
    public AccountTransfer accountTransfer;

}
