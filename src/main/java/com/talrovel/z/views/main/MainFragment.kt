/*
 * Main screen fragment with a search field that opens SearchActivity with the typed phrase. The
 * keyboard's search action and a tap on the field's right-hand drawable both lead to
 * openSearchActivity. That method closes the keyboard, trims the phrase and passes it as the
 * "search_phrase" extra. mEditTextSearch is set in onCreateView before the listeners are attached,
 * and the touch handler relies on it.
 */
package com.talrovel.z.views.main

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.talrovel.R
import com.talrovel.activities.SearchActivity
import dagger.hilt.android.AndroidEntryPoint
import com.talrovel.utils.FragmentsManager

@AndroidEntryPoint(FragmentsManager.BkFragment::class)
class MainFragment : Hilt_MainFragment(), TextView.OnEditorActionListener, View.OnTouchListener {

    private val mainViewModel by viewModels<MainViewModel>()
    private var mEditTextSearch: EditText? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_main, container, false)
        mEditTextSearch = view.findViewById<View>(R.id.main_search) as EditText
        mEditTextSearch?.let { editText ->
            editText.setOnEditorActionListener(this)
            editText.setOnTouchListener(this)
            editText.clearFocus()
        }

        return view
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Returns true only for IME_ACTION_SEARCH, so other editor actions keep their default
     * handling.
     */
    override fun onEditorAction(textView: TextView?, actionId: Int, editor: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            openSearchActivity()
            return true
        }
        return false
    }

    override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            // Example: with right = 1000, paddingLeft = 20 and a drawable 48 wide, the threshold
            // is 1000 - 20 - 48 = 932, so a release at x >= 932 opens search.
            val right = mEditTextSearch!!.right
            val rightEdgeOfSearchButton = right - mEditTextSearch!!.paddingLeft.toFloat()
            val rightEdgeOfTextAndSearchButton =
                rightEdgeOfSearchButton - mEditTextSearch!!.compoundDrawables[2].bounds.width()

            // touch on the drawable at the right end of the search field
            if (motionEvent.x >= rightEdgeOfTextAndSearchButton) {
                openSearchActivity()
                return true
            }
        }
        // Returning false lets the EditText handle the touch as usual, for focus and cursor
        // placement.
        return false
    }

    private fun openSearchActivity() {

        val searchPhrase: String = mEditTextSearch?.text.toString()
        // Assumes the host activity is MainActivity; any other host makes this cast throw.
        val activity: MainActivity = attachedActivity as MainActivity
        activity.closeKeyboard()

        val searchIntent = Intent(activity, SearchActivity::class.java)
        // trim whitespace and control characters from both ends
        var startSearchAt = 0
        var endSearchAt = searchPhrase.length - 1
        var searchAtBeginning = true
        // Characters up to ' ' count as blank. Example "  ab ": start moves 0→2 and stops at 'a',
        // end moves 4→3 and stops at 'b', giving "ab". An all-blank phrase ends with start past
        // end, giving "".
        while (startSearchAt <= endSearchAt) {
            val index = if (searchAtBeginning) startSearchAt else endSearchAt
            val match = searchPhrase[index] <= ' '
            if (searchAtBeginning) {
                if (!match) {
                    searchAtBeginning = false
                    continue
                }
                startSearchAt++
            } else {
                if (!match) break
                endSearchAt--
            }
        }
        searchIntent.putExtra(
            "search_phrase",
            searchPhrase.subSequence(startSearchAt, endSearchAt + 1).toString()
        )

        activity.startActivity(searchIntent)
    }
}
