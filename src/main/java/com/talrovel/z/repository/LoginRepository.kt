/*
 * Wraps each ApiService account call in a cold Flow whose upstream runs on Dispatchers.IO, so
 * nothing is requested until a caller collects. Login and register check the HTTP status and the
 * body and turn rejected outcomes into exceptions thrown inside the flow, so collectors see them
 * on the flow's error path rather than as emitted responses. The password reminder emits whatever
 * response arrives, while the two validators emit only responses Retrofit reports as successful.
 * The application Context is used only to look up localized registration error text.
 */
package com.talrovel.z.repository

import android.content.Context
import com.talrovel.R
import com.talrovel.z.api.ApiService
import com.talrovel.z.api.dto.LoginRequest
import com.talrovel.z.api.dto.LoginResponse
import com.talrovel.z.api.dto.PasswordRemindResponse
import com.talrovel.z.api.dto.RegisterRequest
import com.talrovel.z.api.dto.RegisterResponse
import com.talrovel.z.api.dto.RemindPasswordRequest
import com.talrovel.z.api.dto.ValidateEmailResponse
import com.talrovel.z.api.dto.ValidateNameResponse
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import retrofit2.Response

@Singleton
class LoginRepository @Inject constructor(
    @ApplicationContext val context: Context,
    private val apiService: ApiService) {

    fun login(login: String, password: String) : Flow<Response<LoginResponse>> = flow {
        val response = apiService.login(LoginRequest(login, password))
        // HTTP statuses 200 through 206 pass. For example, a 500 fails here before the body is
        // read.
        if (response.code() !in 200..206) {
            throw RuntimeException("Error login")
        }
        val body = response.body() ?: throw RuntimeException("Error login")
        // The body's own responseCode is checked on top of the HTTP status. 0 and 200–202 succeed,
        // 401 and 404 get their own messages, and any other code, such as 403, gets the generic
        // one.
        when (body.responseCode) {
            in 200..202, 0 -> Unit
            401 -> throw RuntimeException("Wrong login or password")
            404 -> throw RuntimeException("Account not exists")
            else -> throw RuntimeException("Error login")
        }
        emit(response)
    }.flowOn(Dispatchers.IO)

    /**
     * There is no status or body check here. An error response is emitted just like a successful
     * one, and the flow fails only if the call itself throws.
     */
    fun passwordRemind(accountName: String, email: String): Flow<Response<PasswordRemindResponse>> = flow {
        emit(apiService.passwordRemind(RemindPasswordRequest(accountName, email)))
    }.flowOn(Dispatchers.IO)

    fun register(login: String, pass: String, email: String): Flow<Response<RegisterResponse>> = flow {
        val response = apiService.register(RegisterRequest(login, email, pass))

        if (response.code() !in 200..206) {
            throw RuntimeException("Error register")
        }

        // Getting information
        val body = response.body() ?: throw RuntimeException("Error register")

        // Validate
        if (body.success == true &&
                body.accountId != null &&
                body.accountName != null &&
                body.apiKey != null &&
                !body.accountId.isNullOrBlank() &&
                !body.accountName.isNullOrBlank() &&
                !body.apiKey.isNullOrBlank()) {
            // Emitting does not end the block. A valid body that also carries errors is therefore
            // emitted first and then still fails below.
            emit(response)
        } else if (body.errors.isEmpty()) {
            throw RuntimeException("Error register")
        }
        if (body.errors.isNotEmpty()) {
            val error = body.errors[0]
            // Only the first error decides the message. An unlisted code such as 9999 keeps the
            // generic register text.
            var stringId = R.string.error_register
            when (error.code) {
                4021, 4022, 4023, 6003 -> {
                    stringId = R.string.toast_invalid_password
                }
                4005, 4006 -> {
                    stringId = R.string.error_register_forbidden_name
                }
                4007 -> {
                    stringId = R.string.error_register_name_to_short
                }
                4008 -> {
                    stringId = R.string.error_register_name_to_long
                }
                4041 -> {
                    stringId = R.string.toast_invalid_email
                }
                4002 -> {
                    stringId = R.string.error_account_already_exists
                }
                4004 -> {
                    stringId = R.string.error_register_forbidden_email
                }
                4003 -> {
                    stringId = R.string.toast_invalid_account_name
                }
                6001 -> {
                    stringId = R.string.error_password_not_match
                }
            }
            // The message is resolved through the application Context, so the thrown exception
            // carries the localized string text.
            throw Exception(context.getString(stringId))
        }
    }.flowOn(Dispatchers.IO)

    fun validateEmail(email: String): Flow<Response<ValidateEmailResponse>> = flow {
        val validateEmailResponse = apiService.validateEmail(email)
        // isSuccessful covers 2xx statuses, and any other status fails the flow instead of
        // emitting.
        if (validateEmailResponse.isSuccessful) {
            emit(validateEmailResponse)
        } else {
            throw Exception("")
        }
    }.flowOn(Dispatchers.IO)

    /**
     * This follows the same pattern as validateEmail, applied to the name endpoint.
     */
    fun validateName(name: String): Flow<Response<ValidateNameResponse>> = flow {
        val validateNameResponse = apiService.validateName(name)
        if (validateNameResponse.isSuccessful) {
            emit(validateNameResponse)
        } else {
            throw Exception("")
        }
    }.flowOn(Dispatchers.IO)

}
