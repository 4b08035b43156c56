/*
 * Collects the constants and lookups that the Volley requests share. SECRET_KEY is decoded once,
 * when the class is loaded. HttpStatus and ResponseStatus each pair a numeric code with a string
 * resource id and map a code back through a linear scan over their values, falling back to a
 * default entry for any code they lack. getUserAgent builds the header from the Application
 * instance on every call, so that instance must already exist.
 */
package com.talrovel.utils;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.helpers.ViewHelper;

/**
 * What the Volley requests share with the API: the user agent, the key that signs each request,
 * and the HTTP and reply codes with their messages.
 */
public class HttpUtils {

	/**
	 * Appended to the signed data of each request (the same key as HeadersInterceptor's).
	 */
	public static final String SECRET_KEY = ViewHelper.decode("4762,4883,4564,4765,3566,4687,3888,1449,1850,2731,3332,4053,2254,4615,4696,4297,1338,3859,1580,2021,4902,4704,4826,4471,4757,3502,4675,3848,1419,1758,2673,3298,4036,2183,4584,4660,4251,1231,3743,1527,1961,4874,4819,4898,4567,4776,3587,4689,3934,1536,1867,2723,3397,4073,2266,4603,4735,4352,1364,3879,1640,2025,4897,4775,4954,4596,4764,3611,4737,3933,1464,1894,2758,3333,4051,2260,4661,4711,4367,1351,3862,1638,2036,4943");

	/**
	 * HTTP codes that the requests react to. Unknown codes count as a general error.
	 */
	public enum HttpStatus {
		/**
		 * The second value is an R.string id, not text.
		 */
		HTTP_GENERAL_ERROR(400, R.string.error_search_server_problems),
		HTTP_SESSION_TIMEOUT(401, R.string.error_auth);

		private final int code;
		private final int message;

		HttpStatus(int code, int message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public int getMessage() {
			return message;
		}

		public static HttpStatus fromCode(int code) {
			for (HttpStatus status : values()) {
				if (status.code == code) {
					return status;
				}
			}
			// E.g. 500 gives HTTP_GENERAL_ERROR and 401 gives HTTP_SESSION_TIMEOUT.
			return HTTP_GENERAL_ERROR;
		}
	}

	/**
	 * The "Code" of a reply body. 0 and, from older servers, 200 mean success; the others are the
	 * account checks of registration. Unknown codes give RESPONSE_UNKNOWN.
	 */
	public enum ResponseStatus {
		RESPONSE_OK(0, 0),
		RESPONSE_OLD_OK(200, 0),
		/**
		 * -1 marks the fallback entry, and fromCode(-1) also lands here.
		 */
		RESPONSE_UNKNOWN(-1, R.string.error_register),
		ACCOUNT_EXISTS(4002, R.string.error_account_already_exists),
		ACCOUNT_NAME_INVALID(4003, R.string.toast_invalid_account_name),
		EMAIL_FORBIDDEN(4004, R.string.error_register_forbidden_email),
		ACCOUNT_NAME_FORBIDDEN(4005, R.string.error_register_forbidden_name),
		/**
		 * Several codes share one message, e.g. 4005 and 4006, or 4021 to 4023 together with 6003.
		 */
		ACCOUNT_NAME_FORBIDDEN_2(4006, R.string.error_register_forbidden_name),
		ACCOUNT_NAME_TOO_SHORT(4007, R.string.error_register_name_to_short),
		ACCOUNT_NAME_TOO_LONG(4008, R.string.error_register_name_to_long),
		PASSWORD_INVALID(4021, R.string.toast_invalid_password),
		PASSWORD_INVALID_2(4022, R.string.toast_invalid_password),
		PASSWORD_INVALID_3(4023, R.string.toast_invalid_password),
		EMAIL_INVALID(4041, R.string.toast_invalid_email),
		PASSWORDS_DIFFER(6001, R.string.error_password_not_match),
		PASSWORD_INVALID_4(6003, R.string.toast_invalid_password);

		private final int code;
		private final int message;

		ResponseStatus(int code, int message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		/**
		 * The string resource describing the code; 0 for the success codes.
		 */
		public int getMessage() {
			return message;
		}

		public static ResponseStatus fromCode(int code) {
			for (ResponseStatus status : values()) {
				if (status.code == code) {
					return status;
				}
			}
			// E.g. 4006 gives ACCOUNT_NAME_FORBIDDEN_2, while 9999 gives RESPONSE_UNKNOWN, whose
			// message is the general registration error.
			return RESPONSE_UNKNOWN;
		}
	}

	/**
	 * E.g. "android/3.61 (<device id>; <device name>)", as the Retrofit requests send it.
	 */
	public static String getUserAgent() {
		// Both device values are read afresh on each call, while the version text is fixed in the
		// string.
		return "android/3.61 (" + Application.getInstance().getDeviceId_2() + "; " + Application.getInstance().getDeviceName() + ")";
	}
}
