/*
 * Gson model of one page of private messages, with a flag saying whether a next page exists.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PrvMessages {

    @SerializedName("IsNextPageAvailable")
    public boolean isNextPageAvailable;

    @SerializedName("Items")
    public ArrayList<PrvMessage> items;

}
