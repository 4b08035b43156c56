/*
 * Declares the Retrofit calls for sign-up checks, registration, login and password recovery, each
 * a suspend function whose path resolves against the base URL set in NetworkService. Because
 * results are wrapped in Response, HTTP error codes come back as values rather than exceptions, so
 * callers must check the status before reading the body.
 */
package com.talrovel.z.api

import com.talrovel.z.api.dto.LoginRequest
import com.talrovel.z.api.dto.LoginResponse
import com.talrovel.z.api.dto.PasswordRemindResponse
import com.talrovel.z.api.dto.RegisterRequest
import com.talrovel.z.api.dto.RegisterResponse
import com.talrovel.z.api.dto.RemindPasswordRequest
import com.talrovel.z.api.dto.ValidateEmailResponse
import com.talrovel.z.api.dto.ValidateNameResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * The email goes out as a URL-encoded query parameter rather than in a request body.
     */
    @GET("api/v3/account/register/validate/email")
    suspend fun validateEmail(
       @Query("email") email: String
    ): Response<ValidateEmailResponse>

    @GET("api/v3/account/register/validate/accountName")
    suspend fun validateName(
        @Query("accountName") accountName: String
    ): Response<ValidateNameResponse>

    @POST("api/v3/account/register")
    suspend fun register(@Body body: RegisterRequest): Response<RegisterResponse>

    @POST("api/v3/account/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    @POST("api/v3/account/password/recover")
    suspend fun passwordRemind(@Body body: RemindPasswordRequest): Response<PasswordRemindResponse>


}
