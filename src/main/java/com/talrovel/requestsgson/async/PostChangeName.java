/*
 * Renames either a file or a folder. A positive file id on the item selects the file path and the
 * FileId/FileName body keys; otherwise the folder path and FolderId/FolderName keys are used. The
 * item and new name are stored for callers to read back with the getters. handleResponse maps the
 * reply's code to success or to one of three negative error constants.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonObject;

public class PostChangeName extends BaseGsonRequest<ApiError> {
    /**
     * These are the values given to listener.onError; they are negative and are not the server's
     * codes.
     */
    public static final int ERROR_NAME_EXISTS = -1;
    public static final int ERROR_NAME_SAME_NAME = -2;
    public static final int ERROR_INVALID_NAME = -3;
    private static final String PATH_CHANGE_FILE = "/files/changeName";
    private static final String PATH_CHANGE_FOLDER = "/folders/changeName";
    private DownloadListItem item;
    private String newName;

    public PostChangeName(String newName, final DownloadListItem downloadItem, RequestListener<ApiError> listener) {
        // The anonymous PathCondition applies the same fileId > 0 test as prepareData, so the
        // chosen path and the body keys always agree.
        super(1, BaseGsonRequest.buildUrlForCondition(new PathCondition() {
            @Override
            public String getPath() {
                return downloadItem.getFileId() > 0 ? PATH_CHANGE_FILE: PATH_CHANGE_FOLDER;
            }
        }), ApiError.class, listener);
        item = downloadItem;
        this.newName = newName;

        JsonObject object = new JsonObject();
        prepareData(newName, object, downloadItem);
        setBody(object);
    }

    private void prepareData(String newName, JsonObject object, DownloadListItem item) {
        // A file id of 0 or less makes the item count as a folder, and then its folder id is sent.
        if(item.getFileId() > 0) {
            object.addProperty("FileId", item.getFileId());
            object.addProperty("FileName", newName);
        } else {
            object.addProperty("FolderId", item.getFolderId());
            object.addProperty("FolderName", newName);
        }
    }

    public DownloadListItem getItem() {
        return item;
    }

    public String getNewName() {
        return newName;
    }

    @Override
    public void handleResponse(RequestListener<ApiError> listener, ApiError response) {
        // Code 0 is success. Otherwise 3 gives ERROR_NAME_EXISTS and 1 gives ERROR_NAME_SAME_NAME.
        // Code 2 and any other present code give ERROR_INVALID_NAME, so a code of 5 ends as -3. A
        // null response or a missing code gives ERROR_NAME_EXISTS.
        if (response != null && response.code != null && response.code == 0) {
            listener.onSuccess(response);
        } else {
            if (response != null && response.code != null && response.code == 3) {
                listener.onError(ERROR_NAME_EXISTS);
            } else if (response != null && response.code != null && response.code == 1) {
                listener.onError(ERROR_NAME_SAME_NAME);
            } else if (response != null && response.code != null && response.code == 2) {
                listener.onError(ERROR_INVALID_NAME);
            } else if (response != null && response.code != null) {
                listener.onError(ERROR_INVALID_NAME);
            } else {
                listener.onError(ERROR_NAME_EXISTS);
            }
        }
    }

}
