/*
 * Adds an account to the friends list by posting a JSON body of the form {"id": accountId}. The
 * response type is Void, so there is no reply model.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonObject;

public class PostAddFavoritesRequest extends BaseGsonRequest<Void> {
    private static final String PATH = "/friends";

    public PostAddFavoritesRequest(String accountId, RequestListener<Void> listener) {
        super(1, buildUrl(PATH), Void.class, listener);

        JsonObject object = new JsonObject();
        object.addProperty("id", accountId);
        setBody(object);
    }

}
