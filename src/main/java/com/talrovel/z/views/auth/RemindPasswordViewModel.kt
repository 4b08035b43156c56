/*
 * Sends a password-reminder request through the injected repository and reports the outcome on a
 * LiveData stream. remindPassword launches a coroutine in the view model scope, collects the
 * repository's flow and maps the response code to an Action. A thrown upstream error and a
 * response without a body both become REMIND_PASSWORD_ERROR. Observers read `messages`, where each
 * result arrives wrapped in SingleEvent.
 */
package com.talrovel.z.views.auth

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrovel.z.repository.LoginRepository
import com.talrovel.z.utils.SingleEvent
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

@HiltViewModel
class RemindPasswordViewModel @Inject constructor(
    private val loginRepository: LoginRepository
) : ViewModel() {

    /**
     * Written with postValue, which may be called from any thread, so the coroutine does not need
     * to switch to the main thread.
     */
    val messages = MutableLiveData<SingleEvent<Msg>>()

    data class Msg(
        val action: Action,
        val message: String? = "",
        val data: Any? = null
    ) {
        enum class Action {
            REMIND_PASSWORD_ERROR,
            REMIND_PASSWORD_OK,
            REMIND_PASSWORD_UNKNOWN_ACCOUNT,
            REMIND_PASSWORD_UNKNOWN_EMAIL
        }
    }

    /**
     * Returns the Job so the caller can cancel or wait for it; catch only handles exceptions
     * thrown upstream of it, not those thrown inside collect.
     */
    fun remindPassword(accountName: String, email: String): Job {
        return viewModelScope.launch {
            loginRepository.passwordRemind(accountName, email)
                .catch {
                    messages.postValue(SingleEvent(Msg(Msg.Action.REMIND_PASSWORD_ERROR)))
                }
                .collect {
                    // A response whose body() is null skips the when block and falls to the run
                    // branch below.
                    it.body()?.let { response ->
                        // 0 = ok, 1 = unknown account, 2 = unknown e-mail
                        when (response.code) {
                            0 -> {
                                // On success the attached data is the e-mail the user entered, not
                                // the response object.
                                messages.postValue(SingleEvent(Msg(Msg.Action.REMIND_PASSWORD_OK, data = email)))
                            }
                            1 -> {
                                messages.postValue(SingleEvent(Msg(Msg.Action.REMIND_PASSWORD_UNKNOWN_ACCOUNT, data = response)))
                            }
                            2 -> {
                                messages.postValue(SingleEvent(Msg(Msg.Action.REMIND_PASSWORD_UNKNOWN_EMAIL, data = response)))
                            }
                            else -> {
                                // Any other code, for example 3, is reported as a generic error
                                // with the response attached.
                                messages.postValue(SingleEvent(Msg(Msg.Action.REMIND_PASSWORD_ERROR, data = response)))
                            }
                        }
                    } ?: run {
                        messages.postValue(SingleEvent(Msg(Msg.Action.REMIND_PASSWORD_ERROR)))
                    }
                }
        }
    }
}
