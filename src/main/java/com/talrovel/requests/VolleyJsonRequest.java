/*
 * Sends an HTTP request whose body is an optional JSON object, with headers set by the caller, and
 * parses the reply into a JSONObject. The constructor fixes the retry policy. addHeader and
 * setJsonParam must be called before the request is queued, because Volley reads getHeaders and
 * getBody when it sends. On a worker thread, parseNetworkResponse stores the status code and
 * response headers. deliverResponse then hands them, together with the parsed object, to the
 * VolleyResponseListener, so the listener sees the code and headers of the same response that was
 * parsed.
 */
package com.talrovel.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talrovel.interfaces.VolleyResponseListener;
import com.talrovel.models.VolleyResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class VolleyJsonRequest extends Request<JSONObject> {

    /**
     * Default request timeout for VolleyJsonRequest.
     */
    public static final int REQUEST_TIMEOUT = 8000;

    /**
     * Default number of request retries.
     */
    public static final int REQUEST_RETRY = 1;

    /**
     * Headers sent with the request.
     */
    private HashMap<String, String> mRequestHeaders = new HashMap<String, String>();

    /**
     * Headers received with reponse.
     */
    private Map<String, String> mResponseHeaders;

    /**
     * Response HTTP status code.
     */
    private int httpCode;

    /**
     * JSON data sent in body.
     */
    private JSONObject mJsonParam;

    /**
     * Listener for handling response data.
     */
    private VolleyResponseListener mResponseListener;

    /**
     * Constructor with specific method, URL and response listener.
     *
     * @param method        request method ( GET, POST, PUT).
     * @param url           request url.
     * @param listener      response listener.
     * @param errorListener error listener.
     */
    public VolleyJsonRequest(int method, String url, VolleyResponseListener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.mResponseListener = listener;
        // Each attempt waits up to REQUEST_TIMEOUT ms and one retry is allowed; Volley grows the
        // retry's timeout by the default backoff multiplier, so the total wait can exceed 8000 ms.
        setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, REQUEST_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Adds header to the request.
     *
     * @param key   header name.
     * @param value value.
     */
    public void addHeader(String key, String value) {
        // Keys live in a HashMap, so adding the same header name twice keeps only the last value.
        mRequestHeaders.put(key, value);
    }

    /**
     * Set JSON data for POST/PUT request.
     *
     * @param jsonParam JSON data to send.
     */
    public void setJsonParam(JSONObject jsonParam) {
        this.mJsonParam = jsonParam;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (mResponseListener != null) {
            // httpCode and mResponseHeaders were set by parseNetworkResponse for this same
            // response, which Volley runs before delivery.
            mResponseListener.onResponse(getUrl(), response, new VolleyResponse(httpCode, mResponseHeaders));
        }
    }

    @Override
    public byte[] getBody() throws com.android.volley.AuthFailureError {
        // With no JSON set, this falls back to Volley's default body, which is built from
        // getParams.
        byte[] body = super.getBody();
        if (mJsonParam != null) {
            // String.getBytes() here uses the platform default charset.
            body = mJsonParam.toString().getBytes();
        }
        return body;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Errors reach the error listener unchanged.
        return volleyError;
    }

    @Override
    public String getBodyContentType() {
        // Declares the charset that Volley uses for params encoding.
        return "application/json; charset=" + getParamsEncoding();
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the live map, so headers added after this call still appear.
        return mRequestHeaders;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Stored before parsing, so they are set even when parsing below fails; deliverResponse
        // reads them later.
        mResponseHeaders = response.headers;
        httpCode = response.statusCode;

        try {
            // The charset comes from the Content-Type header; HttpHeaderParser falls back to
            // ISO-8859-1 when none is given.
            String charset = HttpHeaderParser.parseCharset(response.headers);
            String jsonString = new String(response.data, charset);

            // A body that is not a JSON object, such as an empty body or a top-level array, throws
            // JSONException and becomes a ParseError; the cache headers let Volley's cache honour
            // server expiry.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));

        } catch (JSONException e) {
            e.printStackTrace();
            // A ParseError goes to the error listener instead of deliverResponse.
            return Response.error(new ParseError(e));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }
}
