/*
 * Built through Builder, it sends a GET for one page of a folder's listing. The GET carries the
 * folder id and the page number, plus the owner's account id for OTHER_FILES, and Gson parses the
 * reply into FilesFoldersResponse. The request keeps the folder id, the name and the page it was
 * built for, and they stay readable through its getters after it is sent. Failures reach the
 * listener as the code that apiErrorCode derives.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.modelsgson.FilesFoldersResponse;
import com.talrovel.requestsgson.BaseGsonRequest;

/**
 * Fetches one page of a folder. Own files are listed for the session's account; another account's
 * files name that account. Failures carry the server's code: 10 folder password needed, 11 folder
 * gone, 12 account password needed.
 */
public class TreeRequest extends BaseGsonRequest<FilesFoldersResponse> {

	private static final String PATH = "/folders/tree";

	private final int page;
	private final String folderId;
	/**
	 * folderName is kept only for its getter and is never sent.
	 */
	private final String folderName;

	private TreeRequest(Builder builder) {
		super(Method.GET, buildUrl(PATH), FilesFoldersResponse.class, builder.listener);
		this.page = builder.page;
		this.folderId = builder.folderId;
		this.folderName = builder.folderName;
		// USER_FILES never sends AccountId, even when one was set, and OTHER_FILES without an id
		// sends none either.
		if (builder.type == Builder.Type.OTHER_FILES && builder.accountId != null) {
			addParam("AccountId", builder.accountId);
		}
		addParam("FolderId", builder.folderId);
		// The page is 1 unless the builder set another, and it is sent as text such as "1".
		addParam("PageNumber", builder.page + "");
	}

	public String getFolderId() {
		return folderId;
	}

	public String getFolderName() {
		return folderName;
	}

	public int getPage() {
		return page;
	}

	@Override
	public void handleError(RequestListener<FilesFoldersResponse> list, int errorCode, ApiError apiErrorMessage, int volleyFlag) {
		list.onError(apiErrorCode(apiErrorMessage, volleyFlag));
	}

	/**
	 * Collects the request's settings. Each setter returns the builder for chaining, and create
	 * builds a request from the values held at that moment.
	 */
	public static class Builder {

		public enum Type {
			USER_FILES, OTHER_FILES
		}

		private Type type = Type.USER_FILES;
		private RequestListener<FilesFoldersResponse> listener;
		private String accountId;
		private String folderId;
		private String folderName;
		private int page = 1;

		public Builder setType(Type type) {
			this.type = type;
			return this;
		}

		public Builder setListener(RequestListener<FilesFoldersResponse> listener) {
			this.listener = listener;
			return this;
		}

		public Builder setAccountId(String accountId) {
			this.accountId = accountId;
			return this;
		}

		public Builder setFolderId(String folderId) {
			this.folderId = folderId;
			return this;
		}

		public Builder setFolderName(String folderName) {
			this.folderName = folderName;
			return this;
		}

		public Builder setPage(int page) {
			this.page = page;
			return this;
		}

		public TreeRequest create() {
			return new TreeRequest(this);
		}
	}
}
