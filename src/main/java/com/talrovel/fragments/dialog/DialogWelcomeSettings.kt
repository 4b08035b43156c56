/*
 * Shows a welcome message rendered from HTML markup in a string resource, with a settings button
 * and a cancel button. Either button dismisses the dialog and sends an event through GAUtils; the
 * settings button also opens SettingsActivity.
 */
package com.talrovel.fragments.dialog

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talrovel.R
import com.talrovel.activities.SettingsActivity
import com.talrovel.utils.GAUtils

@Deprecated("")
class DialogWelcomeSettings : BaseDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_welcome_settings, container, false)
        dialog?.setCanceledOnTouchOutside(false)
        (view.findViewById<View>(R.id.tv_welcome_text_extend) as TextView).text = Html.fromHtml(resources
                .getString(R.string.dialog_welcome_text_extend))
        view.findViewById<View>(R.id.dialog_welcome_btn_cancel).setOnClickListener(this)
        view.findViewById<View>(R.id.dialog_welcome_btn_settings).setOnClickListener(this)
        return view
    }

    /**
     * Dismisses first for any clicked view, then records ON or OFF under DialogBackup depending on
     * which button was pressed.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        dismiss()
        when (view.id) {
            R.id.dialog_welcome_btn_settings -> {
                GAUtils.sendEvent("DialogBackup", GAUtils.DialogBackup.ON
                        .getTitle(), null)

                val intent = Intent(activity, SettingsActivity::class.java)
                // SettingsActivity receives backup_welcome_mode set to true; if the fragment has
                // no activity, the intent is still built but startActivity is skipped.
                intent.putExtra("backup_welcome_mode", true)
                activity?.startActivity(intent)
            }
            R.id.dialog_welcome_btn_cancel -> GAUtils.sendEvent("DialogBackup",
                    GAUtils.DialogBackup.OFF.getTitle(), null)
        }
    }
}
