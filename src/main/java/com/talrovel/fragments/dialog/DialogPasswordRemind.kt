/*
 * Shows a confirmation that a password reminder went to the given address, formatting the address
 * from the arguments into a string resource; its single button dismisses it.
 */
package com.talrovel.fragments.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrovel.R

/**
 * Tells the user that the password reminder was sent to the address under "email". The OK button
 * only closes it.
 */
class DialogPasswordRemind : BaseDialog(), View.OnClickListener {

    override fun onClick(v: View) {
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dialog_password_remind, container, false)

        // A missing argument still yields a message instead of failing.
        val email = arguments?.getString(ARG_EMAIL) ?: ""
        (rootView.findViewById<View>(R.id.dialog_password_remind_message) as TextView).text =
            getString(R.string.dialog_password_remind_message, email)
        rootView.findViewById<View>(R.id.dialog_password_remind_btn_ok).setOnClickListener(this)

        return rootView
    }

    companion object {
        /**
         * Argument key read in onCreateView; the caller puts the address under it.
         */
        const val ARG_EMAIL = "email"
    }
}
