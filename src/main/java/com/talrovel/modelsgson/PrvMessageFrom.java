/*
 * Gson model of a private message sender: id, display name and avatar URL.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

public class PrvMessageFrom {

    @SerializedName("Id")
    public String id;

    @SerializedName("Name")
    public String name;

    @SerializedName("AvatarUrl")
    public String avatarUrl;

}
