/*
 * Carries an HTTP status code and response headers, defaulting to -1 and an empty immutable map
 * when built without arguments.
 */
package com.talrovel.models;

import java.util.Collections;
import java.util.Map;

public class VolleyResponse {

    private int httpCode = -1; //default value
    private Map<String, String> responseHeaders = Collections.emptyMap();

    public VolleyResponse(){/*default constructor*/}


    public VolleyResponse(int httpCode, Map<String, String> responseHeaders) {
        this.httpCode = httpCode;
        // The given map is stored by reference, and a null map is kept as null.
        this.responseHeaders = responseHeaders;
    }


    public int getHttpCode(){
        return httpCode;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

}
