/*
 * Deprecated base for dialog fragments that reports button presses and key events to a
 * DialogInterfaceListener. Like BaseDialog, it builds a title-less Dialog sized to a share of the
 * screen width. It also registers itself as the dialog's key listener, blocks outside-touch
 * closing and applies a fade animation in onStart. Closing goes through closeDialog or
 * closeDialogWithoutKeybord, which send the receiver the cancel button id before a one-shot
 * dismiss. The companion keys name the arguments that subclasses read.
 */
package com.talrovel.fragments.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.talrovel.Application
import com.talrovel.R
import com.talrovel.interfaces.DialogInterfaceListener
import com.talrovel.utils.ScreenUtils

@Deprecated("")
@Suppress("DEPRECATION", "unused")
open class BaseDialogFragment : DialogFragment(), View.OnClickListener, DialogInterface.OnKeyListener {
    /**
     * Public and writable; once true, dismiss returns immediately.
     */
    var dismissed = false

    /**
     * While this is null, hideKeyboard does nothing.
     */
    var editText: EditText? = null
        private set
    private var mTextToChange: String? = null

    private var mItemType = 0

    private var mReceiver: DialogInterfaceListener? = null

    @Suppress("unused")
    protected fun getReceiver(): DialogInterfaceListener? {
        return mReceiver
    }

    companion object {
        /**
         * Standard key to call from Bundle to get the dialog data/structure
         */
        const val KEY_DATA_MODEL = "data_model"

        /**
         * Standard key to call from Bundle to get the dialog type
         */
        const val KEY_DIALOG_TYPE = "mediaType"

        /**
         * Standard key to call from Bundle to get the item type
         */
        const val KEY_ITEM_TYPE = "item_type"

        /**
         * Standard key to call from Bundle to get the text to change
         */
        const val KEY_TEXT_TO_CHANGE = "text_to_change"
    }

    override fun onClick(v: View) {
    }

    /**
     * Hide keyboard
     */
    protected fun hideKeyboard() {
        // Without an edit text there is no window token to hide the keyboard from.
        val editText = this.editText ?: return

        val windowToken = editText.windowToken

        val inputManager = Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(windowToken, 0)
        // Focus is cleared after hiding so the field does not keep the cursor.
        editText.clearFocus()
    }

    /**
     * The receiver gets R.id.buttonCancel before the keyboard is hidden and the dialog dismissed.
     */
    fun closeDialog() {
        mReceiver?.buttonTouchedWithId(this, R.id.buttonCancel)
        hideKeyboard()
        dismiss()
    }

    /**
     * Closes the dialog without closing the keybord
     */
    fun closeDialogWithoutKeybord() {
        // Same cancel notification as closeDialog, but the keyboard is left as it is.
        mReceiver?.buttonTouchedWithId(this, R.id.buttonCancel)
        dismiss()
    }

    /**
     * One-shot guard as in BaseDialog, but this calls the plain super.dismiss, which checks
     * fragment state, not the state-loss variant.
     */
    override fun dismiss() {
        if (dismissed) return

        dismissed = true
        super.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dummyContentView = RelativeLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // Same width rule as BaseDialog: 50%, 94% or 70% of the screen width. A 1600 px landscape
        // tablet gives 800. With no activity the width is 0.
        val smallest = activity?.let { activity ->
                    val display = activity.windowManager?.defaultDisplay
                    val size = Point()
                    display?.getSize(size)
                    val x = size.x

                    val dialogPercentage =
                        when {
                            ScreenUtils.isTabletLandscape() -> .5f
                            ScreenUtils.isPhone() -> .94f
                            else -> .7f // For tablet in portrait
                        }
                    x.times(dialogPercentage)
                } ?: 0f

        return Dialog(requireContext()).apply {
            requestWindowFeature(STYLE_NO_TITLE)
            setContentView(dummyContentView)
            window!!.setLayout(smallest.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            // Every key on the dialog reaches onKey.
            setOnKeyListener(this@BaseDialogFragment)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    /**
     * Called for both key-down and key-up, so the receiver sees each press twice and back triggers
     * dismiss twice; the guard makes the second call do nothing. Returning false leaves the event
     * to the dialog's own handling.
     */
    override fun onKey(dialogInterface: DialogInterface, keyCode: Int, keyEvent: KeyEvent?): Boolean {
        mReceiver?.onKeyPressed(this, keyCode, keyEvent)
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
        }
        return false
    }

    /**
     * Closes on pause; unlike BaseDialog, this goes through the state-checked super.dismiss.
     */
    override fun onPause() {
        dismiss()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        // Outside touches never close this dialog, unlike BaseDialog, which enables them.
        dialog!!.setCanceledOnTouchOutside(false)
        dialog.window!!.setWindowAnimations(R.style.dialog_animation_fade)
    }

    /**
     * If no receiver is set, button and key notifications are dropped.
     */
    fun setDialogInterfaceListener(receiver: DialogInterfaceListener?) {
        mReceiver = receiver
    }
}
