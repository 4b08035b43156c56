/*
 * Sends GET to /files/search with the query, page and filter settings as query values. Like
 * GetSavedRequest, it listens to itself: the base class hands the JSONObject or error to this
 * instance, which passes a SearchResult or a code to the caller's listener.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.helpers.SearchResponseParser;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.FilterItem;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.requestsgson.BaseGsonRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class GetSearchRequest extends BaseGsonRequest<JSONObject> implements RequestListener<JSONObject> {

	public static final int ERROR_TEMPORARY_SERVER_PROBLEMS = 1;

	private static final String SEARCH_DOCUMENTS = "Documents";
	private static final String SEARCH_MUSIC = "Music";
	private static final String SEARCH_ALL = "All";
	private static final String SEARCH_IMAGES = "Image";
	private static final String SEARCH_VIDEO = "Video";

	private static final String PATH = "/files/search";

	private RequestListener<SearchResult> listener;

	public static class SearchResult {
		public ArrayList<DownloadListItem> data;
		public boolean isNextPageAvailable = false;
	}

	/**
	 * query and filters must be non-null: addParam throws on a null value, and filters is read
	 * directly.
	 */
	public GetSearchRequest(String query, FilterItem filters, int pageNumber, RequestListener<SearchResult> list) {
		super(Method.GET, buildUrl(PATH), JSONObject.class, null);
		setListener(this);
		listener = list;
		addParam("Query", query);
		addParam("PageNumber", pageNumber + "");

		// MediaType defaults to All; each handled filter type maps to one API value, e.g.
		// TYPE_PICTURES sends Image.
		String mediaType = SEARCH_ALL;
		switch (filters.getFiltersType()) {
			case TYPE_PICTURES:
				mediaType = SEARCH_IMAGES;
				break;
			case TYPE_VIDEOS:
				mediaType = SEARCH_VIDEO;
				break;
			case TYPE_MUSIC:
				mediaType = SEARCH_MUSIC;
				break;
			case TYPE_DOCUMENTS:
				mediaType = SEARCH_DOCUMENTS;
				break;
			default:
				break;
		}
		addParam("MediaType", mediaType);

		// Note: backend sizes in bytes
		int sizeFrom = filters.getSizeFromInBytes();
		// A size of 0 or less leaves that bound out, so a 0..0 filter sends neither SizeMin nor
		// SizeMax.
		if (sizeFrom > 0) {
			addParam("SizeMin", sizeFrom + "");
		}

		int sizeTo = filters.getSizeToInBytes();
		if (sizeTo > 0) {
			addParam("SizeMax", sizeTo + "");
		}

		String extension = filters.getFileExtension();
		// A null or empty extension sends no Extension value.
		if (extension != null && extension.length() > 0) {
			addParam("Extension", extension);
		}
	}

	@Override
	public void handleError(RequestListener<JSONObject> list, int errorCode, ApiError apiErrorMessage, int volleyFlag) {
		// errorCode is the HTTP status, so only real 500 replies take this path; no-connection
		// failures carry 0 and keep the base flag. list is this instance, so the code reaches the
		// caller through onError.
		if (errorCode == 500) {
			list.onError(ERROR_TEMPORARY_SERVER_PROBLEMS);
		}
		else {
			super.handleError(list, errorCode, apiErrorMessage, volleyFlag);
		}
	}

	@Override
	public void onError(int error) {
		listener.onError(error);
	}

	@Override
	public void onSuccess(JSONObject object) {
		SearchResult result = new SearchResult();
		// As in GetSavedRequest, a missing flag reads as false, and a failed or null parse becomes
		// ERROR_PARSING.
		result.isNextPageAvailable = object.optBoolean("IsNextPageAvailable", false);
		result.data = null;
		try {
			result.data = SearchResponseParser.parseJsonToArrayList(object);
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
