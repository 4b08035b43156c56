/*
 * A deprecated confirmation dialog whose title and accept label come from a nested Bundle in the
 * arguments. onCreate reads both texts before onCreateView puts them on the layout, and both
 * buttons route through onClick, where the base class handles the click first.
 */
package com.talrovel.fragments.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talrovel.R

/**
 * Question with an accept and a cancel button. The receiver hears R.id.buttonAccept or
 * R.id.buttonCancel and closes the dialog itself.
 */
@Deprecated("")
class DialogAccept : BaseDialogFragment() {

    /**
     * Keys inside the nested Bundle, not top-level argument keys.
     */
    companion object {
        const val BUNDLE_DIALOG_TITLE = "titleDialog"
        const val BUNDLE_BUTTON_ACCEPT_TITLE = "titleButtonAccept"
    }

    private var mDialogTitle: String? = null
    private var mButtonAcceptTitle: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_accept, container, false)
        // A touch outside the dialog does not close it.
        dialog?.setCanceledOnTouchOutside(false)
        (view.findViewById<View>(R.id.dialog_accept_title) as TextView).text = mDialogTitle
        val btnAccept = view.findViewById<View>(R.id.dialog_accept_btn_accept) as TextView
        // Without a title for it, the button keeps the layout's own text.
        if (mButtonAcceptTitle != null) {
            btnAccept.text = mButtonAcceptTitle
        }
        btnAccept.setOnClickListener(this)
        view.findViewById<View>(R.id.dialog_accept_btn_cancel).setOnClickListener(this)
        return view
    }

    override fun onClick(view: View) {
        // The base handling runs before this dialog's own, for either button.
        super.onClick(view)
        when (view.id) {
            // The receiver gets the shared R.id.buttonAccept id, not the layout's button id, so it
            // need not know this layout.
            R.id.dialog_accept_btn_accept -> getReceiver()?.buttonTouchedWithId(this, R.id.buttonAccept)
            R.id.dialog_accept_btn_cancel -> closeDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both texts sit in a Bundle stored as a Parcelable under "dialogData", as for
        // DialogSingleButton.
        val bundle = arguments?.getParcelable<Bundle>("dialogData")
        // A missing nested Bundle leaves both texts null; the title view then shows nothing and
        // the accept button keeps its layout text.
        mDialogTitle = bundle?.getString(BUNDLE_DIALOG_TITLE)
        mButtonAcceptTitle = bundle?.getString(BUNDLE_BUTTON_ACCEPT_TITLE)
    }
}
