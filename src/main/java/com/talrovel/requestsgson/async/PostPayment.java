/*
 * Sends an in-app purchase receipt for activation. The receipt JSON and the decoded signature are
 * each Base64-encoded in URL-safe form without padding and placed in a small JSON object. That
 * object's text is encoded the same way again as ReceiptData, the only key of the body. An HTTP
 * 400 is reported as ERROR_CAN_NOT_VALIDATE; other errors go to the base handler.
 */
package com.talrovel.requestsgson.async;

import android.util.Base64;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.AccountTransfer;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.talrovel.requestsgson.annotations.Required;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;

public class PostPayment extends BaseGsonRequest<PostPayment.PaymentResponse> {
    public static final int ERROR_CAN_NOT_VALIDATE = 0x1;
    private static final String METHOD_NAME = "/payments/android/activate";

    public PostPayment(String jsonInAppReceipt, String signature, RequestListener<PaymentResponse> listener) {
        super(1, buildUrl(METHOD_NAME), PaymentResponse.class, listener);

        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("PurchaseInfo", encodeBase64(jsonInAppReceipt));
        // The signature arrives as standard Base64; flag 0 is Base64.DEFAULT. It is decoded to raw
        // bytes and re-encoded in the same URL-safe form as the other fields.
        dataObject.addProperty("Signature", encodeBase64(Base64.decode(signature, 0)));

        JsonObject object = new JsonObject();
        // This is a second layer of encoding: ReceiptData holds the encoded text of an object
        // whose values are themselves encoded.
        object.addProperty("ReceiptData", encodeBase64(dataObject.toString()));

        setBody(object);
    }

    private String encodeBase64(String input) {
        try {
            // Java requires UTF-8 support, so the null return in the catch branch is not expected
            // to be reached.
            return encodeBase64(input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void handleError(RequestListener<PaymentResponse> listener, int statusCode, ApiError apiError, int attempts) {
        // This tests the HTTP status rather than apiError.code, unlike the login request.
        if(statusCode == 400) {
            listener.onError(ERROR_CAN_NOT_VALIDATE);
        } else {
            super.handleError(listener, statusCode, apiError, attempts);
        }
    }

    /**
     * Turns standard Base64 into the URL-safe alphabet without padding. It drops '=', maps '+' to
     * '-' and '/' to '_', and removes the line breaks that flag 0 adds. For example, the encoded
     * text "ab+/cQ==" followed by a newline becomes "ab-_cQ".
     */
    private String encodeBase64(byte[] data) {
        String encoded = Base64.encodeToString(data, 0);
        encoded = encoded.replace("=", "");
        encoded = encoded.replace("+", "-");
        encoded = encoded.replace("/", "_");
        encoded = encoded.replace("\n", "");
        return encoded;
    }

    public static class PaymentResponse {
        @SerializedName("AccountBalance")
        public AccountTransfer accountTransfer;
        /**
         * This is a primitive, so it stays false when the reply omits IsSuccess.
         */
        @SerializedName("IsSuccess")
        public boolean isSuccess;
        @SerializedName("ProviderData")
        @Required
        public String providerData;
        @SerializedName("AccountId")
        public String accountId;
    }

}
