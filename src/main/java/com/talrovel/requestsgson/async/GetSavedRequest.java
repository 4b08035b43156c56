/*
 * Asks /files/copies for a JSONObject, passing the page as the Page query value, and acts as its
 * own listener: the base class hands the object or error flag to this instance, which builds a
 * SavedResult for the caller.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.helpers.SavedFilesParser;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.requestsgson.BaseGsonRequest;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fetches one page of the user's saved file copies.
 */
public class GetSavedRequest extends BaseGsonRequest<JSONObject> implements RequestListener<JSONObject> {

	public static class SavedResult {
		public ArrayList<DownloadListItem> data;
		public boolean isNextPageAvailable = false;
	}

	private static final String PATH = "/files/copies";

	private RequestListener<SavedResult> listener;

	public GetSavedRequest(int pageNumber, RequestListener<SavedResult> list) {
		// this cannot be passed to super, so the base listener starts null and setListener(this)
		// follows at once.
		super(Method.GET, buildUrl(PATH), JSONObject.class, null);
		setListener(this);
		listener = list;
		addParam("Page", pageNumber + "");
	}

	@Override
	public void onError(int error) {
		listener.onError(error);
	}

	@Override
	public void onSuccess(JSONObject object) {
		SavedResult result = new SavedResult();
		// A missing IsNextPageAvailable reads as false; if SavedFilesParser throws or returns
		// null, the caller gets ERROR_PARSING instead.
		result.isNextPageAvailable = object.optBoolean("IsNextPageAvailable", false);
		result.data = null;
		try {
			result.data = SavedFilesParser.parseList(object);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (result.data == null) {
			onError(ERROR_PARSING);
		}
		else {
			listener.onSuccess(result);
		}
	}
}
