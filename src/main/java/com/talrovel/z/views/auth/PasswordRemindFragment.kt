/*
 * Shows a password-reminder form with account-name and email fields and hands trimmed input to
 * `RemindPasswordViewModel`. Input is checked on focus loss, on the keyboard's NEXT and SEND
 * actions, and on submit. The form is sent only when both fields pass. Only one field is kept
 * focusable at a time, and NEXT moves focus in `mEditTextsInLayout` order. Results come back as
 * single events, which dismiss the loading dialog and then show either the reminder dialog or an
 * error toast.
 */
package com.talrovel.z.views.auth

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.viewModels
import com.talrovel.R
import com.talrovel.helpers.ValidatorHelper
import com.talrovel.utils.GAUtils
import com.talrovel.utils.Gemius
import com.talrovel.z.extensions.observeSingleEvents
import com.talrovel.z.views.CustomEditTextWatcher
import dagger.hilt.android.AndroidEntryPoint
import com.talrovel.utils.FragmentsManager

@AndroidEntryPoint(FragmentsManager.BkFragment::class)
class PasswordRemindFragment : Hilt_PasswordRemindFragment(), View.OnClickListener, TextView.OnEditorActionListener,
    View.OnFocusChangeListener {

    /**
     * Both fields are assigned in `onCreateView`, so they must not be read before the view is
     * inflated.
     */
    private lateinit var mEditTextAccount: EditText
    private lateinit var mEditTextEmail: EditText
    /**
     * Holds the only field currently left focusable. It is null until focus first moves.
     */
    private var mLastEditText: EditText? = null

    /**
     * Field order for NEXT navigation: account first, then email.
     */
    private val mEditTextsInLayout: MutableList<EditText> = ArrayList()

    private val viewModel: RemindPasswordViewModel by viewModels()

    /**
     * Removes focusability from the previous field, makes `v` focusable, and asks for the soft
     * keyboard. `v` must be an `EditText`, or the cast throws. The keyboard is requested only
     * while an activity is attached.
     */
    private fun changeFocusOnEditText(v: View) {
        if (mLastEditText != null) {
            mLastEditText!!.clearFocus()
            mLastEditText!!.isFocusable = false
            mLastEditText!!.isFocusableInTouchMode = false
        }

        mLastEditText = v as EditText
        mLastEditText!!.isFocusable = true
        mLastEditText!!.isFocusableInTouchMode = true
        mLastEditText!!.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(mLastEditText, 0)
    }

    /**
     * Each value is trimmed of leading and trailing characters up to and including space, which
     * covers control characters too. The loading dialog is shown only when the host is
     * `AuthenticationActivity`.
     */
    private fun sendData() {
        if (validateForm()) {
            if (activity is AuthenticationActivity) {
                (activity as AuthenticationActivity).showLoadingDialog()
            }
            viewModel.remindPassword(mEditTextAccount.text.toString().trim { it <= ' ' },
                mEditTextEmail.text.toString().trim { it <= ' ' })
        }
    }

    /**
     * If `v` is not in the list, `indexOf` gives -1, so index 0 (the account field) gets focus.
     * From email, 1 + 1 = 2 is not below the size of 2, so focus stays put.
     */
    private fun setFocusOnNextEditText(v: TextView) {
        val nextIndex = mEditTextsInLayout.indexOf(v) + 1
        if (nextIndex < mEditTextsInLayout.size) {
            val editText = mEditTextsInLayout[nextIndex]
            editText.requestFocus()
            changeFocusOnEditText(editText)
        }
    }

    /**
     * Fields with any other id count as invalid.
     */
    private fun validateEditText(editText: EditText): Boolean {
        return when (editText.id) {
            R.id.passwordremind_login -> ValidatorHelper.notEmpty(editText, R.string.toast_invalid_account_name)
            R.id.passwordremind_email -> ValidatorHelper.validateEmail(editText, R.string.toast_invalid_email)
            else -> false
        }
    }

    /**
     * The eager infix `and` runs both validators, so both fields can show their errors even when
     * the first one fails.
     */
    private fun validateForm(): Boolean {
        return (ValidatorHelper.notEmpty(mEditTextAccount, R.string.toast_invalid_account_name)
                and ValidatorHelper.validateEmail(mEditTextEmail, R.string.toast_invalid_email))
    }

    /**
     * Clicks on the edit texts also arrive here and are ignored; only the submit button sends.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.passwordremind_submit) {
            sendData()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Gemius.partialPageEvent("page_passord_remined")
        val view = inflater.inflate(R.layout.fragment_password_remind, container, false)

        mEditTextAccount = view.findViewById(R.id.passwordremind_login)
        mEditTextEmail = view.findViewById(R.id.passwordremind_email)
        mEditTextsInLayout.add(mEditTextAccount)
        mEditTextsInLayout.add(mEditTextEmail)

        // Each field gets the same click, editor-action and focus listeners, plus its own text
        // watcher.
        for (editText in mEditTextsInLayout) {
            editText.setOnClickListener(this)
            editText.setOnEditorActionListener(this)
            editText.onFocusChangeListener = this
            editText.addTextChangedListener(CustomEditTextWatcher(editText))
        }

        view.findViewById<View>(R.id.passwordremind_submit).setOnClickListener(this)

        return view
    }

    /**
     * NEXT checks the current field and moves on. SEND either submits the whole form or falls back
     * to NEXT behaviour. Both are consumed with true. Any other action returns false and keeps the
     * default handling.
     */
    override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            validateEditText(textView as EditText)
            setFocusOnNextEditText(textView)
            return true
        } else if (actionId == EditorInfo.IME_ACTION_SEND) {
            if (validateForm()) {
                sendData()
            } else {
                validateEditText(textView as EditText)
                setFocusOnNextEditText(textView)
            }
            return true
        }
        return false
    }

    /**
     * A field is checked each time it loses focus.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (v is EditText && !hasFocus) {
            validateEditText(v)
        }
    }

    override fun onStart() {
        super.onStart()
        GAUtils.trackScreen(GAUtils.SCREEN.REMIND_PASSWORD)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with `viewLifecycleOwner` stops delivery once the view is destroyed. The
        // loading dialog is dismissed for every event, whatever its action.
        viewModel.messages.observeSingleEvents(viewLifecycleOwner) { event ->
            if (activity is AuthenticationActivity) {
                (activity as AuthenticationActivity).dismissLoadingDialog()
            }
            when (event.data.action) {
                RemindPasswordViewModel.Msg.Action.REMIND_PASSWORD_OK -> {
                    // A success payload that is not a String shows nothing.
                    val successMessage = event.data.data as? String
                    successMessage?.let {
                        if (activity is AuthenticationActivity) {
                            (activity as AuthenticationActivity).showDialogPasswordRemind(it)
                        }
                    }
                }
                RemindPasswordViewModel.Msg.Action.REMIND_PASSWORD_UNKNOWN_ACCOUNT -> {
                    Toast.makeText(context, R.string.error_account_doesnt_exist, Toast.LENGTH_SHORT).show()
                }
                RemindPasswordViewModel.Msg.Action.REMIND_PASSWORD_UNKNOWN_EMAIL -> {
                    Toast.makeText(context, R.string.error_email_not_match, Toast.LENGTH_SHORT).show()
                }
                else -> Unit
            }
        }
    }
}
