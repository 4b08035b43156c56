/*
 * Base for one-time hint dialogs: onCreate checks a preferences flag named by the subclass, writes
 * it on first showing, and turns the fragment into a non-dialog that removes itself when the flag
 * is already set. onCreateView then inflates the subclass layout only while a dialog is still
 * wanted, and wires its OK button to dismiss.
 */
package com.talrovel.fragments.dialog

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.talrovel.R

/**
 * A full-screen hint laid over the screen and closed by its OK button. Each tutorial is shown once:
 * its name is stored as a boolean in the default shared preferences, as MediaOverlayFragment does
 * for its own tutorials. Subclasses need a public no-argument constructor, since
 * DialogSupportFragment.showTutorialFragment creates them by class name.
 */
@Suppress("DEPRECATION")
abstract class DialogTutorial : DialogFragment(), View.OnClickListener {

    /** Layout with a button_ok view. */
    protected abstract val layoutId: Int

    /** Preferences key that marks the tutorial as seen. */
    protected abstract val tutorialName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the early return so a restored tutorial keeps the translucent full-screen
        // style.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar)

        // A tutorial restored after recreation is still the one being shown.
        if (savedInstanceState != null) return

        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        if (preferences.getBoolean(tutorialName, false)) {
            // Seen before: no dialog is made, and the fragment removes itself.
            showsDialog = false
            dismissAllowingStateLoss()
            return
        }
        // Marked seen as soon as it is created, so the hint counts as seen however it is closed.
        preferences.edit().putBoolean(tutorialName, true).apply()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Matches the self-removal in onCreate: no view is built for a tutorial already seen.
        if (!showsDialog) return null
        val view = inflater.inflate(layoutId, container, false)
        view.findViewById<View>(R.id.button_ok).setOnClickListener(this)
        return view
    }

    override fun onClick(v: View) {
        dismiss()
    }
}
