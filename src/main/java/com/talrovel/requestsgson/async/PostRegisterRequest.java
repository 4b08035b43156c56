/*
 * Builds a registration call whose JSON body holds an account name, password and email, and turns
 * each parsed reply into one toast plus one listener callback. The constructor sets the URL and
 * body. handleResponse then reads the success flag. On success it requires a non-empty account id,
 * name and API key before calling onSuccess. On failure it maps the first server error code to one
 * of the ERROR_ constants below. RegisterResponse and RegisterError describe the reply through
 * their SerializedName keys.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.R;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.AccountTransfer;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.talrovel.requestsgson.annotations.Required;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class PostRegisterRequest extends BaseGsonRequest<PostRegisterRequest.RegisterResponse> {

    /**
     * Endpoint path passed to buildUrl. The three INPUT_ keys below are the JSON property names
     * written into the request body.
     */
    private static final String METHOD_NAME = "/account/register";
    private static final String INPUT_ACCOUNT = "AccountName";
    private static final String INPUT_PASSWORD = "Password";
    private static final String INPUT_EMAIL = "Email";

    /**
     * These are the codes handed to listener.onError for failures the server reports, running from
     * 1 to 9. handleResponse uses -1 for unknown or missing errors and -4 for an incomplete
     * success reply.
     */
    public static final int ERROR_ACCOUNT_EXISTS = 1;
    public static final int ERROR_FORBIDDEN_NAME = 2;
    public static final int ERROR_INVALID_NAME = 3;
    public static final int ERROR_FORBIDDEN_EMAIL = 4;
    public static final int ERROR_INVALID_EMAIL = 5;
    public static final int ERROR_NAME_TOO_SHORT = 6;
    public static final int ERROR_NAME_TOO_LONG = 7;
    public static final int ERROR_INVALID_PASSWORD = 8;
    public static final int ERROR_PASSWORDS_NOT_MATCH = 9;

    public PostRegisterRequest(String accountNumber, String password, String email, RequestListener<RegisterResponse> listener) {
        super(1, buildUrl(METHOD_NAME), PostRegisterRequest.RegisterResponse.class, listener);

        JsonObject jsonData = new JsonObject();
        jsonData.addProperty(INPUT_ACCOUNT, accountNumber);
        jsonData.addProperty(INPUT_PASSWORD, password);
        jsonData.addProperty(INPUT_EMAIL, email);

        setBody(jsonData);
    }

    /**
     * One entry of the reply's Errors array. handleResponse reads only its code, and only from the
     * first entry.
     */
    public static class RegisterError {

        @SerializedName("FieldName")
        public String fieldName;

        @Required
        @SerializedName("ErrorCode")
        public Integer code;

        @SerializedName("ErrorMessage")
        public String message;

        @SerializedName("IsError")
        public Boolean isError;
    }

    /**
     * The parsed reply. success chooses the branch in handleResponse, and a successful reply must
     * also carry a non-empty accountId, accountName and apiKey.
     */
    public static class RegisterResponse {

        @Required
        @SerializedName("IsSuccess")
        public Boolean success;

        @SerializedName("Errors")
        public RegisterError[] errors;

        @SerializedName("AccountBalance")
        public AccountTransfer balance;

        @SerializedName("AccountName")
        public String accountName;

        @SerializedName("AccountId")
        public String accountId;

        @SerializedName("ApiKey")
        public String apiKey;

        @SerializedName("Code")
        public Integer responseCode;


    }


    @Override
    public void handleResponse(RequestListener<RegisterResponse> listener, RegisterResponse data) {
        if (data.success) {
            // The success flag alone is not enough. A null or empty id, name or key turns the
            // reply into onError(-4), so the listener never receives a half-filled account.
            if (data.accountId != null && data.accountName != null && data.apiKey != null
                    && data.accountId.length() != 0 && data.accountName.length() != 0 && data.apiKey.length() != 0) {
                listener.onSuccess(data);
            } else {
                showToast2(R.string.error_register);
                listener.onError(-4);
            }
        } else {
            // Only the first error decides the outcome. For example, errors with codes 4007 then
            // 4041 give ERROR_NAME_TOO_SHORT, and the email error is ignored.
            if (data.errors != null && data.errors.length > 0) {
                switch (data.errors[0].code) {
                    case 4002:
                        showToast2(R.string.error_account_already_exists);
                        listener.onError(ERROR_ACCOUNT_EXISTS);
                        break;
                    case 4003:
                        showToast2(R.string.toast_invalid_account_name);
                        listener.onError(ERROR_INVALID_NAME);
                        break;
                    // Both of these server codes lead to the same forbidden-name result.
                    case 4005:
                    case 4006:
                        showToast2(R.string.error_register_forbidden_name);
                        listener.onError(ERROR_FORBIDDEN_NAME);
                        break;
                    case 4004:
                        showToast2(R.string.error_register_forbidden_email);
                        listener.onError(ERROR_FORBIDDEN_EMAIL);
                        break;
                    case 4007:
                        showToast2(R.string.error_register_name_to_short);
                        listener.onError(ERROR_NAME_TOO_SHORT);
                        break;
                    case 4008:
                        showToast2(R.string.error_register_name_to_long);
                        listener.onError(ERROR_NAME_TOO_LONG);
                        break;
                    // These three password codes and 6003 below all end as ERROR_INVALID_PASSWORD
                    // with the same toast.
                    case 4021:
                    case 4022:
                    case 4023:
                        showToast2(R.string.toast_invalid_password);
                        listener.onError(ERROR_INVALID_PASSWORD);
                        break;
                    case 6003:
                        showToast2(R.string.toast_invalid_password);
                        listener.onError(ERROR_INVALID_PASSWORD);
                        break;
                    case 6001:
                        showToast2(R.string.error_password_not_match);
                        listener.onError(ERROR_PASSWORDS_NOT_MATCH);
                        break;
                    case 4041:
                        showToast2(R.string.toast_invalid_email);
                        listener.onError(ERROR_INVALID_EMAIL);
                        break;
                    // Any unlisted server code falls back to the generic register toast and -1.
                    default:
                        showToast2(R.string.error_register);
                        listener.onError(-1);
                        break;
                }
            } else {
                showToast2(R.string.error_register);
                listener.onError(-1);
            }
        }

    }
}
