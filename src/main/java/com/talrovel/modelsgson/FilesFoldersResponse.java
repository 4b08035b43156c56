/*
 * Gson model of a folder tree page, which DownloadListItem.parseTreeRequest turns into rows. The
 * nested Owner and Folder classes map their own JSON objects.
 */
package com.talrovel.modelsgson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of a folder tree: the folder, its parent, its owner, and its subfolders and files.
 * ParentId "0" means that the parent is the owner's root.
 */
public class FilesFoldersResponse {

    /**
     * The tree's owner; parseTreeRequest copies only its id and name onto rows.
     */
    public static class Owner {

        @SerializedName("Id")
        public String id;

        @SerializedName("Name")
        public String name;

        @SerializedName("AvatarUrl")
        public String avatarUrl;

        @SerializedName("IsFriend")
        public boolean isFriend;
    }

    /**
     * One subfolder; hasPassword picks the locked icon for its row.
     */
    public static class Folder {

        @SerializedName("FolderId")
        public String folderId;

        @SerializedName("FolderName")
        public String folderName;

        @SerializedName("HasPassword")
        public boolean hasPassword;

        @SerializedName("IsForAdult")
        public boolean isForAdult;
    }

    /**
     * Becomes the parent id of every row built from this page.
     */
    @SerializedName("FolderId")
    public String folderId;

    @SerializedName("FolderName")
    public String folderName;

    @SerializedName("ParentId")
    public String parentId;

    @SerializedName("ParentName")
    public String parentName;

    /**
     * Tells the caller whether another page follows; parseTreeRequest does not read it.
     */
    @SerializedName("IsNextPageAvailable")
    public boolean isNextPageAvailable;

    @SerializedName("Owner")
    public Owner owner;

    @SerializedName("Folders")
    public ArrayList<Folder> folders;

    @SerializedName("Files")
    public ArrayList<FolderDownloadFile> files;

}
