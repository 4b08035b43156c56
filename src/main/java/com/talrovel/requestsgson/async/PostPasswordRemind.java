/*
 * Starts password recovery by posting AccountName and Email. handleResponse switches on the
 * reply's Code. Code 0 is success, and 1 and 2 show a toast and report ERROR_ACCOUNT_NOT_FOUND or
 * ERROR_EMAIL_NOT_MATCH. Any other code reports -1.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.R;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.talrovel.requestsgson.annotations.Required;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class PostPasswordRemind extends BaseGsonRequest<PostPasswordRemind.PasswordRemindResponse> {
    /**
     * Values for listener.onError; numerically they equal the server codes 1 and 2 they are mapped
     * from.
     */
    public static final int ERROR_ACCOUNT_NOT_FOUND = 0x1;
    public static final int ERROR_EMAIL_NOT_MATCH = 0x2;
    private static final String INPUT_ACCOUNT = "AccountName";
    private static final String INPUT_EMAIL = "Email";
    private static final String METHOD_NAME = "/account/password/recover";

    public PostPasswordRemind(String userName, String email, RequestListener<PasswordRemindResponse> listener) {
        super(1, buildUrl(METHOD_NAME), PasswordRemindResponse.class, listener);

        JsonObject object = new JsonObject();
        object.addProperty(INPUT_ACCOUNT, userName);
        object.addProperty(INPUT_EMAIL, email);
        setBody(object);
    }

    @Override
    public void handleResponse(RequestListener<PasswordRemindResponse> listener, PasswordRemindResponse response) {
        // This relies on a non-null response and code, because switching on the Integer unboxes
        // it. Codes such as 3 or -5 go to default.
        switch(response.code) {
            case 0:
                listener.onSuccess(response);
                break;
            case 1:
                showToast2(R.string.error_account_doesnt_exist);
                listener.onError(ERROR_ACCOUNT_NOT_FOUND);
                break;
            case 2:
                showToast2(R.string.error_email_not_match);
                listener.onError(ERROR_EMAIL_NOT_MATCH);
                break;
            default:
                listener.onError(-1);
                break;
        }
    }

    public static class PasswordRemindResponse {
        @Required
        @SerializedName("Code")
        public Integer code;
    }

}
