/*
 * Shows a dialog with a title, an optional message, a text field, and accept and cancel buttons,
 * all set up from the arguments Bundle. Validators added through addValidator check the text in
 * the order they were added. Accept reports the trimmed text to InputTextListener only after every
 * validator passes. With ARG_SHOW_PASSWORD the field is masked, and a checkbox switches it between
 * masked and visible input; ARG_ACCEPT_AUTO_CLOSE decides whether accept also dismisses.
 */
package com.talrovel.fragments.dialog

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import com.talrovel.Application
import com.talrovel.R
import com.talrovel.abstracts.InputTextValidator

import java.util.ArrayList

class InputTextDialog : BaseDialog(), View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {
    companion object {
        const val ARG_TEXT = "text"
        const val ARG_TITLE = "title"
        const val ARG_INPUT_TEXT = "arg_input_text"
        const val ARG_SHOW_PASSWORD = "arg_show_password"
        const val ARG_ACCEPT_TEXT = "accept_text"
        const val ARG_ACCEPT_AUTO_CLOSE = "arg_accept_auto_close"
    }

    interface InputTextListener {
        fun accepted(text: String?)
    }

    private var editText: EditText? = null
    private var listener: InputTextListener? = null
    private val listValidators = ArrayList<InputTextValidator>()
    /**
     * Defaults to true and is overwritten only when arguments exist; false keeps the dialog open
     * after a successful accept.
     */
    private var acceptAutoClose: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dialog_input_text, container, false)

        val title: TextView = rootView.findViewById(R.id.dialog_input_title)
        val text: TextView = rootView.findViewById(R.id.dialog_input_text)
        val accept: TextView = rootView.findViewById(R.id.dialog_input_accept)
        editText = rootView.findViewById<View>(R.id.dialog_input_edittext) as EditText

        // Missing keys fall back to defaults: a blank title and field, the button_ok string on
        // accept, no password mode, and auto close on.
        arguments?.let { args ->
            title.text = args.getString(ARG_TITLE, "")
            editText?.setText(args.getString(ARG_INPUT_TEXT, ""))
            accept.text = args.getString(ARG_ACCEPT_TEXT, Application.getInstance().getString(R.string.button_ok))

            if (args.getBoolean(ARG_SHOW_PASSWORD, false)) {
                initShowPasswordMode(rootView)
            }

            acceptAutoClose = args.getBoolean(ARG_ACCEPT_AUTO_CLOSE, true)
        }

        // The message view is shown only when ARG_TEXT is present; otherwise it is set to GONE and
        // takes no space in the layout.
        if (arguments?.containsKey(ARG_TEXT) == true) text.text = arguments?.getString(ARG_TEXT) else text.visibility = View.GONE

        text.onFocusChangeListener = this
        accept.setOnClickListener(this)

        val cancel: View = rootView.findViewById(R.id.dialog_input_cancel)
        cancel.setOnClickListener(this)

        return rootView
    }

    private fun initShowPasswordMode(rootView: View) {
        val showPassword: View = rootView.findViewById(R.id.dialog_input_panel_show_password)
        val checkBoxShowPassword: CheckBox = rootView.findViewById(R.id.dialog_input_toggle_password)
        showPassword.visibility = View.VISIBLE

        // Setting isChecked to false fires onCheckedChanged only if the box was checked, so the
        // masked input type is also set directly below.
        checkBoxShowPassword.setOnCheckedChangeListener(this)
        checkBoxShowPassword.isChecked = false
        editText?.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
    }

    /**
     * Trims characters at or below a space from both ends, then runs the validators in order. The
     * first failure puts its message on the field as an error and stops; with validators A then B,
     * if A rejects, B never runs. An empty list always passes.
     */
    private fun validate(): Boolean {
        if (listValidators.size == 0) {
            return true
        }

        val password: String = editText?.text.toString().trim { it <= ' ' }
        for (validator in listValidators) {
            if (!validator.validate(password)) {
                editText?.error = validator.getErrorMessage()
                return false
            }
        }
        return true
    }

    fun addValidator(validator: InputTextValidator) {
        listValidators.add(validator)
    }

    /**
     * Validation on focus loss only shows errors; its result is ignored here.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            validate()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dialog_input_accept -> {
                if (!validate()) {
                    return
                }
                // Passes the trimmed text, the same string the validators checked.
                if (listener != null) listener?.accepted(editText?.text.toString().trim { it <= ' ' })
                if (acceptAutoClose) {
                    dismiss()
                }
            }
            R.id.dialog_input_cancel -> cancel()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.dialog_input_toggle_password -> {
                if (isChecked) {
                    editText?.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

                } else {
                    editText?.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                }

                // Moves the cursor to the end of the text after the input type changes; for text
                // abc, the selection lands at 3.
                if (editText?.text != null) {
                    editText?.setSelection(editText!!.text.length)
                }
            }
            else -> {
            }
        }
    }

    fun setInputTextListener(listener: InputTextListener?) {
        this.listener = listener
    }
}
