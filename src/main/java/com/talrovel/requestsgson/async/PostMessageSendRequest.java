/*
 * Sends a new message to an account by name. The body is the JSON text of Subject, Body and
 * AccountTo, where Body carries messageText and AccountTo carries accountName. The reply is typed
 * as an org.json JSONObject.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public class PostMessageSendRequest extends BaseGsonRequest<JSONObject> {
    private static final String PATH = "/messages/send";

    public PostMessageSendRequest(String accountName, String subject, String messageText, RequestListener<JSONObject> listener) {
        super(1, buildUrl(PATH), JSONObject.class, listener);

        JsonObject object = new JsonObject();
        object.addProperty("Subject", subject);
        object.addProperty("Body", messageText);
        object.addProperty("AccountTo", accountName);
        setBody(object.toString());
    }

}
