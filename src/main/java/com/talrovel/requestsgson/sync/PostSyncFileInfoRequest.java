/*
 * Sends one backup file's metadata as a JSON body and parses the reply as a SyncFile. A reply with
 * a non-zero code becomes onError(-1). An HTTP 401 becomes ERROR_UNAUTHORIZED, and every other
 * failure is left to the base class's error handling.
 */
package com.talrovel.requestsgson.sync;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.models.BackupFile;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.modelsgson.SyncFile;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

public class PostSyncFileInfoRequest extends BaseGsonRequest<SyncFile> {

    private static final String PATH = "/synchronization/upload";

    /**
     * This zero is a listener callback code. It is separate from the reply's code field that
     * handleResponse checks against 0.
     */
    public static final int ERROR_UNAUTHORIZED = 0;


    public PostSyncFileInfoRequest(BackupFile file) {
        super(1, buildUrl(PATH), SyncFile.class, null);

        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("Name", file.getName());
        jsonData.addProperty("Extension", file.getExtension());
        jsonData.addProperty("Size", file.getFileSize());
        // The CRC is sent as text through String.valueOf rather than as a JSON number.
        jsonData.addProperty("Hash" , String.valueOf(file.getCrc()));
        // The enum's ordinal is sent, so reordering the file-type constants changes the number the
        // server receives.
        jsonData.addProperty("MediaType", file.getFileType().ordinal());
        jsonData.addProperty("LastModified", file.getLastModifiedFile());
        setBody(jsonData);
    }

    @Override
    public void handleResponse(RequestListener<SyncFile> listener, SyncFile data) {
        // Any non-zero code counts as failure even though the reply parsed. For example, a code of
        // 3 gives onError(-1).
        if (data.code != 0) {
            listener.onError(-1);
        } else {
            listener.onSuccess(data);
        }
    }

    @Override
    public void handleError(RequestListener<SyncFile> listener, int statusCode, ApiError error, int errorCode) {
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            listener.onError(ERROR_UNAUTHORIZED);
        } else {
            super.handleError(listener, statusCode, error, errorCode);
        }
    }

}
