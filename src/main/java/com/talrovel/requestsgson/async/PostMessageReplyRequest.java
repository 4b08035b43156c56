/*
 * Replies to the message whose id fills the %s in PATH. The body is the JSON text of Subject and
 * Body, plus Email when one is given. The reply is typed as an org.json JSONObject.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public class PostMessageReplyRequest extends BaseGsonRequest<JSONObject> {
    private static final String PATH = "/messages/%s/reply";

    public PostMessageReplyRequest(String email, String messageId, String subject, String body, RequestListener<JSONObject> listener) {
        super(1, buildFormattedUrl(PATH, messageId), JSONObject.class, listener);

        JsonObject object = new JsonObject();
        object.addProperty("Subject", subject);
        object.addProperty("Body", body);
        // A null email leaves the Email key out entirely rather than sending it as null.
        if (email != null) {
            object.addProperty("Email", email);
        }
        setBody(object.toString());
    }

}
