/*
 * Sends the query and the page number as parameters of a GET and has Gson parse the reply into
 * SearchAccountsResult, which handleResponse tidies before it passes it to the listener.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.models.AccountsListItem;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Fetches one page of accounts whose name matches the query.
 */
public class GetSearchAccountsRequest extends BaseGsonRequest<GetSearchAccountsRequest.SearchAccountsResult> {

	private static final String PATH = "/accounts/search";

	public static class SearchAccountsResult {

		@SerializedName("Accounts")
		public ArrayList<AccountsListItem> data;

		/**
		 * Read as false when the reply leaves the flag out.
		 */
		@SerializedName("IsNextPageAvailable")
		public boolean isNextPageAvailable = false;
	}

	public GetSearchAccountsRequest(String query, int pageNumber, RequestListener<SearchAccountsResult> list) {
		super(Method.GET, buildUrl(PATH), SearchAccountsResult.class, list);
		addParam("Query", query);
		// The page number goes out as decimal text, e.g. 2 as "2".
		addParam("PageNumber", pageNumber + "");
	}

	@Override
	public void handleResponse(RequestListener<SearchAccountsResult> list, SearchAccountsResult response) {
		// A reply without accounts is an empty page.
		if (response.data == null) {
			response.data = new ArrayList<>();
		}
		// The listener therefore never sees a null account list.
		list.onSuccess(response);
	}
}
