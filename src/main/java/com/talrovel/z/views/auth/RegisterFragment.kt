/*
 * Drives the registration form screen: email, account name and password fields, plus a regulations
 * checkbox, validated locally on blur, on keyboard actions and on submit. Locally valid, changed
 * email or name values are also sent to RegisterViewModel for server checks. Registration itself
 * goes through RegisterViewModel.register. Results come back as single events on
 * viewModel.messages and are routed to the two response handlers, to a toast, or to opening the
 * main activity. The mLastEntered fields hold state shared between the blur validation and the
 * server checks, so that unchanged text is not checked twice.
 */
package com.talrovel.z.views.auth

import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.text.HtmlCompat
import androidx.fragment.app.viewModels

import com.talrovel.Application
import com.talrovel.R
import com.talrovel.helpers.ValidatorHelper
import com.talrovel.utils.GAUtils
import com.talrovel.utils.Gemius
import com.talrovel.utils.HttpUtils
import com.talrovel.z.api.dto.ValidateEmailResponse
import com.talrovel.z.api.dto.ValidateNameResponse
import com.talrovel.z.extensions.hideKeyboard
import com.talrovel.z.extensions.observeSingleEvents
import com.talrovel.z.views.CustomEditTextWatcher

import dagger.hilt.android.AndroidEntryPoint

import java.util.ArrayList
import com.talrovel.utils.FragmentsManager

/**
 * Injected through Hilt. It also acts as the click, focus and editor-action listener for its own
 * fields, so every form event funnels through the overrides below.
 */
