/*
 * Gson model of a saved-file reply: the file's numeric id and its name.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

public class SaveFile {

    @SerializedName("FileId")
    public long fileId;

    @SerializedName("FileName")
    public String fileName;

}
