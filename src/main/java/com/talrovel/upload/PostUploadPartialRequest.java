/*
 * Builds the POST to /files/upload/partialUpload that announces a file by its full name, size,
 * target folder and hash. The reply is parsed into UploadPartialModel.
 */
package com.talrovel.upload;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonObject;

public class PostUploadPartialRequest extends BaseGsonRequest<UploadPartialModel> {

    public static final String PATH = "/files/upload/partialUpload";

    public PostUploadPartialRequest(FileToUpload file, RequestListener<UploadPartialModel> listener) {
        // method 1 = POST
        super(1, buildUrl(PATH), UploadPartialModel.class, listener);

        JsonObject object = new JsonObject();
        // The name sent here includes the extension, unlike the name in the sync request.
        object.addProperty("Name", file.getName());
        object.addProperty("Size", file.size);
        object.addProperty("FolderId", file.folderId);
        object.addProperty("Hash", file.crc);

        setBody(object);
    }
}
