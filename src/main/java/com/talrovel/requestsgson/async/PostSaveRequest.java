/*
 * Asks the server to make a copy of a file for an account. It sends the account id and file id as
 * a JSON body and parses the reply as a SaveFile.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.SaveFile;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonObject;

public class PostSaveRequest extends BaseGsonRequest<SaveFile> {

    public static final String PATH = "/files/copies";

    public static final String ACCOUNT_ID = "OwnerAccountId";
    public static final String FILE_ID = "FileId";

    public PostSaveRequest(String accountId, long fileId, RequestListener<SaveFile> listener) {
        super(1, buildUrl(PATH), SaveFile.class, listener);
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty(ACCOUNT_ID, accountId);
        // fileId goes into the body as a JSON number, while accountId is sent as a string.
        jsonData.addProperty(FILE_ID, fileId);
        setBody(jsonData);
    }
}
