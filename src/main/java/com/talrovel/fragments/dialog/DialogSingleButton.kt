/*
 * Shows a title and a single accept button that closes the dialog; touching outside does not close
 * it.
 */
package com.talrovel.fragments.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talrovel.R

@Deprecated("")
class DialogSingleButton : BaseDialogFragment() {

    companion object {
        const val BUNDLE_DIALOG_TITLE = "titleDialog"
    }

    private var mDialogTitle: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_single_button, container, false)
        dialog?.setCanceledOnTouchOutside(false)
        view.findViewById<View>(R.id.dialog_single_button_accept).setOnClickListener(this)
        (view.findViewById<View>(R.id.dialog_single_button_title) as TextView).text = mDialogTitle
        return view
    }

    override fun onClick(view: View) {
        super.onClick(view)
        dismiss()
    }

    /**
     * The title comes from a Bundle stored as a parcelable under dialogData inside the arguments;
     * if either is missing, the title stays null. onCreate runs before onCreateView, so the field
     * is set before the title view reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments?.getParcelable<Bundle>("dialogData")
        val param = bundle?.getString(BUNDLE_DIALOG_TITLE)
        mDialogTitle = param
    }
}
