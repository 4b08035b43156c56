/*
 * Creates a folder under a parent. The constructor posts FolderName and ParentId in a JSON body,
 * and handleResponse sorts the CreateFolderResponse into success or an error value. Success needs
 * both code 0 and a non-empty folderId.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class PostCreateFolderRequest extends BaseGsonRequest<PostCreateFolderRequest.CreateFolderResponse> {
    private static final String FOLDER_NAME = "FolderName";
    private static final String PARENT_FOLDER_ID = "ParentId";
    private static final String PATH = "/folders/create";

    /**
     * These are passed to listener.onError. Several server codes collapse onto each one in
     * handleResponse.
     */
    public static final int ERROR_NAME_EXISTS = 1;
    public static final int ERROR_INVALID_NAME = 2;

    public PostCreateFolderRequest(String newFolderName, String currentFolderId, RequestListener<CreateFolderResponse> listener) {
        super(1, buildUrl(PATH), CreateFolderResponse.class, listener);

        JsonObject object = new JsonObject();
        object.addProperty(FOLDER_NAME, newFolderName);
        object.addProperty(PARENT_FOLDER_ID, currentFolderId);
        setBody(object);
    }

    @Override
    public void handleResponse(RequestListener<CreateFolderResponse> listener, CreateFolderResponse response) {
        // A code of 0 with a null or empty folderId is not success; it falls through and ends as
        // onError(-1).
        if (response != null && response.folderId != null && response.folderId.length() > 0
                && response.code != null && response.code == 0) {
            listener.onSuccess(response);
            return;
        }

        // Codes 1, 3 and 5 give ERROR_NAME_EXISTS, and codes 2, 7, 8, 9 and 10 give
        // ERROR_INVALID_NAME. Any other case gives -1, including a null response, a null code, or
        // code 4.
        if (response != null && response.code != null
                && (response.code == 1 || response.code == 3 || response.code == 5)) {
            listener.onError(ERROR_NAME_EXISTS);
        } else if (response != null && response.code != null
                && (response.code == 2 || response.code == 7 || response.code == 8 || response.code == 9 || response.code == 10)) {
            listener.onError(ERROR_INVALID_NAME);
        } else {
            listener.onError(-1);
        }
    }

    /**
     * This is the reply model; Gson fills the fields from the JSON keys Code and FolderId.
     */
    public static class CreateFolderResponse {
        @SerializedName("Code")
        public Integer code;
        @SerializedName("FolderId")
        public String folderId;
    }

}
