/*
 * Login form fragment: it inflates the form, registers itself as click, focus and editor-action
 * listener on the login and password fields, and checks each field as it loses focus. A login via
 * button or keyboard Send runs validateForm, shows the host activity's loading dialog and passes
 * both texts to LoginViewModel. The view model's messages, observed for the view lifecycle, close
 * that dialog and then show an error toast or open the main activity. Register and password-remind
 * links push their fragments through the activity's rightFragmentsManager. The order of
 * mEditTextsInLayout sets the focus order used by the keyboard Next action.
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
import com.talrovel.z.extensions.hideKeyboard
import com.talrovel.z.extensions.observeSingleEvents
import com.talrovel.z.views.BaseActivity
import com.talrovel.z.views.CustomEditTextWatcher
import dagger.hilt.android.AndroidEntryPoint
import com.talrovel.utils.FragmentsManager

@AndroidEntryPoint(FragmentsManager.BkFragment::class)
class LoginFragment : Hilt_LoginFragment(), View.OnClickListener, View.OnFocusChangeListener,
    TextView.OnEditorActionListener {

    private val viewModel: LoginViewModel by viewModels()

    /**
     * The field most recently made focusable by changeFocusOnEditText; it is made unfocusable
     * again when another field is tapped.
     */
    private var mLastEditText: EditText? = null

    private var mEditTextLogin: EditText? = null

    private var mEditTextPassword: EditText? = null

    /**
     * Login first, then password; setFocusOnNextEditText walks this order.
     */
    private var mEditTextsInLayout: ArrayList<EditText>? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Gemius.partialPageEvent("page_login")
        val layout: View = inflater.inflate(R.layout.fragment_login_form, container, false)
        layout.findViewById<View>(R.id.login_button_login).setOnClickListener(this)
        layout.findViewById<View>(R.id.login_password_remind).setOnClickListener(this)

        layout.findViewById<TextView>(R.id.login_register).setOnClickListener(this)

        mEditTextLogin = layout.findViewById(R.id.login_edittext_login)
        mEditTextPassword = layout.findViewById(R.id.login_edittext_password)

        mEditTextsInLayout = ArrayList()
        mEditTextsInLayout!!.add(mEditTextLogin!!)
        mEditTextsInLayout!!.add(mEditTextPassword!!)

        for (editText in mEditTextsInLayout!!) {
            editText.setOnClickListener(this)
            editText.setOnEditorActionListener(this)
            editText.onFocusChangeListener = this
            // Each field also gets a CustomEditTextWatcher bound to that field.
            editText.addTextChangedListener(CustomEditTextWatcher(editText))
        }
        return layout
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.messages.observeSingleEvents(viewLifecycleOwner) { msg ->
            (activity as? AuthenticationActivity)?.dismissLoadingDialog()
            when (msg.data) {
                LoginViewModel.Action.ERROR -> {
                    GAUtils.sendEvent("Login", "Error", "")
                    Toast.makeText(requireContext(), R.string.error_auth, Toast.LENGTH_SHORT).show()
                }
                LoginViewModel.Action.SUCCESS -> {
                    afterLogin()
                }
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.login_register -> {
                // Errors are cleared so the login form shows no stale field errors when the user
                // comes back from registration.
                clearErrors()
                (attachedActivity as BaseActivity).rightFragmentsManager?.nextFragment(
                    RegisterFragment::class.java,
                    null,
                    true
                )
            }
            R.id.login_button_login -> {
                processLogin()
            }

            R.id.login_password_remind -> {
                (attachedActivity as BaseActivity).rightFragmentsManager?.nextFragment(
                    PasswordRemindFragment::class.java,
                    null,
                    true
                )
            }
        }
        // Taps on a field fall through the when above, as no case matches the field ids, and move
        // focus here.
        if (view is EditText) {
            changeFocusOnEditText(view)
        }
    }

    private fun clearErrors() {
        mEditTextsInLayout?.forEach { it.error = null }
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (view is EditText && !hasFocus) {
            validateEditText(view)
        }
    }


    private fun processLogin() {
        if (validateForm()) {
            (activity as? AuthenticationActivity)?.showLoadingDialog()

            viewModel.processLogin(
                mEditTextLogin?.text.toString(),
                mEditTextPassword?.text.toString()
            )
        }
        // The keyboard is hidden even when validation fails.
        activity?.hideKeyboard()
    }

    private fun afterLogin() {
        GAUtils.sendEvent("Login", "Success", null)
        (activity as? AuthenticationActivity)?.openMainActivity()
    }

    /**
     * Only one field is focusable at a time: the previous one loses focus and focusability, the
     * tapped one gains both and the soft keyboard is requested for it.
     */
    private fun changeFocusOnEditText(v: View) {
        if (mLastEditText != null) {
            mLastEditText!!.clearFocus()
            mLastEditText!!.isFocusable = false
            mLastEditText!!.isFocusableInTouchMode = false
        }
        mLastEditText = v as? EditText

        if (v is EditText) {
            mLastEditText = v
            mLastEditText!!.isFocusable = true
            mLastEditText!!.isFocusableInTouchMode = true
            mLastEditText!!.requestFocus()
            val imm: InputMethodManager? =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(v, 0)
        }
    }

    /**
     * Any field other than the login field is checked with the password message, so this only
     * suits the two fields in this form.
     */
    private fun validateEditText(tv: EditText): Boolean {

        return when {
            tv.id == R.id.login_edittext_login -> {
                ValidatorHelper.notEmpty(tv, R.string.toast_invalid_account_name)
            }
            else -> {
                ValidatorHelper.notEmpty(tv, R.string.toast_invalid_password)
            }
        }
    }

    private fun validateForm(): Boolean {
        // Both checks run before they are combined, so an empty login and an empty password each
        // get their error at once; a single && would skip the second.
        val login = ValidatorHelper.notEmpty(mEditTextLogin, R.string.toast_invalid_account_name)
        val pass = ValidatorHelper.notEmpty(mEditTextPassword, R.string.toast_invalid_password)

        return login && pass
    }

    override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val value = (textView as? EditText)
        when (actionId) {
            EditorInfo.IME_ACTION_NEXT -> {
                if (value != null) {
                    validateEditText(value)
                    setFocusOnNextEditText(value)
                }
                // Returning true consumes the action, so the IME does not run its default focus
                // handling.
                return true
            }
            EditorInfo.IME_ACTION_SEND -> {
                // On Send a valid form logs in directly; otherwise the current field is checked
                // and focus moves on, so the user is led to the missing value.
                if (validateForm()) {
                    processLogin()
                } else {
                    if (value != null) {
                        validateEditText(value)
                        setFocusOnNextEditText(value)
                    }
                }
                return true
            }
            else -> return false
        }
    }

    private fun setFocusOnNextEditText(v: EditText) {
        mEditTextsInLayout?.let {
            // For login, position 0 gives index 1 and password gets focus; for password, position
            // 1 gives 2, which is not below size 2, so focus stays; a field not in the list gives
            // -1, so the login field is focused.
            val position = it.indexOf(v)
            if (position + 1 < it.size) {
                val next = it[position + 1]
                next.requestFocus()
                changeFocusOnEditText(next)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Screen tracking runs on every start, including a return from another fragment or app.
        GAUtils.trackScreen(GAUtils.SCREEN.LOGIN)
    }

}
