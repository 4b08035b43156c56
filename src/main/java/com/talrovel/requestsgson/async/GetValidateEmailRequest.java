/*
 * Asks the server whether an email address passes registration validation. The constructor sends
 * it as the "email" parameter to a fixed path, and the reply is parsed into ValidateEmail.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.ValidateEmail;
import com.talrovel.requestsgson.BaseGsonRequest;

public class GetValidateEmailRequest extends BaseGsonRequest<ValidateEmail> {
    private static final String PATH = "/account/register/validate/email";

    public GetValidateEmailRequest(String email, RequestListener<ValidateEmail> listener) {
        // The first argument is 0, as in the other Get request, while every Post request passes 1.
        super(0, buildUrl(PATH), ValidateEmail.class, listener);

        addParam("email", email);
    }
}
