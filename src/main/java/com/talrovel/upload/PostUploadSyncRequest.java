/*
 * Builds the POST to /synchronization/upload for a file, with the reply parsed into
 * UploadPartialModel as in the partial upload. It sends no folder id and adds sync metadata
 * instead.
 */
package com.talrovel.upload;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonObject;

public class PostUploadSyncRequest extends BaseGsonRequest<UploadPartialModel> {

    public static final String PATH = "/synchronization/upload";

    public PostUploadSyncRequest(FileToUpload file, RequestListener<UploadPartialModel> listener) {
        // method 1 = POST
        super(1, buildUrl(PATH), UploadPartialModel.class, listener);

        JsonObject object = new JsonObject();
        // The name goes without its extension, and the extension is sent on its own. MediaType is
        // the 0, 1 or 2 from getMediaSyncType, not the raw mediaType.
        object.addProperty("Name", file.getNameNoExt());
        object.addProperty("Extension", file.extension);
        object.addProperty("Size", file.size);
        object.addProperty("Hash", file.crc);
        object.addProperty("MediaType", file.getMediaSyncType());
        object.addProperty("LastModified", file.lastModified);

        setBody(object);
    }
}
