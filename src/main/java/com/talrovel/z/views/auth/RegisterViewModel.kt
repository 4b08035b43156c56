/*
 * Runs the sign-up form's network work through a repository whose calls return flows of responses.
 * Each public method launches a coroutine in the view model's scope, collects the flow and reports
 * the outcome as a Msg on the shared messages LiveData. On success, registration also sends an
 * analytics event and stores the returned account and balance in the session singleton.
 */
package com.talrovel.z.views.auth

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrovel.managers.SessionManager
import com.talrovel.utils.GAUtils
import com.talrovel.z.api.dto.ValidateEmailResponse
import com.talrovel.z.api.dto.ValidateNameResponse
import com.talrovel.z.repository.LoginRepository
import com.talrovel.z.utils.SingleEvent
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

@HiltViewModel
class RegisterViewModel @Inject constructor(
  private val loginRepository: LoginRepository
): ViewModel() {
  /**
   * Each Msg is wrapped in SingleEvent so it is handled once; postValue hands values to the main
   * thread, and if several are posted before it runs, observers see only the last.
   */
  val messages = MutableLiveData<SingleEvent<Msg>>()

  fun register(
    login: String,
    pass: String,
    email: String
  ) = viewModelScope.launch {
    // catch sees only failures from the repository flow, not from the collect block below; the
    // error text is the throwable's message, which may be null.
    loginRepository.register(login, pass, email).catch {
      messages.postValue(SingleEvent(Msg(Msg.Action.ERROR, it.message)))
    }.collect {
      messages.postValue(SingleEvent(Msg(Msg.Action.SUCCESS)))
      GAUtils.sendEvent("Register", "Success", null)
      // Every body field is read null-safely, so a missing body passes nulls to login instead of
      // throwing.
      SessionManager.getInstance().login(it.body()?.accountId, it.body()?.apiKey, it.body()?.accountName)
      // hasUnlimitedTransfer falls back to false when the body or balance is absent.
      SessionManager.getInstance().setAvailableTransfer(it.body()?.balance?.balanceInfo, it.body()?.balance?.pointsInfo, it.body()?.balance?.hasUnlimitedTransfer?:false
      )
    }
  }

  fun validateEmail(email: String) = viewModelScope.launch {
    loginRepository.validateEmail(email).catch {
      messages.postValue(SingleEvent(Msg(Msg.Action.VALID_EMAIL_ERROR)))
    }.collect {
      // A null body maps to VALID_EMAIL_ERROR, the same action as a thrown failure; otherwise
      // isValid picks OK or WRONG, and both carry the response as data.
      when (val result: ValidateEmailResponse? = it.body()) {
        null -> messages.postValue(SingleEvent(Msg(Msg.Action.VALID_EMAIL_ERROR)))
        else -> {
          if (result.isValid) {
            messages.postValue(SingleEvent(Msg(Msg.Action.VALID_EMAIL_OK, data = result)))
          } else {
            messages.postValue(SingleEvent(Msg(Msg.Action.VALID_EMAIL_WRONG, data = result)))
          }
        }
      }
    }
  }

  fun validateName(name: String) = viewModelScope.launch {
    loginRepository.validateName(name).catch {
      messages.postValue(SingleEvent(Msg(Msg.Action.VALID_NAME_ERROR)))
    }.collect {
      // Same mapping as validateEmail, using the name actions.
      when (val result: ValidateNameResponse? = it.body()) {
        null -> messages.postValue(SingleEvent(Msg(Msg.Action.VALID_NAME_ERROR)))
        else -> {
          if (result.isValid) {
            messages.postValue(SingleEvent(Msg(Msg.Action.VALID_NAME_OK, data = result)))
          } else {
            messages.postValue(SingleEvent(Msg(Msg.Action.VALID_NAME_WRONG, data = result)))
          }
        }
      }
    }
  }
  
  /**
   * data is typed Any, so observers cast it back to the response type that matches action.
   */
  data class Msg(
    val action: Action,
    val message: String? = "",
    val data: Any? = null
  ) {
    enum class Action {
      SUCCESS, ERROR,
      VALID_EMAIL_OK, VALID_EMAIL_WRONG, VALID_EMAIL_ERROR,
      VALID_NAME_ERROR, VALID_NAME_OK, VALID_NAME_WRONG,
      REMIND_PASSWORD_ERROR, REMIND_PASSWORD_OK, REMIND_PASSWORD_UNKNOWN_ACCOUNT, REMIND_PASSWORD_UNKNOWN_EMAIL
    }
  }
}
