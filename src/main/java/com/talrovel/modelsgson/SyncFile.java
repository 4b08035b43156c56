/*
 * Gson model of a chunked upload sync reply; all four fields are boxed and marked Required, so a
 * missing key leaves null rather than zero or false.
 */
package com.talrovel.modelsgson;

import com.talrovel.requestsgson.annotations.Required;
import com.google.gson.annotations.SerializedName;

public class SyncFile {

    @Required
    @SerializedName("Code")
    public Integer code;

    @Required
    @SerializedName("Url")
    public String url;

    @Required
    @SerializedName("UploadCompleted")
    public Boolean uploadCompleted;

    @Required
    @SerializedName("Chunk")
    public Long chunk;
}
