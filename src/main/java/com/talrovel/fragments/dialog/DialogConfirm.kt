/*
 * Confirmation dialog with accept and cancel buttons; its title, message and button labels come
 * from optional arguments. Each click goes to a DialogConfirmListener and then closes the dialog.
 * Accept dismisses it. Cancel cancels it, which also reaches any DialogCancelListener set on
 * BaseDialog.
 */
package com.talrovel.fragments.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrovel.R

/**
 * Dialog with two buttons Cancel and Accept.
 */
class DialogConfirm : BaseDialog(), View.OnClickListener {
    /**
     * Kept apart from BaseDialog's cancel listener; both may be set.
     */
    private var listener: DialogConfirmListener? = null

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dialog_confirm_btn_accept -> {
                listener?.onAccept()
                dismiss()
            }

            // cancel() cancels the underlying dialog, so BaseDialog.onCancel also notifies its
            // DialogCancelListener after this listener's onCancel.
            R.id.dialog_confirm_btn_cancel -> {
                listener?.onCancel()
                cancel()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dialog_confirm, container, false)

        val tvTitle = rootView.findViewById<View>(R.id.dialog_confirm_title) as TextView
        val tvMessage = rootView.findViewById<View>(R.id.dialog_confirm_message) as TextView
        val btnAccept = rootView.findViewById<View>(R.id.dialog_confirm_btn_accept) as TextView
        val btnCancel = rootView.findViewById<View>(R.id.dialog_confirm_btn_cancel) as TextView

        btnAccept.setOnClickListener(this)
        btnCancel.setOnClickListener(this)

        // Set Args
        arguments?.apply {
            if (containsKey(ARG_TITLE)) {
                tvTitle.text = getString(ARG_TITLE, "")
            }

            if (containsKey(ARG_MESSAGE)) {
                tvMessage.text = getString(ARG_MESSAGE, "")
            }

            if (containsKey(ARG_BTN_ACCEPT)) {
                btnAccept.text = getString(ARG_BTN_ACCEPT, "")
            }

            if (containsKey(ARG_BTN_CANCEL)) {
                btnCancel.text = getString(ARG_BTN_CANCEL, "")
            }
        }

        return rootView
    }

    /**
     * Held only in this field, not in the arguments.
     */
    fun setDialogConfirmListener(listener: DialogConfirmListener?) {
        this.listener = listener
    }

    interface DialogConfirmListener {
        fun onAccept()
        fun onCancel()
    }

    /**
     * Argument keys read in onCreateView.
     */
    companion object {
        const val ARG_TITLE = "arg_title"
        const val ARG_MESSAGE = "arg_message"
        const val ARG_BTN_ACCEPT = "arg_btn_accept"
        const val ARG_BTN_CANCEL = "arg_btn_cancel"
    }
}
