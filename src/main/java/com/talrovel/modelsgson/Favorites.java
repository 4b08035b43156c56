/*
 * Gson model of one page of friends, with a flag telling whether another page can be requested.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Favorites {

    @SerializedName("IsNextPageAvailable")
    public boolean isNextPageAvailable;

    @SerializedName("Friends")
    public ArrayList<Friend> friends;

}
