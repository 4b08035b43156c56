/*
 * Holds one purchase record that Gson fills from JSON keys matching the annotated names, alongside
 * the raw JSON text and its signature.
 */
package com.talrovel.models;

import com.google.gson.annotations.SerializedName;

public class Bill {
    /**
     * The purchaseState value that marks a completed purchase.
     */
    public static final Integer PURCHASE_STATE_PURCHASED = 0;

    @SerializedName("orderId") public String orderId;
    @SerializedName("packageName") public String packageName;
    @SerializedName("productId") public String productId;
    @SerializedName("purchaseTime") public String purchaseTime;
    @SerializedName("purchaseState") public Integer purchaseState;
    @SerializedName("developerPayload") public String developerPayLoad;
    @SerializedName("purchaseToken") public String purchaseToken;
    @SerializedName("autoRenewing") public Boolean autoRenewing;

    public String jsonData;
    public String signature;

}