@AndroidEntryPoint(FragmentsManager.BkFragment::class)
class RegisterFragment : Hilt_RegisterFragment(), View.OnClickListener, View.OnFocusChangeListener,
    TextView.OnEditorActionListener {

    private val viewModel: RegisterViewModel by viewModels()
    /**
     * Request codes read by validateOnServer: 1 selects the email check and 0 the name check.
     */
    private val VALIDATE_EMAIL = 1
    private var VALIDATE_NAME = 0
    private var mCheckboxRegulations: CheckBox? = null
    private var mEditTextEmail: EditText? = null
    private var mEditTextLogin: EditText? = null
    private var mEditTextPsswd: EditText? = null
    /**
     * Text last seen when validation left the field. It starts as an empty string in onCreateView,
     * so the first valid non-empty entry always triggers a server check.
     */
    private var mLastEnteredEmail: String? = null
    private var mLastEnteredName: String? = null
    private var mLastEditText: EditText? = null
    /**
     * Filled in the order email, login, password. This order defines where the IME Next action
     * moves focus.
     */
    private var mEditTextsInLayout: ArrayList<EditText>? = null

    companion object {
        /**
         * Requires 6 to 25 characters, letters and digits only, with at least one letter and at
         * least one digit. For example "abc123" matches; "abcdef" and "abc_12" do not.
         */
        private const val REGISTER_PASSWORD_RULE = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,25}$"
    }


    /**
     * Makes given edit text active. If there was any previous active EditText, this method removes activation
     * from it before activating the given EditText.
     *
     * @param editText
     */
    private fun changeFocusOnEditText(editText: View) {
        // After a switch, the previously active field is left non-focusable. Returning to it
        // relies on its click listener, which calls this method again, or on the Next action.
        if (mLastEditText != null) {
            mLastEditText?.clearFocus()
            mLastEditText?.isFocusable = false
            mLastEditText?.isFocusableInTouchMode = false
        }
        mLastEditText = editText as EditText?
        mLastEditText?.isFocusable = true
        mLastEditText?.isFocusableInTouchMode = true
        mLastEditText?.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(mLastEditText, 0)
    }

    private fun processRegister() {
        if (!validateForm()) {
            return
        }

        activity?.hideKeyboard()
        (activity as? AuthenticationActivity)?.showLoadingDialog()
        viewModel.register(mEditTextLogin?.text.toString(), mEditTextPsswd?.text.toString(),
            mEditTextEmail?.text.toString())
    }

    /**
     * Set focus on next EditText.
     *
     * @param defaultTextView
     */
    private fun setFocusOnNextEditText(defaultTextView: EditText) {
        mEditTextsInLayout?.let {
            // Find current editText position and set focus on next one.
            val index = it.indexOf(defaultTextView)
            // indexOf returns -1 for a field not in the list, so index + 1 is 0 and focus goes to
            // the first field. From password (index 2), 3 < 3 fails, so focus stays put.
            if (index + 1 < it.size) {
                val editText = it[index + 1]
                editText?.requestFocus()
                changeFocusOnEditText(editText)
            }
        }
    }

    /**
     * Validate given EditText.
     *
     * @param editText
     * @return true if vaild, else false
     */
    private fun validateEditText(editText: EditText?): Boolean {
        when (editText?.id ?: -1) {
            R.id.register_login -> {
                // For a locally valid name, a server check runs only if the text differs from the
                // last one seen. The stored text is updated even when the entry is invalid, so
                // blurring "abc" twice sends one request.
                val isValid = ValidatorHelper.notEmpty(editText, R.string.toast_invalid_account_name)
                if (isValid) {
                    if (mLastEnteredName != mEditTextLogin?.text.toString()) {
                        validateOnServer(VALIDATE_NAME)
                    }
                }
                mLastEnteredName = mEditTextLogin?.text.toString()
                return isValid
            }
            R.id.register_email -> {
                val isValid = ValidatorHelper.validateEmail(editText, R.string.toast_invalid_email)
                if (isValid) {
                    if (mLastEnteredEmail != mEditTextEmail?.text.toString()) {
                        validateOnServer(VALIDATE_EMAIL)
                    }
                }
                mLastEnteredEmail = mEditTextEmail?.text.toString()
                return isValid
            }
            R.id.register_password -> {
                // Emptiness is checked first so an empty password reports its own message instead
                // of the regex error.
                if (!ValidatorHelper
                        .notEmpty(editText, R.string.account_pasword_wrong_length)) {
                    return false
                }

                if (!ValidatorHelper
                        .validateRegex(editText, REGISTER_PASSWORD_RULE, R.string.error_invalid_password)) {
                    return false
                }

                return true
            }
            else -> return true
        }
    }

    private fun validateEmailRecived(result: ValidateEmailResponse?) {
        // Serves both the OK and WRONG email events, so the branch is decided by isValid rather
        // than by the event type.
        result?.let {
            if (!it.isValid) {
                val context = (Application.getInstance().baseContext)
                // The server's numeric error code is mapped to a ResponseStatus, whose message is
                // a string resource. That resource becomes both the toast text and the inline
                // error on the email field.
                val errorCode = HttpUtils.ResponseStatus.fromCode(it.errorCode)
                val errorText = context.resources.getString(errorCode.message)
                Application.getInstance().showToast(errorText, false)
                mEditTextEmail?.error = errorText
            } else if (mEditTextLogin?.text.toString().trim { c -> c <= ' ' }.isEmpty()) {
                mEditTextLogin?.setText(it.proposedName)
            }
        }

    }

    private fun validateForm(): Boolean {
        // Checks run in the order email, login, password, then checkbox, stopping at the first
        // failure. Each field check can also start a server check when its text changed.
        return if (!validateEditText(mEditTextEmail)) {
            false
        } else if (!validateEditText(mEditTextLogin)) {
            false
        } else if (!validateEditText(mEditTextPsswd)) {
            false
        } else if (ValidatorHelper.validateCheckbox(mCheckboxRegulations, R.string.toast_accept_regulations)) {
            true
        } else {
            return false
        }
    }

    private fun validateNameRecived(result: ValidateNameResponse?) {
        result?.let {
            if (!it.isValid) {
                val context = (Application.getInstance().baseContext)
                val errorCode = HttpUtils.ResponseStatus.fromCode(it.errorCode)
                val errorText = context.resources.getString(errorCode.message)
                Application.getInstance().showToast(errorText, false)
                mEditTextLogin?.error = errorText
            }
        }

    }


    /**
     * Values are trimmed of characters up to space before sending. Results come back
     * asynchronously through the messages observer, not as a return value.
     */
    private fun validateOnServer(validateType: Int) {
        if (validateType == VALIDATE_EMAIL) {
            viewModel.validateEmail(mEditTextEmail?.text.toString().trim { it <= ' ' })
        } else if (validateType == VALIDATE_NAME) {
            viewModel.validateName(mEditTextLogin?.text.toString().trim { it <= ' ' })
        }
    }

    /**
     * Handle on click event.
     *
     * @param view
     */
    override fun onClick(view: View) {
        // The submit button and the edit texts share this listener. A tap on a field makes it the
        // active one.
        if (view.id == R.id.register_submit) {
            processRegister()
        }
        if (view is EditText) {
            changeFocusOnEditText(view)
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                             container: ViewGroup?,
                             savedInstanceState: Bundle?): View? {
        Gemius.partialPageEvent("page_register")
        val view = inflater.inflate(R.layout.fragment_register_form, container, false)
        (view.findViewById<View>(R.id.regiter_regulations_text) as TextView).let {
            val regulationsText = requireContext().getString(R.string.register_info_accept_regulations)
            it.movementMethod = LinkMovementMethod.getInstance()
            it.text = HtmlCompat.fromHtml(regulationsText, 0)
        }

        mCheckboxRegulations = view.findViewById<View>(R.id.register_regulations) as? CheckBox
        // The regulations box starts checked, so validateForm passes that step unless the user
        // unchecks it.
        mCheckboxRegulations?.isChecked = true

        mEditTextEmail = view.findViewById<View>(R.id.register_email) as EditText
        mEditTextLogin = view.findViewById<View>(R.id.register_login) as EditText
        mEditTextPsswd = view.findViewById<View>(R.id.register_password) as EditText
        view.findViewById<View>(R.id.register_submit).setOnClickListener(this)
        mEditTextsInLayout = ArrayList()
        // The casts above are non-null casts and would already throw if a view were missing. The
        // !! here therefore just turns the nullable fields into list elements.
        mEditTextsInLayout?.add(mEditTextEmail!!)
        mEditTextsInLayout?.add(mEditTextLogin!!)
        mEditTextsInLayout?.add(mEditTextPsswd!!)
        mLastEnteredEmail = ""
        mLastEnteredName = ""

        // The same four listeners go on every field, so click, blur, editor-action and
        // text-watcher behaviour is identical for email, login and password.
        mEditTextsInLayout?.forEach {
            it.setOnClickListener(this)
            it.setOnFocusChangeListener(this)
            it.setOnEditorActionListener(this)
            it.addTextChangedListener(CustomEditTextWatcher(it))
        }
        return view
    }

    /**
     * Handle on editor action event.
     *
     * @param textView
     * @param actionId
     * @param event
     * @return true if the action was handled here, else false.
     */
    override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val defaultTextView = textView as EditText
        when (actionId) {
            // Next moves focus to the following field in list order and reports the action as
            // handled.
            EditorInfo.IME_ACTION_NEXT -> {
                setFocusOnNextEditText(defaultTextView)
                return true
            }
            EditorInfo.IME_ACTION_SEND -> {
                // On failure, focus moves to the field after the current one rather than to the
                // field that failed validation.
                if (validateForm()) {
                    processRegister()
                } else {
                    setFocusOnNextEditText(defaultTextView)
                }
                // Was processed by us.
                return true
            }
            else -> {
                // Was not processed by us.
                return false
            }
        }
    }

    /**
     * Validates edit text on focus canceled, when focus is gained do nothing.
     *
     * @param view
     * @param hasFocus
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (view is EditText) {
            // Only losing focus validates, which is what triggers the per-field server checks
            // while the user moves through the form.
            if (!hasFocus) {
                validateEditText(view)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        GAUtils.trackScreen(GAUtils.SCREEN.REGISTER)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed with the view lifecycle owner, so events are delivered only while the view
        // exists. The loading dialog is dismissed for every event, including validation replies,
        // before the action is handled.
        viewModel.messages.observeSingleEvents(viewLifecycleOwner) { msg ->
            (activity as? AuthenticationActivity)?.dismissLoadingDialog()
            when (msg.data.action) {
                RegisterViewModel.Msg.Action.SUCCESS -> (activity as? AuthenticationActivity)?.openMainActivity()
                RegisterViewModel.Msg.Action.ERROR -> {
                    // Failed registrations are reported to analytics with the server message, and
                    // the same message is shown as a short toast.
                    GAUtils.sendEvent("Register", "Error", msg.data.message)
                    Toast.makeText(context, msg.data.message, Toast.LENGTH_SHORT).show()
                }
                RegisterViewModel.Msg.Action.VALID_EMAIL_WRONG -> validateEmailRecived(
                    msg.data.data as? ValidateEmailResponse)
                RegisterViewModel.Msg.Action.VALID_EMAIL_OK -> validateEmailRecived(
                    msg.data.data as? ValidateEmailResponse)
                RegisterViewModel.Msg.Action.VALID_NAME_OK -> validateNameRecived(
                    msg.data.data as? ValidateNameResponse)
                RegisterViewModel.Msg.Action.VALID_NAME_WRONG -> validateNameRecived(
                    msg.data.data as? ValidateNameResponse)
                else -> {}
            }


        }
    }


}
