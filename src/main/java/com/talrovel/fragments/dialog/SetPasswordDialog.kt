/*
 * Dialog for switching password protection on or off for a DownloadListItem passed in the
 * arguments, with the result reported to a PasswordProtectListener. onCreateView reads the item,
 * wires both checkboxes and both buttons to this class and sets the starting visibility. The
 * protection checkbox sets isProtected, which shows or hides the input and button panels. Accept
 * sends the trimmed password once it passes PASSWORD_RULE; unchecking protection on an item that
 * already has a password sends null instead. Neither path reports or dismisses unless
 * setPasswordProtectListener was called first.
 */
package com.talrovel.fragments.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.talrovel.R
import com.talrovel.helpers.ValidatorHelper
import com.talrovel.models.DownloadListItem

class SetPasswordDialog : BaseDialog(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private var item: DownloadListItem? = null

    private var llCtrlPanel: LinearLayout? = null
    private var llBtnPanel: LinearLayout? = null
    private var etInput: EditText? = null
    /**
     * Mirrors the protection checkbox; it starts from item.isHasPassword and is the only input to
     * setElementsVisibilityForCurrentState.
     */
    private var isProtected = false

    private var listener: PasswordProtectListener? = null

    override fun onClick(v: View) {
        when (v.id) {
            R.id.set_pass_btn_accept -> sendPassword()
            R.id.set_pass_btn_cancel -> dismiss()
        }
    }

    private fun sendPassword() {
        // On a failed check the dialog stays open; ValidatorHelper gets the invalid-password
        // string resource.
        if (!ValidatorHelper.validateRegex(etInput, PASSWORD_RULE, R.string.toast_invalid_password)) {
            return
        }
        if (listener == null) {
            return
        }
        // The trim removes leading and trailing characters up to the space code, so "  abc\n"
        // becomes "abc".
        val pw = etInput?.text.toString().trim { it <= ' ' }
        listener?.accepted(pw, item)
        dismiss()
    }

    private fun setElementsVisibilityForCurrentState() {
        if (isProtected) {
            llCtrlPanel?.visibility = View.VISIBLE
            llBtnPanel?.visibility = View.VISIBLE
        } else {
            llCtrlPanel?.visibility = View.GONE
            llBtnPanel?.visibility = View.GONE
        }
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        when (compoundButton.id) {
            R.id.set_pass_chb_protected -> {
                isProtected = isChecked
                setElementsVisibilityForCurrentState()
                // Removal is reported only for an item that already had a password; for an
                // unprotected item, unchecking just hides the panels and keeps the dialog open.
                if (!isChecked){
                    item?.let {
                        if (it.isHasPassword && listener != null){
                            listener?.accepted(null, item)
                            dismiss()
                        }
                    }
                }
            }
            R.id.set_pass_checkbox_passwd -> {
                if (isChecked) {
                    etInput?.inputType =
                        android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    etInput?.inputType =
                        android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                // Puts the cursor back at the end of the current text after the input type
                // changes.
                etInput?.let {etInput ->
                    etInput.text?.let {etText ->
                        etInput.setSelection(etText.length)
                    }
                }

            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view: View

        item = arguments?.getParcelable(ARG_ITEM)

        view = inflater.inflate(R.layout.dialog_set_password, container, false)
        llCtrlPanel = view.findViewById(R.id.set_pass_ctrl_panel)
        llBtnPanel = view.findViewById(R.id.set_pass_button_panel)

        val btnCancel = view.findViewById<TextView>(R.id.set_pass_btn_cancel)
        val btnAccept = view.findViewById<TextView>(R.id.set_pass_btn_accept)
        val tvFolderName = view.findViewById<TextView>(R.id.dialog_set_password_title)
        etInput = view.findViewById(R.id.set_pass_et_input)
        val checkBox = view.findViewById<CheckBox>(R.id.set_pass_chb_protected)
        val checkboxShowPasswd = view.findViewById<CheckBox>(R.id.set_pass_checkbox_passwd)

        checkboxShowPasswd.setOnCheckedChangeListener(this)

        // Starts the field masked.
        checkboxShowPasswd.isChecked = false
        etInput?.setHint(R.string.hint_password)

        if (item != null) {
            tvFolderName.text = item!!.folderName
            // The protection checkbox gets its state before its listener is attached below, so
            // this setup does not call onCheckedChanged and cannot send a null password.
            checkBox.isChecked = item!!.isHasPassword
            checkBox.isSelected = item!!.isHasPassword
            isProtected = item!!.isHasPassword
        }
        checkBox.setOnCheckedChangeListener(this)
        btnAccept.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        // Applies the starting state; with no item, isProtected stays false and both panels are
        // hidden.
        setElementsVisibilityForCurrentState()
        return view
    }

    fun setPasswordProtectListener(listener: PasswordProtectListener?) {
        this.listener = listener
    }

    interface PasswordProtectListener {
        /**
         * Notify listener of accepted password string update
         *
         * @param password Password string
         * @param item Item whose password has changed
         */
        fun accepted(
            password: String?,
            item: DownloadListItem?
        )
    }

    companion object {
        const val ARG_ITEM = "arg_item"
        /**
         * In a regex the dot does not match line terminators by default, so a multi-line entry
         * does not fit this one-to-fifty character rule.
         */
        const val PASSWORD_RULE = ".{1,50}"
    }
}
