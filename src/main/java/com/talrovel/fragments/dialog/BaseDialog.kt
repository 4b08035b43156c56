/*
 * Sizes a dialog fragment's window to a share of the screen width and makes sure the fragment is
 * dismissed only once. Subclasses supply the view. The base builds a title-less Dialog whose width
 * depends on the device class, and applies the cancel flag to both the fragment and the dialog.
 * Every dismissal goes through one guarded dismissAllowingStateLoss. Cancel events reach an
 * optional DialogCancelListener, and the dialog closes itself whenever the fragment pauses.
 */
package com.talrovel.fragments.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.talrovel.utils.ScreenUtils

@Suppress("unused", "MemberVisibilityCanBePrivate")
abstract class BaseDialog : DialogFragment() {
    /**
     * Read in onCreate and onCreateDialog, so setCancelEnabled must be called before the fragment
     * is created to have any effect.
     */
    private var isCancelEnabled = true
    private var listener: DialogCancelListener? = null
    /**
     * Set by the first dismiss; after that, every further dismiss call returns at once.
     */
    private var dismissed = false

    fun setOnCancelListener(listener: DialogCancelListener?) {
        this.listener = listener
    }

    fun setCancelEnabled(cancelEnabled: Boolean) {
        isCancelEnabled = cancelEnabled
    }

    fun isCancelEnabled(): Boolean = isCancelEnabled

    /**
     * The dialog never outlives a pause of its host. Dismissal uses the state-loss variant, so it
     * does not fail if state was already saved.
     */
    override fun onPause() {
        dismiss()
        super.onPause()
    }

    fun cancel() {
        dialog?.cancel()
    }

    /**
     * Both dismiss entry points end here, so repeated calls do nothing. For example, onPause after
     * a button has already closed the dialog returns at once.
     */
    override fun dismiss() {
        if (dismissed) return

        dismissed = true
        super.dismissAllowingStateLoss()
    }

    /**
     * Redirected so the one-shot guard also covers callers of this method.
     */
    override fun dismissAllowingStateLoss() {
        dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        listener?.onCancel(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = isCancelEnabled
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Placeholder content so the window has a content view before its width is set below.
        val dummyContentView = RelativeLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // Width in pixels is the screen width times 0.5 on landscape tablets, 0.94 on phones, and
        // 0.7 otherwise. A 1080 px phone gives 1015.2, which toInt truncates to 1015. With no
        // activity the width is 0.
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
            // Outside touches cancel the dialog; setCancelable comes after it, so a disabled
            // cancel flag still applies.
            setCanceledOnTouchOutside(true)
            setCancelable(isCancelEnabled)
        }
    }

    /**
     * Called from onCancel (back key, outside touch or cancel()), not on a plain dismiss.
     */
    interface DialogCancelListener {
        fun onCancel(dialog: BaseDialog?)
    }
}
