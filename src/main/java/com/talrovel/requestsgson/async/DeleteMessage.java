/*
 * Sends DELETE to /messages/<messageId>, with the id turned into text; an empty Void reply counts
 * as success.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;

public class DeleteMessage extends BaseGsonRequest<Void> {

	private static final String PATH = "/messages/%s";

	public DeleteMessage(int messageId, RequestListener<Void> list) {
		super(Method.DELETE, buildFormattedUrl(PATH, messageId + ""), Void.class, list);
	}
}
