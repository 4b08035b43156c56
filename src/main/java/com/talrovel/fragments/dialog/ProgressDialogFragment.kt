/*
 * Shows an indeterminate spinner progress dialog with the loading message and no title.
 */
package com.talrovel.fragments.dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle

import com.talrovel.Application
import com.talrovel.R

class ProgressDialogFragment : BaseDialog() {
    /**
     * Runs at construction, before onCreateDialog reads isCancelEnabled to decide whether the
     * dialog can be cancelled.
     */
    init {
        setCancelEnabled(true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ProgressDialog(activity, theme)
        dialog.setTitle(null)
        dialog.setMessage(Application.getInstance().getString(R.string.dialog_loading))
        dialog.isIndeterminate = true
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialog.setCancelable(isCancelEnabled())

        return dialog
    }
}
