/*
 * Sends a GET with the file id as a parameter, parses the reply into GetDownloadUrl, and reports
 * any failure to the listener as the code that apiErrorCode derives.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.modelsgson.GetDownloadUrl;
import com.talrovel.requestsgson.BaseGsonRequest;

/**
 * Asks for the address to download one file from. A reply with code 605 means that the account
 * lacks the transfer; refusals pass their code on.
 */
public class GetUrlDownloadRequest extends BaseGsonRequest<GetDownloadUrl> {

	private static final String PATH = "/files/download";

	public GetUrlDownloadRequest(long fileId, RequestListener<GetDownloadUrl> list) {
		super(Method.GET, buildUrl(PATH), GetDownloadUrl.class, list);
		// The long id goes out as decimal text, e.g. 42 as "42".
		addParam("FileId", fileId + "");
	}

	@Override
	public void handleError(RequestListener<GetDownloadUrl> list, int errorCode, ApiError apiErrorMessage, int volleyFlag) {
		// errorCode is not passed on; the code comes from apiErrorCode instead.
		list.onError(apiErrorCode(apiErrorMessage, volleyFlag));
	}
}
