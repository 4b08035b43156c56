/*
 * Base for Volley requests to the app's JSON API: it builds URLs under one host plus /api/v3,
 * sends an optional UTF-8 JSON body, and turns each reply into a T or one of the ERROR_ flags for
 * a RequestListener. Subclasses fix the method, path and target type in the constructor and add
 * query values with addParam. parseNetworkResponse records the AccountType header and converts the
 * body. Results go through deliverResponse to handleResponse, and failures go through deliverError
 * to handleError; both handlers are override points.
 */
package com.talrovel.requestsgson;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.managers.SessionManager;
import com.talrovel.modelsgson.ApiError;
import com.talrovel.parser.GsonHelper;
import com.talrovel.utils.Logs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseGsonRequest<T> extends Request<T> {

	/**
	 * Supplies a path to buildUrlForCondition; without an override, getPath yields the bare base
	 * URL.
	 */
	public abstract static class PathCondition {

		public String getPath() {
			return "";
		}
	}

	/**
	 * Applied in the constructor: each request waits 20000 ms once, with no retries, and a timeout
	 * is reported as ERROR_NO_CONNECTION.
	 */
	private static final int REQUEST_RETRIES = 0;
	private static final int REQUEST_TIMEOUT = 20000;

	private static final String PROTOCOL_CHARSET = "utf-8";

	private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

	// Error codes.
	public static final int ERROR_UNKNOWN = -1;
	public static final int ERROR_USER_LOGGED_OUT = -2;
	public static final int ERROR_NO_CONNECTION = -3;
	public static final int ERROR_PARSING = -4;

	private Map<String, String> headersMap = new HashMap<>();
	private boolean showToasts = true;
	private Map<String, String> params = new HashMap<>();

	private RequestListener<T> listener;
	private Integer resultError = null;
	private T resultObject = null;

	/**
	 * Raw JSON text sent by getBody; null means the request carries no body.
	 */
	private String requestBody = null;
	/**
	 * Target type: JSONObject and String are handled directly in parseNetworkResponse, Void
	 * accepts a null result, and anything else goes to Gson.
	 */
	private Type clazz;

	protected static String buildUrl(String path) {
		return buildFormattedUrl(path, null);
	}

	/**
	 * The base is the talrovel.api.host system property, or the built-in default, plus /api/v3.
	 * With params, the path is a String.format pattern, e.g. "/friends/%s" and "bob" give
	 * <base>/friends/bob; with null params it is appended unchanged.
	 */
	protected static String buildFormattedUrl(String pathFormat, String... params) {
		StringBuilder url = new StringBuilder(System.getProperty("talrovel.api.host", "https://mobile.api.example") + "/api/v3");
		url.append(params != null ? String.format(pathFormat, params) : pathFormat);
		return url.toString();
	}

	protected static String buildUrlForCondition(PathCondition pathCondition) {
		return buildUrl(pathCondition.getPath());
	}

	/**
	 * Volley gets no error listener because failures are routed through deliverError. The listener
	 * may be null here as long as setListener runs before delivery, as GetSavedRequest does.
	 */
	public BaseGsonRequest(int method, String url, Type clazz, RequestListener<T> list) {
		super(method, url, null);
		this.clazz = clazz;
		this.listener = list;
		setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, REQUEST_RETRIES, 1.0f));
	}

	/**
	 * A missing AccountType header changes nothing; a non-numeric one is printed and ignored,
	 * leaving SessionManager's value as it was.
	 */
	private void parseAccountType(NetworkResponse response) {
		if (response != null && response.headers != null) {
			if (response.headers.containsKey("AccountType")) {
				try {
					int accountType = Integer.parseInt(response.headers.get("AccountType"));
					SessionManager.getInstance().setAccountType(accountType);
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Values only reach the URL for GET requests, via getUrl. A null name or value throws here; a
	 * repeated name replaces the earlier value.
	 */
	public void addParam(String name, String value) {
		if (value == null) {
			throw new NullPointerException("Trying to add null value for key: " + name);
		}
		if (name == null) {
			throw new NullPointerException();
		}
		params.put(name, value);
	}

	@Override
	protected void deliverResponse(T response) {
		handleResponse(listener, response);
	}

	@Override
	protected Map<String, String> getParams() {
		// getBody is overridden, so Volley's form encoding of these params is not used; a direct
		// call throws rather than returning an empty map.
		throw new RuntimeException("getParams() method isn't used. Use setBody() to set POST params. Use addParam() to set GET params.");
	}

	@Override
	public final void deliverError(VolleyError error) {

		ApiError apiError = null;
		// With no networkResponse, or a body that is not ApiError JSON, the exception is printed
		// and apiError stays null.
		try {
			String jsonString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
			apiError = GsonHelper.getGson().fromJson(jsonString, ApiError.class);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Status 0 stands for no response; this is the only branch that shows a toast.
		if (error instanceof NoConnectionError || error instanceof TimeoutError) {
			// No network.
			Logs.d("Received error: " + error.getClass().getSimpleName());
			showToast2(R.string.toast_no_network);
			handleError(listener, 0, apiError, ERROR_NO_CONNECTION);
		}
		else if (error instanceof ParseError) {
			Logs.d("Received error: " + error.getClass().getSimpleName());
			// Parsing problem.
			handleError(listener, error.networkResponse.statusCode, apiError, ERROR_PARSING);
		}
		else if (error.networkResponse != null && error.networkResponse.statusCode == 401 && apiError != null && apiError.code != null && apiError.code == 0) {
			// User not logged in.
			Logs.d("Received error: " + error.networkResponse.statusCode + " " + apiError);
			if (error.networkResponse.statusCode == 401 && apiError != null && apiError.code != null && apiError.code == 0) {
				// Logout runs before the listener hears ERROR_USER_LOGGED_OUT.
				logout();
				handleError(listener, error.networkResponse.statusCode, apiError, ERROR_USER_LOGGED_OUT);
				return;
			}
			handleError(listener, error.networkResponse.statusCode, apiError, ERROR_UNKNOWN);
		}
		else if (error.networkResponse != null) {
			// Any other HTTP failure, including a 401 without code 0, passes its status with
			// ERROR_UNKNOWN.
			handleError(listener, error.networkResponse.statusCode, apiError, ERROR_UNKNOWN);
		}
		else {
			handleError(listener, 0, apiError, ERROR_UNKNOWN);
		}
	}

	@Override
	public byte[] getBody() {
		try {
			return requestBody == null ? null : requestBody.getBytes(PROTOCOL_CHARSET);
		}
		catch (UnsupportedEncodingException uee) {
			VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, PROTOCOL_CHARSET);
			return null;
		}
	}

	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headersMap;
	}

	public RequestListener<T> getListener() {
		return listener;
	}

	public Integer getResultError() {
		return resultError;
	}

	public T getResultObject() {
		return resultObject;
	}

	@Override
	public String getUrl() {
		String url = super.getUrl();
		// The query string is rebuilt on each call, and only for GET with params. Keys and values
		// are form-encoded in UTF-8, their order follows the HashMap, and the last & is cut, e.g.
		// PageNumber=2 gives <url>?PageNumber=2.
		if (getMethod() == Method.GET && !params.isEmpty()) {
			try {
				StringBuilder sb = new StringBuilder(url);
				sb.append('?');
				for (Map.Entry<String, String> entry : params.entrySet()) {
					sb.append(URLEncoder.encode(entry.getKey(), PROTOCOL_CHARSET));
					sb.append('=');
					sb.append(URLEncoder.encode(entry.getValue(), PROTOCOL_CHARSET));
					sb.append('&');
				}
				sb.deleteCharAt(sb.length() - 1);
				url = sb.toString();
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * errorCode is the HTTP status, or 0 with no response; by default only volleyFlag reaches the
	 * listener, which must be set.
	 */
	public void handleError(RequestListener<T> list, int errorCode, ApiError apiErrorMessage, int volleyFlag) {
		// Subclasses may override this method to handle the error manually
		list.onError(volleyFlag);
	}

	/**
	 * For handleError overrides: a refusal whose body names a Code gives that code; every other
	 * failure keeps volleyFlag.
	 */
	protected static int apiErrorCode(ApiError apiErrorMessage, int volleyFlag) {
		// E.g. ERROR_UNKNOWN with an ApiError code of 12 returns 12, while a timeout keeps -3.
		if (volleyFlag == ERROR_UNKNOWN && apiErrorMessage != null && apiErrorMessage.code != null) {
			return apiErrorMessage.code;
		}
		return volleyFlag;
	}

	public void handleResponse(RequestListener<T> list, T responce) {
		// Subclasses may override this method to handle the response manually
		list.onSuccess(responce);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final Response<T> parseNetworkResponse(NetworkResponse response) {
		// Runs first, so the account type is recorded even when the body later fails to parse.
		parseAccountType(response);
		T t;
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			t = (T) json;

			// parse as JSONObject, keep as String, or map with Gson to the target type
			if (clazz.equals(JSONObject.class)) {
				t = (T) new JSONObject(json);
			}
			else if (!clazz.equals(String.class)) {
				t = getGson().fromJson(json, clazz);
			}

			// A null result, or a failed GsonHelper.allRequiredNotNulls check, is reported as a
			// ParseError just like an exception. A Void target expects no body, so its null is
			// the success.
			if (t == null && !clazz.equals(Void.class))
				return Response.error(new ParseError(response));
			else if (t != null && !GsonHelper.allRequiredNotNulls(t))
				return Response.error(new ParseError(response));
		}
		catch (Exception e) {
			// Malformed JSON or any other exception becomes a ParseError, which deliverError
			// reports as ERROR_PARSING.
			return Response.error(new ParseError(response));
		}
		return Response.success(t, HttpHeaderParser.parseCacheHeaders(response));
	}

	public boolean isShowToasts() {
		return showToasts;
	}

	public void logout() {
		SessionManager.getInstance().logout();
	}

	@NonNull
	protected Gson getGson() {
		return GsonHelper.getGson();
	}

	protected void showToast2(int resource) {
		if (!showToasts) {
			return;
		}
		try {
			Application.getInstance().showToast(Application.getInstance().getString(resource), true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setBody(String body) {
		this.requestBody = body;
	}

	public void setListener(RequestListener<T> listener) {
		this.listener = listener;
	}

	public void setResultError(int resultError) {
		this.resultError = resultError;
	}

	public void setResultObject(T resultObject) {
		this.resultObject = resultObject;
	}

	public void setShowToasts(boolean showToasts) {
		this.showToasts = showToasts;
	}

	@Override
	public String toString() {
		return "url=" + getUrl() + " method=" + getMethod() + " object=" + hashCode();
	}

	public void setBody(JsonObject body) {
		// Stores the JSON text now, so later edits to the object do not reach the body; the last
		// setBody call wins.
		this.requestBody = body.toString();

	}
}
