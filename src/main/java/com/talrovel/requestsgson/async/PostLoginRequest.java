/*
 * Logs in by posting the account name and password as AccountName and Password. Replies are parsed
 * into LoginResponse, where the account name, api key and account id carry @Required. handleError
 * catches API error codes 404 and 401: it shows a matching toast and reports
 * ERROR_ACCOUNT_DOESNT_EXIST or ERROR_WRONG_PASSWORD. Every other failure goes to the base
 * handling.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.R;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.AccountTransfer;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.talrovel.requestsgson.annotations.Required;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class PostLoginRequest extends BaseGsonRequest<PostLoginRequest.LoginResponse> {
    /**
     * These are the values given to listener.onError, separate from the 404 and 401 codes they are
     * mapped from.
     */
    public static final int ERROR_ACCOUNT_DOESNT_EXIST = 0x1;
    public static final int ERROR_WRONG_PASSWORD = 0x2;
    private static final String INPUT_ACCOUNT = "AccountName";
    private static final String INPUT_PASSWORD = "Password";
    private static final String METHOD_NAME = "/account/login";

    public PostLoginRequest(String userName, String password, RequestListener<LoginResponse> listener) {
        super(1, buildUrl(METHOD_NAME), LoginResponse.class, listener);

        JsonObject object = new JsonObject();
        object.addProperty(INPUT_ACCOUNT, userName);
        object.addProperty(INPUT_PASSWORD, password);
        setBody(object);
    }

    @Override
    public void handleError(RequestListener<LoginResponse> listener, int statusCode, ApiError apiError, int requestId) {
        // The test reads apiError.code, not statusCode. An error with no parsed ApiError, or with
        // a null code, goes to super.handleError whatever its HTTP status.
        if(apiError != null && apiError.code != null && apiError.code == 404) {
            showToast2(R.string.error_account_doesnt_exist);
            listener.onError(ERROR_ACCOUNT_DOESNT_EXIST);
        } else if(apiError != null && apiError.code != null && apiError.code == 401) {
            showToast2(R.string.error_wrong_password);
            listener.onError(ERROR_WRONG_PASSWORD);
        } else {
            // The request id is passed through unchanged for the base handling.
            super.handleError(listener, statusCode, apiError, requestId);
        }
    }

    public static class LoginResponse {
        @Required
        @SerializedName("AccountName")
        public String accountName;
        @SerializedName("ApiKey")
        @Required
        public String apiKey;
        @SerializedName("AccountBalance")
        public AccountTransfer balance;
        @SerializedName("AvatarUrl")
        public String avatarUrl;
        @SerializedName("Code")
        public Integer responseCode;
        @SerializedName("AccountId")
        @Required
        public String accountId;
    }

}
