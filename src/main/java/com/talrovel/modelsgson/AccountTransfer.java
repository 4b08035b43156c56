/*
 * Gson model of an account's transfer balance: quota counters, points and display texts, read
 * straight from the reply keys.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

/**
 * The "AccountBalance" object of the API replies; the same keys as LoginResponse.AccountTransfer2.
 * "DownloadsQouta" is matched exactly as spelled.
 */
public class AccountTransfer {

    @SerializedName("QuotaPeriodical")
    public long quotaPeriodical;

    /**
     * Numbers are longs; a key absent from the reply leaves 0, and an absent flag false.
     */
    @SerializedName("QuotaLeft")
    public long quotaLeft;

    @SerializedName("QuotaAdditional")
    public long quotaAdditional;

    @SerializedName("HasUnlimitedTransfer")
    public boolean hasUnlimitedTransfer;

    /**
     * Display text is kept as sent, in a full and a short form.
     */
    @SerializedName("BalanceInfo")
    public String balanceInfo;

    @SerializedName("BalanceInfoShort")
    public String balanceInfoShort;

    @SerializedName("PointsAvailable")
    public boolean pointsAvailable;

    @SerializedName("Points")
    public long points;

    @SerializedName("PointsInfo")
    public String pointsInfo;

    @SerializedName("DownloadsQouta")
    public long downloadsQouta;

    @SerializedName("DownloadsAvailable")
    public boolean downloadsAvailable;

}
