/*
 * Gson model of one account search hit; its fields are only read after parsing.
 */
package com.talrovel.models;

import com.google.gson.annotations.SerializedName;

/**
 * One account found by the account search.
 */
public class AccountsListItem {

	@SerializedName("Id")
	private String accountId;

	@SerializedName("Name")
	private String accountName;

	@SerializedName("AvatarUrl")
	private String thumbUrl;

	/**
	 * A missing count leaves 0.
	 */
	@SerializedName("FilesCount")
	private long totalFilesCount;

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public long getTotalFilesCount() {
		return totalFilesCount;
	}
}
