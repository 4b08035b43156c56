/*
 * Gson model of one file in a folder reply, turned into a list row by
 * DownloadListItem.fromFolderDownloadFile.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

/**
 * One file of a folder reply (folder download and tree); the keys of the other file lists.
 */
public class FolderDownloadFile {

    @SerializedName("FileId")
    public long fileId;

    @SerializedName("FileName")
    public String fileName;

    /**
     * The extension.
     */
    @SerializedName("FileType")
    public String fileType;

    /**
     * Values of 0 or below become 1 in the row.
     */
    @SerializedName("Size")
    public long size;

    /**
     * A MediaType name: "Video", "Image", "Music", ...
     */
    @SerializedName("MediaType")
    public String mediaType;

    @SerializedName("ThumbnailImg")
    public String thumbnailImg;

    @SerializedName("SmallThumbnailImg")
    public String smallThumbnailImg;

    @SerializedName("StreamingUrl")
    public String streamingUrl;

    /**
     * Becomes the row's freeTransfer flag.
     */
    @SerializedName("IsFileFreeForUser")
    public boolean isFileFreeForUser;

    /**
     * Becomes the row's copied flag, read through getIsFromOtherUser.
     */
    @SerializedName("IsCopied")
    public boolean isCopied;

    @SerializedName("IsForAdult")
    public boolean isForAdult;

    /**
     * Only its id, name and avatarUrl are read when building the row.
     */
    @SerializedName("SourceAccount")
    public PrvMessageFrom sourceAccount;

}
