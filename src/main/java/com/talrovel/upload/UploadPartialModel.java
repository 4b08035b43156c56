/*
 * Holds the server reply to both upload requests. Gson maps the JSON keys Chunk, UploadCompleted,
 * Code and Url onto these fields.
 */
package com.talrovel.upload;

import com.google.gson.annotations.SerializedName;

public class UploadPartialModel {

    @SerializedName("Chunk") public long chunk;
    @SerializedName("UploadCompleted") public boolean uploadCompleted;
    @SerializedName("Code") public int code;
    @SerializedName("Url") public String url;
}
