/*
 * Gson model of a friend entry; id and name carry the Required annotation, while the avatar URL
 * and friendship flag do not.
 */
package com.talrovel.modelsgson;

import com.talrovel.requestsgson.annotations.Required;
import com.google.gson.annotations.SerializedName;

public class Friend {

    @Required
    @SerializedName("Id")
    public String id;

    @Required
    @SerializedName("Name")
    public String name;

    @SerializedName("AvatarUrl")
    public String avatarUrl;

    @SerializedName("IsFriend")
    public boolean isFriend;

}
