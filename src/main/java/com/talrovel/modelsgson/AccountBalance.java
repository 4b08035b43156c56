/*
 * Gson model of an account balance reply: a result code, the transfer balance details marked
 * Required, and a license expiry kept as text.
 */
package com.talrovel.modelsgson;

import com.talrovel.requestsgson.annotations.Required;
import com.google.gson.annotations.SerializedName;

public class AccountBalance {

    @SerializedName("Code")
    public int code;

    @Required
    @SerializedName("AccountBalance")
    public AccountTransfer accountBalance;

    @SerializedName("LicenseValidTo")
    public String licenseValidTo;

}
