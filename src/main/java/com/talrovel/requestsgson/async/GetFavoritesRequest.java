/*
 * Sends GET to /friends with a PageNumber query value and maps the reply onto Favorites.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.Favorites;
import com.talrovel.modelsgson.Friend;
import com.talrovel.requestsgson.BaseGsonRequest;

import java.util.ArrayList;

public class GetFavoritesRequest extends BaseGsonRequest<Favorites> {

	private static final String PATH = "/friends";

	public GetFavoritesRequest(int page, RequestListener<Favorites> list) {
		super(Method.GET, buildUrl(PATH), Favorites.class, list);
		addParam("PageNumber", page + "");
	}

	@Override
	public void handleResponse(RequestListener<Favorites> list, Favorites response) {
		// parseNetworkResponse turns a null Favorites into a ParseError, so response is non-null
		// here. Null entries are dropped, e.g. [a, null, b] becomes [a, b], while a null list
		// stays null.
		if (response.friends != null) {
			ArrayList<Friend> list2 = new ArrayList<>();
			for (Friend item : response.friends) {
				if (item != null) {
					list2.add(item);
				}
			}
			response.friends = list2;
		}

		list.onSuccess(response);
	}
}
