/*
 * Posts the account id and the password as a JSON body and relays the outcome. The request is its
 * own listener, so its onSuccess and onError receive the parsed reply or the error code and
 * forward them to the caller's Void listener.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Unlocks a password protected account's files for this session. A wrong password fails with
 * code 1. The reply body carries nothing, so it is taken as a plain JSON object.
 */
public class PostUserPasswordRequest extends BaseGsonRequest<JSONObject> implements RequestListener<JSONObject> {

	private static final String PATH = "/account/password/check";

	private RequestListener<Void> listener;

	public PostUserPasswordRequest(String accountId, String password, RequestListener<Void> list) {
		// The base class gets a null listener; setListener(this) below routes each reply through
		// this class before it reaches listener.
		super(Method.POST, buildUrl(PATH), JSONObject.class, null);
		setListener(this);
		listener = list;

		JsonObject object = new JsonObject();
		object.addProperty("AccountId", accountId);
		object.addProperty("Password", password);
		setBody(object);
	}

	@Override
	public void handleError(RequestListener<JSONObject> list, int errorCode, ApiError apiErrorMessage, int volleyFlag) {
		// The code handed on comes from apiErrorCode, whatever errorCode holds, and it reaches
		// onError below.
		list.onError(apiErrorCode(apiErrorMessage, volleyFlag));
	}

	@Override
	public void onError(int error) {
		listener.onError(error);
	}

	@Override
	public void onSuccess(JSONObject object) {
		// Success carries no data, so the caller's listener gets null.
		listener.onSuccess(null);
	}
}
