/*
 * Gson model of a folder download reply: a code, the file list, the file count and total size, and
 * the quota the download needs.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FolderDownload {

    @SerializedName("Code")
    public int code;

    @SerializedName("Files")
    public ArrayList<FolderDownloadFile> files;

    @SerializedName("FilesCount")
    public int filesCount;

    @SerializedName("FilesSize")
    public long filesSize;

    @SerializedName("QuotaRequired")
    public long quotaRequired;

}
