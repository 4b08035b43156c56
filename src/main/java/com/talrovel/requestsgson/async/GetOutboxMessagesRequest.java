/*
 * Sends GET to /messages/outbox with the page as PageNumber and maps the reply with Gson onto
 * PrvMessages.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.PrvMessages;
import com.talrovel.requestsgson.BaseGsonRequest;

public class GetOutboxMessagesRequest extends BaseGsonRequest<PrvMessages> {

	private static final String PATH = "/messages/outbox";

	public GetOutboxMessagesRequest(int page, RequestListener<PrvMessages> list) {
		super(Method.GET, buildUrl(PATH), PrvMessages.class, list);
		addParam("PageNumber", page + "");
	}
}
