/*
 * Marks every message as read with one request to a fixed path. The constructor adds no parameters
 * or body, and the response type is Void.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;

public class PostMarkAllAsRead extends BaseGsonRequest<Void> {
    private static final String PATH = "/messages/markAllAsRead";

    public PostMarkAllAsRead(RequestListener<Void> listener) {
        super(1, buildUrl(PATH), Void.class, listener);
    }

}
