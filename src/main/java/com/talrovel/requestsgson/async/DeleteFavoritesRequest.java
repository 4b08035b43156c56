/*
 * Sends DELETE to /friends/<nick> under the API base; with a Void target, an empty reply counts as
 * success.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;

public class DeleteFavoritesRequest extends BaseGsonRequest<Void> {

	private static final String PATH = "/friends/%s";

	public DeleteFavoritesRequest(String nick, RequestListener<Void> list) {
		super(Method.DELETE, buildFormattedUrl(PATH, nick), Void.class, list);
	}
}
