/*
 * Shows a dialog where the user picks where files are saved: internal memory, external memory or a
 * custom folder. The choice is reported through DialogListener. onCreateView wires the three
 * toggles and two buttons, shows the internal free space, and preselects the toggle matching the
 * setting that MemoryUtils reports. Touches on a toggle go through updateButtons, which checks the
 * chosen toggle and unchecks the other two. Accept reads which toggle is checked, passes its code
 * to the listener and dismisses; cancel closes without calling the listener.
 */
package com.talrovel.fragments.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import com.talrovel.R
import com.talrovel.utils.MemoryUtils

class DialogSettingsPath : BaseDialog(), View.OnClickListener, View.OnTouchListener {

    /**
     * Codes passed to onFinishPathDialog and to updateButtons; a value outside 1 to 3 leaves all
     * toggles as they are.
     */
    companion object {
        const val MEMORY_INTERNAL = 1
        const val MEMORY_EXTERNAL = 2
        const val MEMORY_FOLDER = 3
    }

    interface DialogListener {
        fun onFinishPathDialog(memorySelected: Int)
    }

    private var radioInternal: CompoundButton? = null
    private var radioExternal: CompoundButton? = null
    private var radioFolder: CompoundButton? = null
    /**
     * Stays null unless setDialogListener is called; accept then only dismisses.
     */
    private var dialogListener: DialogListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_settings_save_path, container, false)
        radioInternal = view.findViewById<View>(R.id.dialog_path_radio_internal) as CompoundButton
        radioInternal?.setOnTouchListener(this)

        radioExternal = view.findViewById<View>(R.id.dialog_path_radio_external) as CompoundButton
        radioExternal?.setOnTouchListener(this)

        radioFolder = view.findViewById<View>(R.id.dialog_path_other_folder) as CompoundButton
        radioFolder?.setOnTouchListener(this)

        view.findViewById<View>(R.id.dialog_path_cancel).setOnClickListener(this)
        view.findViewById<View>(R.id.dialog_path_accept).setOnClickListener(this)
        (view.findViewById<View>(R.id.dialog_path_internal_size) as TextView).text = MemoryUtils
                .getInternalMemoryAvailableSpaceInReadableFormat()

        // The external option's layout and the folder toggle are hidden here, but the preselection
        // below can still check either of them.
        val externalLayout: View = view.findViewById(R.id.dialog_path_external_layout)
        externalLayout.visibility = View.GONE

        radioFolder?.visibility = View.GONE

        // The MemoryUtils flags are tested in this order, so the first true one wins; if none is
        // true, no toggle starts checked.
        if (MemoryUtils.isInternalMemorySelected()) {
            updateButtons(MEMORY_INTERNAL)
        } else if (MemoryUtils.isExternalMemorySelected()) {
            updateButtons(MEMORY_EXTERNAL)
        } else if (MemoryUtils.isCustomFolderSelected()) {
            updateButtons(MEMORY_FOLDER)
        }

        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dialog_path_cancel -> cancel()
            R.id.dialog_path_accept -> {
                // If no toggle is checked, nothing is reported, but the dialog still dismisses.
                if (dialogListener != null) {
                    if (radioInternal?.isChecked == true) {
                        dialogListener?.onFinishPathDialog(MEMORY_INTERNAL)
                    } else if (radioExternal?.isChecked == true) {
                        dialogListener?.onFinishPathDialog(MEMORY_EXTERNAL)
                    } else if (radioFolder?.isChecked == true) {
                        dialogListener?.onFinishPathDialog(MEMORY_FOLDER)
                    }
                }
                dismiss()
            }
        }
    }

    private fun updateButtons(selected: Int) {
        when (selected) {
            MEMORY_INTERNAL -> {
                radioExternal?.isChecked = false
                radioInternal?.isChecked = true
                radioFolder?.isChecked = false
            }

            MEMORY_EXTERNAL -> {
                radioExternal?.isChecked = true
                radioInternal?.isChecked = false
                radioFolder?.isChecked = false
            }

            MEMORY_FOLDER -> {
                radioExternal?.isChecked = false
                radioInternal?.isChecked = false
                radioFolder?.isChecked = true
            }
        }
    }

    /**
     * Runs for every touch event on a toggle, not only on release. Returning false leaves the
     * event unconsumed, so the toggle's own touch handling still proceeds.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (v.id) {
            R.id.dialog_path_radio_internal -> updateButtons(MEMORY_INTERNAL)
            R.id.dialog_path_radio_external -> updateButtons(MEMORY_EXTERNAL)
            R.id.dialog_path_other_folder -> updateButtons(MEMORY_FOLDER)
        }
        return false
    }

    fun setDialogListener(listener: DialogListener?) {
        dialogListener = listener
    }
}
