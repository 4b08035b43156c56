/*
 * Adds three headers to each outgoing OkHttp request: a User-Agent built once from the app's
 * device name and ID, the current session key as Api-Key, and a Token computed from the request's
 * path, query, body and a decoded constant. Each request is rebuilt with these headers and then
 * passed on down the chain.
 */
package com.talrovel.z.api.interceptors

import com.talrovel.Application
import com.talrovel.encryption.MD5Encryption
import com.talrovel.helpers.ViewHelper
import com.talrovel.managers.SessionManager

import javax.inject.Inject

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

class HeadersInterceptor @Inject constructor() : Interceptor {

    private val userAgent: String
    /**
     * Decoded once per interceptor, when it is constructed.
     */
    private val signToken = ViewHelper.decode("4762,4883,4564,4765,3566,4687,3888,1449,1850,2731,3332,4053,2254,4615,4696,4297,1338,3859,1580,2021,4902,4704,4826,4471,4757,3502,4675,3848,1419,1758,2673,3298,4036,2183,4584,4660,4251,1231,3743,1527,1961,4874,4819,4898,4567,4776,3587,4689,3934,1536,1867,2723,3397,4073,2266,4603,4735,4352,1364,3879,1640,2025,4897,4775,4954,4596,4764,3611,4737,3933,1464,1894,2758,3333,4051,2260,4661,4711,4367,1351,3862,1638,2036,4943")

    /**
     * Writes the body into a buffer and returns it as UTF-8 text, or an empty string when the
     * request has no body.
     */
    private fun getBody(request: Request): String {
        request.body?.let {
            val requestBuffer = Buffer()
            it.writeTo(requestBuffer)
            return requestBuffer.readUtf8()
        } ?: return ""
    }

    private fun getUserAgent(): String {
        val deviceName = Application.getInstance().getDeviceName()
        return "android/3.61 (${Application.getInstance().getDeviceId_2()}; $deviceName)"
    }

    private fun signRequest(request: Request): String {
        var path = request.url.encodedPath
        var query = request.url.encodedQuery

        val pathWithQuery = if (query != null) "$path?$query" else path

        val body = getBody(request)
        // Example: path /v1/items, query a=1 and an empty body give "/v1/items?a=1" plus the
        // token; substring(1) drops the leading slash that OkHttp's encodedPath always has, and
        // the rest goes to MD5Encryption.md5.
        val dataForSign = pathWithQuery + body + signToken
        return MD5Encryption.md5(dataForSign.substring(1))
    }

    init {
        // Computed once, so a device name that changes later is not picked up.
        this.userAgent = getUserAgent()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request().newBuilder()
            .addHeader("User-Agent", userAgent)
            .addHeader("Api-Key", SessionManager.getInstance().getSessionKey())
            .addHeader("Token", signRequest(chain.request()))
            .build()
        return chain.proceed(newRequest)
    }
}
