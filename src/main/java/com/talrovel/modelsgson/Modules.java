/*
 * Gson model of feature switches; Gson runs the no-argument constructor, so each switch stays true
 * when its key is missing.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

public class Modules {

    @SerializedName("PaymentsEnabled")
    public boolean paymentsEnabled = true;

    @SerializedName("FolderDownloadEnabled")
    public boolean folderDownloadEnabled = true;

    @SerializedName("SubscriptionsEnabled")
    public boolean subscriptionsEnabled = true;

}
