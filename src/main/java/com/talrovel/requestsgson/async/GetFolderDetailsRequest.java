/*
 * Builds a GET for a folder's download listing from a DownloadListItem's owner and folder ids.
 * Gson parses the reply into FolderDownload, and any failure reaches the listener as the code that
 * apiErrorCode derives.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.modelsgson.FolderDownload;
import com.talrovel.requestsgson.BaseGsonRequest;

/**
 * Lists the files of a folder to download it whole. A locked folder fails with code 0.
 */
public class GetFolderDetailsRequest extends BaseGsonRequest<FolderDownload> {

	private static final String PATH = "/folders/download";

	public GetFolderDetailsRequest(DownloadListItem folderItem, RequestListener<FolderDownload> list) {
		super(Method.GET, buildUrl(PATH), FolderDownload.class, list);
		// Own folders carry no owner: the session's account is meant.
		if (folderItem.getOwnerId() != null) {
			addParam("AccountId", folderItem.getOwnerId());
		}
		addParam("FolderId", folderItem.getFolderId());
	}

	@Override
	public void handleError(RequestListener<FolderDownload> list, int errorCode, ApiError apiErrorMessage, int volleyFlag) {
		// The listener gets the code that apiErrorCode derives from the reply's error and the
		// Volley flag, not the errorCode argument.
		list.onError(apiErrorCode(apiErrorMessage, volleyFlag));
	}
}
