/*
 * Runs a login attempt and reports its outcome as one-shot `Action` events on `messages`.
 * `processLogin` collects the repository's login flow in `viewModelScope`, so the work is
 * cancelled when the view model is cleared. A failure anywhere upstream posts ERROR. Each emitted
 * response posts SUCCESS and, when it has a body, stores the account id, key, name, balance and
 * avatar URL in the shared `SessionManager`.
 */
package com.talrovel.z.views.auth

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrovel.managers.SessionManager
import com.talrovel.z.api.dto.LoginResponse
import com.talrovel.z.repository.LoginRepository
import com.talrovel.z.utils.SingleEvent
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val loginRepository: LoginRepository
) : ViewModel() {

    enum class Action {
        ERROR,
        SUCCESS
    }

    /**
     * Each outcome is wrapped in `SingleEvent` so that an observer can consume it once and not see
     * it again.
     */
    val messages = MutableLiveData<SingleEvent<Action>>()

    /**
     * The `catch` operator only intercepts exceptions thrown upstream of it, so an exception
     * inside the `collect` block is not turned into ERROR. `postValue` is used because the call
     * may run off the main thread.
     */
    fun processLogin(login: String, password: String): Job = viewModelScope.launch {
        loginRepository.login(login, password)
                .catch { messages.postValue(SingleEvent(Action.ERROR)) }
                .collect {
                    // SUCCESS is posted for every emitted value, before the body is read. Session
                    // fields are written only when `body()` is non-null.
                    messages.postValue(SingleEvent(Action.SUCCESS))
                    SessionManager.getInstance().let { sessionManager ->
                        it.body()?.let { response: LoginResponse ->
                            sessionManager.login(response.accountId, response.apiKey, response.accountName)
                            sessionManager.setAvailableTransfer2(response.balance)
                            sessionManager.setAvatarUrl(response.avatarUrl)
                        }
                    }
                }
    }


}
