/*
 * Marks one message as fraud. Its id fills the %s in the path, no body is set, and the reply
 * carries no data.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;

public class PostReportFraud extends BaseGsonRequest<Void> {

    private static final String PATH = "/messages/%s/markAsFraud";

    public PostReportFraud(int messageId, RequestListener<Void> listener) {
        super(1, buildFormattedUrl(PATH, messageId + ""), Void.class, listener);

    }
}
