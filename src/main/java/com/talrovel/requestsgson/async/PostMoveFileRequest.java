/*
 * Moves files and folders from one folder to another. The body holds TargetFolderId and
 * SourceFolderId plus the Files and Folders id arrays that prepareData builds while counting each
 * kind. The destination id and name are stored for the getters.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class PostMoveFileRequest extends BaseGsonRequest<Void> {
    public static final String PATH = "/files/move";
    /**
     * prepareData fills these during construction. They stay 0 when items is null.
     */
    public int countMovedFiles = 0;
    public int countMovedFolders = 0;
    private String destinationFolderId;
    private String destinationFolderName;

    public PostMoveFileRequest(ArrayList<DownloadListItem> items, String currentFolderId, String destinationFolderId,
                               String destinationFolderName, RequestListener<Void> listener) {
        super(1, buildUrl(PATH), Void.class, listener);
        this.destinationFolderId = destinationFolderId;
        this.destinationFolderName = destinationFolderName;

        JsonArray filesArray = new JsonArray();
        JsonArray foldersArray = new JsonArray();

        JsonObject object = new JsonObject();
        object.addProperty("TargetFolderId", destinationFolderId);
        object.addProperty("SourceFolderId", currentFolderId);
        // The folder ids are added first, so they stay in the body even when prepareData returns
        // early.
        prepareData(items, object, filesArray, foldersArray);
        setBody(object);
    }

    private void prepareData(ArrayList<DownloadListItem> items, JsonObject body, JsonArray filesArray, JsonArray foldersArray) {
        // With null items the body keeps both folder ids but has no Files or Folders keys.
        if (items == null) {
            return;
        }

        for (DownloadListItem item : items) {
            // An item with a file id of 0 or less counts as a folder.
            if (item.getFileId() > 0) {
                filesArray.add(item.getFileId());
                countMovedFiles++;
            } else {
                // Folder ids are strings parsed to long, so a non-numeric id throws
                // NumberFormatException out of the constructor.
                foldersArray.add(Long.parseLong(item.getFolderId()));
                countMovedFolders++;
            }
        }

        body.add("Files", filesArray);
        body.add("Folders", foldersArray);
    }

    public String getDestinationFolderId() {
        return destinationFolderId;
    }

    public String getDestinationFolderName() {
        return destinationFolderName;
    }

}
