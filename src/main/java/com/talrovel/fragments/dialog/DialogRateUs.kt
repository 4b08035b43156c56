/*
 * Rating prompt whose two buttons report to an optional listener before closing: accept dismisses,
 * the other cancels. Creating its view calls RatingHelper.setOpened, so the prompt counts as shown
 * as soon as it is laid out, whichever button is pressed.
 */
package com.talrovel.fragments.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talrovel.R
import com.talrovel.helpers.RatingHelper

/**
 * Asks the user to rate the app, with Rate and Not now buttons. It is offered once: showing it
 * marks the prompt as opened for RatingHelper.
 */
class DialogRateUs : BaseDialog(), View.OnClickListener {
    /**
     * Kept only in this instance, so a dialog rebuilt by the system has no listener until one is
     * set again, and its buttons then report to nobody.
     */
    private var listener: DialogRateUsListener? = null

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dialog_rate_us_btn_accept -> {
                listener?.onAccept()
                dismiss()
            }

            R.id.dialog_rate_us_btn_cancel -> {
                listener?.onCancel()
                cancel()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dialog_rate_us, container, false)

        rootView.findViewById<View>(R.id.dialog_rate_us_btn_accept).setOnClickListener(this)
        rootView.findViewById<View>(R.id.dialog_rate_us_btn_cancel).setOnClickListener(this)

        // Runs on every view creation, including after recreation.
        RatingHelper.getInstance().setOpened()

        return rootView
    }

    fun setDialogConfirmListener(listener: DialogRateUsListener?) {
        this.listener = listener
    }

    interface DialogRateUsListener {
        fun onAccept()
        fun onCancel()
    }
}
