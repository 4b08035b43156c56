/*
 * Blocks the sender of one message by posting to a path that embeds the message id; the
 * constructor sets no body.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;

public class PostBlockSender extends BaseGsonRequest<Void> {
    private static final String PATH = "/messages/%s/blockSender";

    public PostBlockSender(int messageId, RequestListener<Void> listener) {
        // The int id is turned into text with "" + messageId so it can fill the %s slot in PATH.
        super(1, buildFormattedUrl(PATH, "" + messageId), Void.class, listener);
    }

}
