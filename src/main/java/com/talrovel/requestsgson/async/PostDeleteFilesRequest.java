/*
 * Deletes files and folders in one request. The constructor splits the items into a Files array of
 * file ids and a Folders array of folder ids, counting each kind, and sends the body as JSON text.
 * The given folder id and name are only stored for the getters.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class PostDeleteFilesRequest extends BaseGsonRequest<Void> {
    public static final String PATH = "/files/delete";
    /**
     * prepareData fills these during construction. They stay 0 when items is null.
     */
    public int countDeletedFiles = 0;
    public int countDeletedFolders = 0;
    private String folderIdToGo;
    private String folderNameToGo;

    public PostDeleteFilesRequest(ArrayList<DownloadListItem> items, String folderIdToGo, String folderNameToGo, RequestListener<Void> listener) {
        super(1, buildUrl(PATH), Void.class, listener);


        JsonArray filesArray = new JsonArray();
        JsonArray foldersArray = new JsonArray();

        JsonObject object = new JsonObject();
        prepareData(items, object, filesArray, foldersArray);
        // The body is passed as its JSON text, not as the JsonObject itself.
        setBody(object.toString());

        this.folderIdToGo = folderIdToGo;
        this.folderNameToGo = folderNameToGo;
    }

    private void prepareData(ArrayList<DownloadListItem> items, JsonObject body, JsonArray filesArray, JsonArray foldersArray) {
        // A null list leaves the body as {} with no Files or Folders keys, while an empty list
        // yields {"Files":[],"Folders":[]}.
        if (items == null) {
            return;
        }

        for (DownloadListItem item : items) {
            // An item with a file id of 0 or less counts as a folder.
            if (item.getFileId() > 0) {
                filesArray.add(item.getFileId());
                countDeletedFiles++;
            } else {
                // Folder ids are strings parsed to long, so "42" goes into the array as 42. A
                // non-numeric id throws NumberFormatException out of the constructor.
                foldersArray.add(Long.parseLong(item.getFolderId()));
                countDeletedFolders++;
            }
        }

        body.add("Files", filesArray);
        body.add("Folders", foldersArray);
    }

    public String getFolderIdToGo() {
        return folderIdToGo;
    }

    public String getFolderNameToGo() {
        return folderNameToGo;
    }

}
