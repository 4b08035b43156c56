/*
 * Sends a GET to the account info path with no parameters and has Gson parse the reply into
 * AccountInfo, which then goes to the given listener.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.annotations.SerializedName;

/**
 * Fetches the logged in account's avatar and transfer balance.
 */
public class GetAccountInfo extends BaseGsonRequest<GetAccountInfo.AccountInfo> {

	private static final String PATH = "/account/info";

	public static class AccountInfo {

		@SerializedName("AvatarUrl")
		public String avatarUrl;

		@SerializedName("BalanceInfo")
		public String balanceInfo;

		@SerializedName("PointsInfo")
		public String pointsinfo;

		@SerializedName("HasUnlimitedTransfer")
		public boolean hasUnlimitedTransfer;
	}

	public GetAccountInfo(RequestListener<AccountInfo> list) {
		// AccountInfo.class tells the base request which type to parse the reply into.
		super(Method.GET, buildUrl(PATH), AccountInfo.class, list);
	}
}
