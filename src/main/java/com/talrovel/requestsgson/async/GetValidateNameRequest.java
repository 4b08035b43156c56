/*
 * Asks the server whether an account name passes registration validation. The constructor sends it
 * as the "accountName" parameter to a fixed path, and the reply is parsed into ValidateName.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.ValidateName;
import com.talrovel.requestsgson.BaseGsonRequest;

public class GetValidateNameRequest extends BaseGsonRequest<ValidateName> {
    private static final String PATH = "/account/register/validate/accountName";

    public GetValidateNameRequest(String accountName, RequestListener<ValidateName> listener) {
        super(0, buildUrl(PATH), ValidateName.class, listener);

        addParam("accountName", accountName);
    }
}
