/*
 * Sets a new password on a folder. The constructor posts the item's folder id and the password as
 * FolderId and Password. It also keeps the password so handleResponse can attach it to the parsed
 * ApiError before passing it on, unless the reply's code is 400.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonObject;

public class PostChangeFolderPasswordRequest extends BaseGsonRequest<ApiError> {
    public static final int ERROR_WRONG_PARAMS = 1;
    public static final String PATH = "/folders/changePassword";
    /**
     * Read only in handleResponse, which copies it into the response.
     */
    private String password;

    public PostChangeFolderPasswordRequest(String password, DownloadListItem item, RequestListener<ApiError> listener) {
        super(1, buildUrl(PATH), ApiError.class, listener);
        this.password = password;

        JsonObject object = new JsonObject();
        prepareBody(object, password, item);
        setBody(object);
    }

    private void prepareBody(JsonObject object, String password, DownloadListItem item) {
        // Only the folder id is taken from the item, so the item is expected to describe a folder
        // rather than a file.
        object.addProperty("FolderId", item.getFolderId());
        object.addProperty("Password", password);
    }

    @Override
    public void handleResponse(RequestListener<ApiError> listener, ApiError response) {
        // A code of 400 is reported as ERROR_WRONG_PARAMS and the response is not passed on. A
        // missing code is passed on like any other result.
        if (response.code != null && response.code == 400) {
            listener.onError(ERROR_WRONG_PARAMS);
        } else {
            // The password goes back to the listener inside the response's argExtra field,
            // alongside the server's own fields.
            response.argExtra = password;
            super.handleResponse(listener, response);
        }
    }

}
