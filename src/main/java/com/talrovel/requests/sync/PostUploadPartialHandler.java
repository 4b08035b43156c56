/*
 * Registers a file for partial upload by sending its name, size, folder id and CRC hash through
 * the blocking JSON POST of BaseVolleySyncRequest, returning the HTTP status or ERROR_BUSINESS.
 * The token text is the API path plus the JSON text plus a constant from HttpUtils, while only the
 * JSON is sent.
 */
package com.talrovel.requests.sync;

import com.talrovel.models.UploadFile;
import com.talrovel.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PostUploadPartialHandler extends BaseVolleySyncRequest{
    public static final String METHOD_NAME = "files/upload/partialUpload";

    public int makeRequest (UploadFile uploadFile, long folderId) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Name", uploadFile.getName());
            jsonObject.put("Size", uploadFile.getFileSize());
            jsonObject.put("FolderId", folderId);
            // The hash is sent as the CRC's decimal string.
            jsonObject.put("Hash", String.valueOf(uploadFile.getCrc()));

        } catch (JSONException e) {
            // A failed put leaves the object partly filled, and the request is still sent.
            e.printStackTrace();
        }

        String url = "https://mobile.example/api/v3/" + METHOD_NAME;
        final String body = "api/v3/" + METHOD_NAME + jsonObject.toString();

        return super.performRequest(url, body + HttpUtils.SECRET_KEY, jsonObject);
    }

    @Override
    public JSONObject getJSONObject(){
        return jsonObject;
    }
}
