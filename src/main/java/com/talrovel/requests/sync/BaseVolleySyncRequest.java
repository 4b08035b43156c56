/*
 * Turns asynchronous Volley calls into blocking ones. performRequest signs a JSON POST with an MD5
 * Token header and queues it; runSyncRequest then polls until this object's own listener callbacks
 * fill mVolleyResponse or mVolleyError, or until the time limit passes. The instance is both the
 * success and the error listener, so those callbacks are the only link between the queue and the
 * waiting thread, and the fields they write are volatile so that the polling thread sees them. The
 * wait ends early only if the callbacks run on a thread other than the caller's. Afterwards,
 * errorStatus, handleBusinessErrors and the getters read the state of the last response.
 */
package com.talrovel.requests.sync;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.encryption.MD5Encryption;
import com.talrovel.interfaces.VolleyResponseListener;
import com.talrovel.managers.VolleyManager;
import com.talrovel.models.VolleyResponse;
import com.talrovel.requests.VolleyJsonRequest;
import com.talrovel.utils.HttpUtils;

import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class BaseVolleySyncRequest implements VolleyResponseListener, Response.ErrorListener {
    /**
     * Last request sent, kept so that it can be retried once.
     */
    private VolleyJsonRequest mLastJsonRequest;

    /**
     * Last response JSON.
     */
    protected JSONObject jsonObject;

    /**
     * Nothing in this class assigns it, so getJSONArray returns null unless a subclass sets it.
     */
    protected JSONArray jsonArray;

    /**
     * Guards the single retry in runSyncRequest; this class never resets it, so one instance
     * retries at most once across all of its requests.
     */
    protected boolean retried;

    /**
     * Set by handleBusinessErrors to the response Code, or to the first ErrorCode for a general
     * error.
     */
    protected int businessCode;

    /**
     * Set by handleError, by handleHttpError for a session timeout, or by handleNoNetwork; it is
     * not cleared between requests.
     */
    protected String lastErrorMessage;

    /**
     * Http header contain info about account type - premium or not.
     */
    public final String HEADER_ACCOUNT_TYPE = "AccountType";

    public static final int SUCCESS = 0;

    public static final int ERROR_HTTP = 1;

    /**
     * performRequest also returns this value when no response was recorded, so it appears
     * alongside HTTP status codes.
     */
    public static final int ERROR_BUSINESS = 2;

    /**
     * Volley error instance if something goes wrong with request.
     */
    private volatile VolleyError mVolleyError;


    /**
     * Response info - httpCode, headers.
     */
    private volatile VolleyResponse mVolleyResponse;

    /**
     * Process request and manage it's timeout.
     *
     * @param request         JsonRequest instance
     * @throws TimeoutException
     */
    private synchronized void runSyncRequest(VolleyJsonRequest request) throws TimeoutException {
        RequestQueue queue = VolleyManager.getInstance().getRequestQueue();

        long startTime = System.currentTimeMillis();
        // The tag is built from the start time, so cancelAll below targets this request.
        String tag = "sync_request_" + startTime;
        request.setTag(tag);
        queue.add(request);

        // Waits REQUEST_TIMEOUT plus 1000 ms from queueing, for example 8000 + 1000 = 9000 ms,
        // which leaves the request's own timeout a margin.
        while (((startTime + VolleyJsonRequest.REQUEST_TIMEOUT) + 1000) > System.currentTimeMillis()) {
            // Spins without sleeping until a callback stores either a response or an error.
            if (!(mVolleyResponse != null || mVolleyError != null)) {
                continue;
            }

            // Only a reply carrying the general-error status triggers a resend of the stored
            // request, and at most once; onErrorResponse also records status codes, so error
            // replies can match.
            if (mVolleyResponse != null && mVolleyResponse.getHttpCode() == HttpUtils.HttpStatus.HTTP_GENERAL_ERROR.getCode() && !retried
                    && mLastJsonRequest != null) {
                retried = true;
                try {
                    // Cleared so that the nested wait does not end at once on the previous result.
                    mVolleyResponse = null;
                    mVolleyError = null;
                    // The nested call runs its own time window; when it returns, the outer call
                    // returns too.
                    runSyncRequest(mLastJsonRequest);

                } catch (TimeoutException e) {
                    e.printStackTrace();
                    // mVolleyResponse here is the empty one left by the timed-out nested call.
                    handleError(-1, mVolleyResponse);

                }
            }

            return;
        }

        // Cancelling the pending request stops Volley from delivering a late result into these
        // fields.
        queue.cancelAll(tag);
        // An empty VolleyResponse marks the timeout, so performRequest returns the code it holds
        // rather than ERROR_BUSINESS.
        mVolleyResponse = new VolleyResponse();
        throw new TimeoutException();
    }

    /**
     * Handles UNKNOWN_HOST error, because this error don't have code and can't be handle in statuses categories.
     *
     * @param context for getting strings resources
     * @param error error message
     */
    protected void handleNoNetwork(Context context, String error){
        // Only a message containing this phrase sets lastErrorMessage and shows the toast; null or
        // other text changes nothing.
        if (error != null && error.contains("Unable to resolve host")){
            lastErrorMessage = context.getResources().getString(R.string.toast_no_network);
            Application.getInstance().showToast(lastErrorMessage, false);
        }
    }

    /**
     * Performs HTTP request operation with given URL and POST parameters.
     * Then it waits until error or response is arrived in one of callback methods.
     * <p/>
     * Return status is sufficient for most of the requests. However if information returned by
     * server is required {@link BaseVolleySyncRequest#getJSONArray()} and {@link BaseVolleySyncRequest#getJSONObject()} are
     * available.
     *
     * @param url         request URL
     * @param requestBody text from which the request token is computed
     * @param params      POST parameters
     * @return HTTP status code, or ERROR_BUSINESS if there is no response
     */
    @Deprecated
    protected int performRequest(String url, String requestBody, JSONObject params) {
        // The Token header is the MD5 of requestBody, which callers build separately from the JSON
        // that is actually sent.
        String token = MD5Encryption.md5(requestBody);

        VolleyJsonRequest volleyJsonRequest = new VolleyJsonRequest(Request.Method.POST, url, this, this);
        volleyJsonRequest.addHeader("Token", token);
        volleyJsonRequest.setJsonParam(params);
        // Kept so that runSyncRequest can resend it once.
        mLastJsonRequest = volleyJsonRequest;
        // Reset so that the wait loop does not end on the previous request's result.
        mVolleyResponse = null;
        mVolleyError = null;

        try {
            runSyncRequest(volleyJsonRequest);

        } catch (TimeoutException e) {
            e.printStackTrace();
            handleError(-1, mVolleyResponse);
        }

        // Gives the status code of the recorded response or error; ERROR_BUSINESS (2) is returned
        // only when nothing was recorded.
        return mVolleyResponse == null ? ERROR_BUSINESS : mVolleyResponse.getHttpCode();
    }

    /**
     * Determines status on the basis of networkResponse properties.
     *
     * @return operation status - one of ERROR_XXX or SUCCESS
     */
    @Deprecated
    public int errorStatus() {
        int retValue = SUCCESS;

        // Throws NullPointerException if no performRequest has set mVolleyResponse yet.
        int httpCode = mVolleyResponse.getHttpCode();

        // Any status other than 200 counts as an HTTP error; for example, 201 or 204 gives
        // ERROR_HTTP.
        retValue = httpCode == 200 ? SUCCESS : 0 + ERROR_HTTP;

        if (retValue == ERROR_HTTP) {
            handleHttpError(httpCode);

        } else if (jsonObject == null) {
            // A 200 with no stored JSON object still returns SUCCESS; only handleError runs.
            handleError(-1, mVolleyResponse);

        } else {
            // This local shadows the businessCode field, which stays unchanged here. A missing
            // Code reads as 0 through optInt, and success needs the code to equal one of the two
            // OK codes.
            int businessCode = jsonObject.optInt("Code");
            if (businessCode != HttpUtils.ResponseStatus.RESPONSE_OK.getCode() && businessCode != HttpUtils.ResponseStatus.RESPONSE_OLD_OK.getCode()) {
                retValue = 0 + ERROR_BUSINESS;
            }
        }

        return retValue;
    }

    /**
     * Provides data from last response - array part should contain it.
     *
     * @return JSONArray instance with data received from server
     */
    public JSONArray getJSONArray() {
        return jsonArray;
    }

    /**
     * Provides data from last response - object part should contain it.
     *
     * @return JSONObject instance with data received from server
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /**
     * Returns message describing error occurred while performing request.
     *
     * @return localizable message related to error
     */
    public String getLastErrorMsg() {
        return lastErrorMessage;
    }


    /**
     * If server respond with business error handles it and sets the appropriate message. For a general error the
     * code of the first listed error is used.
     */
    public void handleBusinessErrors() {
        // jsonObject must be non-null, or this throws NullPointerException.
        businessCode = jsonObject.optInt("Code");
        // This is the same HttpStatus general-error code that triggers the retry in
        // runSyncRequest.
        if (businessCode == HttpUtils.HttpStatus.HTTP_GENERAL_ERROR.getCode()) {
            JSONArray errors = jsonObject.optJSONArray("Errors");
            if (errors == null) {
                return;
            }

            // Only the first entry of Errors is used; an empty array or a non-object entry leaves
            // businessCode at the general-error code with no message set.
            JSONObject oneError = errors.optJSONObject(0);
            if (oneError != null) {
                businessCode = oneError.optInt("ErrorCode");
                handleError(businessCode, mVolleyResponse);
            }

        } else if (businessCode != HttpUtils.ResponseStatus.RESPONSE_OK.getCode() && businessCode > 0) {
            handleError(businessCode, mVolleyResponse);
        }
    }

    /**
     * Handles errors basics. Method checks first for error number and if set stores its message.
     *
     * @param businessCode business code of error
     * @param volleyResponse volley response instance
     */
    public void handleError(int businessCode, VolleyResponse volleyResponse) {
        Context ctx = Application.getInstance().getBaseContext();

        // Non-positive codes, such as the -1 used after timeouts, skip the message lookup.
        if (businessCode > 0) {
            // fromCode maps the code to a string resource id, which is resolved on the next line.
            int message = HttpUtils.ResponseStatus.fromCode(businessCode).getMessage();

            lastErrorMessage = ctx.getResources().getString(message);
        }
        else {
            handleNoNetwork(ctx, "" );
        }
    }

    /**
     * Handles HTTP errors. The message is stored for a session timeout and shown as a toast otherwise.
     *
     * @param errorNumber HTTP status code
     */
    public void handleHttpError(int errorNumber) {
        Context ctx = Application.getInstance().getBaseContext();

        int message = HttpUtils.HttpStatus.fromCode(errorNumber).getMessage();
        String msg = ctx.getResources().getString(message);

        // Only the session-timeout message is stored for the caller; every other code is shown as
        // a toast and leaves lastErrorMessage unchanged.
        if (errorNumber == HttpUtils.HttpStatus.HTTP_SESSION_TIMEOUT.getCode()) {
            lastErrorMessage = msg;

        } else {
            Application application = Application.getInstance();
            application.showToast(msg, false);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.mVolleyError = error;

        // An empty response is set first, so the wait loop ends even when the error carries no
        // network response, as with a timeout or no connection.
        mVolleyResponse = new VolleyResponse();

        if (mVolleyError != null && mVolleyError.networkResponse != null) {
            int httpCode = mVolleyError.networkResponse.statusCode;
            Map<String, String> headers = mVolleyError.networkResponse.headers;

            // Errors that have an HTTP reply keep its status and headers, so runSyncRequest can
            // detect the general-error status and retry.
            mVolleyResponse = new VolleyResponse(httpCode, headers);
        }
    }

    @Override
    public void onResponse(String url, JSONObject response, VolleyResponse volleyResponse) {
        // jsonObject is replaced only on success; after an error it still holds the previous
        // response's data.
        jsonObject = response;

        // Written after jsonObject, so a waiting thread that sees this volatile write also sees
        // the new jsonObject.
        mVolleyResponse = volleyResponse;

    }
}
