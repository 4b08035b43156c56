/*
 * Sends GET to /messages/<id> and maps the reply with Gson onto a single PrvMessage.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.PrvMessage;
import com.talrovel.requestsgson.BaseGsonRequest;

public class GetMessageRequest extends BaseGsonRequest<PrvMessage> {

	private static final String PATH = "/messages/%s";

	public GetMessageRequest(String id, RequestListener<PrvMessage> list) {
		super(Method.GET, buildFormattedUrl(PATH, id), PrvMessage.class, list);
	}
}
