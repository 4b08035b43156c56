/*
 * Sends GET to /account/transfer and maps the reply with Gson onto AccountTransfer, failing as
 * ERROR_PARSING if GsonHelper.allRequiredNotNulls rejects it.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.AccountTransfer;
import com.talrovel.requestsgson.BaseGsonRequest;

public class GetAccountTransferRequest extends BaseGsonRequest<AccountTransfer> {

	private static final String PATH = "/account/transfer";

	public GetAccountTransferRequest(RequestListener<AccountTransfer> list) {
		super(Method.GET, buildUrl(PATH), AccountTransfer.class, list);
	}
}
