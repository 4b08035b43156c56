/*
 * Shows a dialog for editing a FilterItem passed in the arguments under "dialogData". The user
 * picks one file type from radio buttons built at runtime, or picks an account search, and can
 * also enter an extension and a size range. onCreate reads the item and decides which types to
 * show, and onCreateView inflates one radio cell per type and then calls bindValues to display the
 * item's current values. The click, touch and focus handlers keep the selection exclusive through
 * the two clearFileTypes overloads. On accept, the data getter writes the fields back into the
 * same FilterItem and validates them, and only when no error is flagged does the listener get
 * onFilterSubmit and the dialog close.
 */
package com.talrovel.fragments.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.talrovel.Application
import com.talrovel.R
import com.talrovel.enums.FiltersType
import com.talrovel.fragments.SearchListFragment
import com.talrovel.interfaces.FiltersListener
import com.talrovel.models.FilterItem
import com.talrovel.utils.GAUtils
import java.util.ArrayList
import java.util.Locale
import java.util.regex.Pattern

@Deprecated("")
class DialogFilters : BaseDialogFragment(), View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener {
    /**
     * Holds the types shown, in FiltersType declaration order minus any skipped in onCreate;
     * radioButtons is filled in the same order, so index 0 in both lists is the first shown type.
     */
    private val types = ArrayList<FiltersType>()
    private val radioButtons = ArrayList<RadioButton>()
    private var etFileExtension: EditText? = null
    private var etSizeFrom: EditText? = null
    private var etSizeTo: EditText? = null
    private var filterListener: FiltersListener? = null
    /**
     * Accepts only three or four lowercase letters or digits; the input is lowercased before
     * matching, so "MP3" becomes "mp3" and passes, while "jpeg2" fails.
     */
    private val validExtension = Pattern.compile("^([a-z0-9]{3,4})$")
    private var filterItem: FilterItem? = null
    private var radioAccount: CompoundButton? = null

    /**
     * Runs from onCreateView after every radio exists; checks the radio whose tag equals the
     * item's type, and then lets an account search override that choice.
     */
    private fun bindValues() {
        var atLeastOneTypeSelected = false
        if (filterItem?.filtersType != null) {
            for (button in radioButtons) {
                if (filterItem?.filtersType == button.tag) {
                    button.isChecked = true
                    atLeastOneTypeSelected = true
                }
            }
        }
        if (filterItem?.isAccountSearch == true) {
            clearFileTypes()
            radioAccount?.isChecked = true
        }
        if (filterItem?.sizeFrom != 0) {
            etSizeFrom?.setText(filterItem?.sizeFrom.toString())
        }
        if (filterItem?.sizeTo != 0) {
            etSizeTo?.setText(filterItem?.sizeTo.toString())
        }
        // Falls back to the first shown type only when nothing else was selected and the extension
        // is an empty string; a null item or a null extension leaves every type unchecked.
        if (!atLeastOneTypeSelected && filterItem?.isAccountSearch != true && filterItem?.fileExtension?.isEmpty() == true) radioButtons[0].isChecked = true
        etFileExtension?.setText(filterItem?.fileExtension)
    }

    /**
     * For any type except extension, clears the typed extension; for extension, focuses the field
     * and asks for the soft keyboard. In both cases only the clicked type stays checked.
     */
    private fun checkBoxClick(view: View) {
        val type = view.tag as FiltersType
        if (type != FiltersType.TYPE_EXTENSION) etFileExtension?.setText("") else {
            etFileExtension?.requestFocus()
            val inputMethodManager = Application.getInstance()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(etFileExtension, InputMethodManager.SHOW_IMPLICIT)
        }
        clearFileTypes(type)
    }

    private fun clearAccountRadio() {
        radioAccount?.isChecked = false
    }

    /**
     * Unchecks every type and empties both size fields when switching to account search; the
     * extension text is left as it is.
     */
    private fun clearFileTypes() {
        for (button in radioButtons)
            button.isChecked = false
        etSizeTo?.text = null
        etSizeFrom?.text = null
    }

    /**
     * Returns true when validation failed. Before checking, it writes the account flag, the
     * extension, the sizes and the type into filterItem, so a rejected submit still leaves the
     * item changed.
     */
    private val data: Boolean
        get() {
            var isError = false
            val fileExtension = etFileExtension?.text.toString().lowercase(Locale.getDefault())
            filterItem?.isAccountSearch = radioAccount?.isChecked == true
            filterItem?.fileExtension = fileExtension
            // The pattern is anchored at both ends, so find() succeeds only when the whole
            // lowercased text matches.
            if (etFileExtension?.text.toString().isNotEmpty() && !validExtension.matcher(fileExtension)
                            .find()) {
                etFileExtension?.error = resources.getString(R.string.error_bad_extension)
                isError = true
            } else if (etFileExtension?.text.toString().isNotEmpty()) {
                filterItem?.filtersType = FiltersType.TYPE_EXTENSION
            }
            // An empty field becomes 0, which means no bound here and in bindValues.
            val startSize = if (etSizeFrom?.text.toString().isEmpty()) 0 else etSizeFrom?.text.toString()
                    .toInt()
            val endSize = if (etSizeTo?.text.toString().isEmpty()) 0 else etSizeTo?.text.toString()
                    .toInt()
            filterItem?.sizeFrom = startSize
            filterItem?.sizeTo = endSize
            // The range is checked only when both bounds are positive; for example, 50 to 10 is an
            // error, while 50 to 0 passes as an open upper bound.
            if (startSize > 0 && endSize > 0 && startSize > endSize) {
                etSizeFrom?.error = resources.getString(R.string.error_bad_file_size)
                isError = true
            }
            // A checked radio overrides the extension-derived type set above; when the extension
            // radio is the checked one, both give TYPE_EXTENSION.
            if (selectedFileType != null)
                filterItem?.filtersType = selectedFileType
            return isError
        }

    /**
     * Returns the tag of the first checked type radio, or null when none is checked, as in an
     * account search.
     */
    private val selectedFileType: FiltersType?
        get() {
            for (button in radioButtons) {
                if (button.isChecked) {
                    return button.tag as FiltersType
                }
            }
            return null
        }

    /**
     * The getter runs once here, and a false result means no error; the analytics category depends
     * on whether the listener is a SearchListFragment.
     */
    private fun submitData() {
        if (!data) { // no errors
            val category: String = if (filterListener is SearchListFragment) "Dialog filter search" else "Dialog filter downloads"
            GAUtils.sendDialogFilterDetails(filterItem, category)
            filterListener?.onFilterSubmit(filterItem)
            dismiss()
        }
    }

    /**
     * Tells the listener and any receiver that the dialog was cancelled, passing the cancel button
     * id, then hides the keyboard and closes.
     */
    fun dismissDialog() {
        filterListener?.onFilterClose()
        if (getReceiver() != null) {
            getReceiver()?.buttonTouchedWithId(this, R.id.dialog_filters_button_cancel)
        }
        hideKeyboard()
        dismiss()
    }

    /**
     * All views share this handler, and every type radio has the same id, so checkBoxClick tells
     * them apart by the tag set in onCreateView.
     */
    override fun onClick(view: View) {
        super.hideKeyboard()
        when (view.id) {
            R.id.dialog_filters_button_cancel -> {
                dismissDialog()
            }
            R.id.dialog_filters_button_accept -> {
                submitData()
            }
            R.id.filter_account_radio_button -> {
                clearFileTypes()
                radioAccount?.isChecked = true
            }
            R.id.filter_type_radio_button -> {
                clearAccountRadio()
                checkBoxClick(view)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) { // restore all of the values
            filterItem = args.getParcelable("dialogData")
        }
        // Leaves out TYPE_IN_PROGRESS when the item's type is 1 or 2; a null item keeps every
        // type.
        for (filtersType in FiltersType.values()){
            if(filterItem?.type == 1 && filtersType == FiltersType.TYPE_IN_PROGRESS){
                // skip adding  this filter type
            } else if(filterItem?.type == 2 && filtersType == FiltersType.TYPE_IN_PROGRESS){
                // skip adding  this filter type
            } else {
                types.add(filtersType)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_filters, container, false)
        dialog?.setCanceledOnTouchOutside(false)
        val LLTypes = v.findViewById<View>(R.id.LLTypes) as LinearLayout
        var viewButton: View
        val LLAccounts = v.findViewById<View>(R.id.LLaccounts) as LinearLayout
        radioAccount = v.findViewById<View>(R.id.filter_account_radio_button) as CompoundButton
        radioAccount!!.setOnClickListener(this)
        // Each type gets its own inflated cell; only the extension cell shows its text field, and
        // that radio is narrowed to wrap content so the field fits beside it.
        for (type in types) {
            viewButton = inflater.inflate(R.layout.cell_filter_filetype, container, false)

            val rb = viewButton.findViewById<View>(R.id.filter_type_radio_button) as RadioButton
            rb.tag = type
            rb.text = type.getName(Application.getInstance().baseContext)
            rb.setOnClickListener(this)
            if (type == FiltersType.TYPE_EXTENSION) {
                etFileExtension = viewButton.findViewById<View>(R.id.et_extension) as EditText
                etFileExtension?.visibility = View.VISIBLE
                etFileExtension?.onFocusChangeListener = this
                etFileExtension?.setOnTouchListener(this)

                val params = rb.layoutParams
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                rb.layoutParams = params
            }
            radioButtons.add(rb)
            LLTypes.addView(viewButton)
        }

        // accounts are only shown for filter type 1
        if (filterItem?.type != 1) {
            LLAccounts.visibility = View.GONE
        }
        val btCancel = v.findViewById<View>(R.id.dialog_filters_button_cancel) as TextView
        btCancel.setOnClickListener(this)

        val btAccept = v.findViewById<View>(R.id.dialog_filters_button_accept) as TextView
        btAccept.setOnClickListener(this)

        etSizeFrom = v.findViewById<View>(R.id.et_size_from) as EditText
        etSizeFrom?.onFocusChangeListener = this

        etSizeTo = v.findViewById<View>(R.id.et_size_to) as EditText
        etSizeTo?.onFocusChangeListener = this
        bindValues()

        return v
    }

    /**
     * Entering a size while account search is checked switches the selection to TYPE_ALL. Leaving
     * an empty extension field goes back to the first shown type, and any other focus change on
     * that field selects extension.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (view is EditText) {
            when (view.id) {
                R.id.et_size_from,
                R.id.et_size_to -> {
                    if (radioAccount?.isChecked == true) {
                        clearFileTypes(FiltersType.TYPE_ALL)
                    }
                }
                R.id.et_extension -> {
                    if (!hasFocus && etFileExtension?.text.toString().length < 1) {
                        clearFileTypes(radioButtons[0].tag as FiltersType)
                    } else {
                        clearFileTypes(FiltersType.TYPE_EXTENSION)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Returns false so the touch still reaches the EditText, which keeps its normal focus and
     * cursor handling.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (view.id){
            R.id.et_extension -> {
                clearFileTypes(FiltersType.TYPE_EXTENSION)
            }
        }
        return false
    }

    fun setOnSubmitListener(listener: FiltersListener?) {
        filterListener = listener
    }

    /**
     * Makes the type radios act as one group even though they sit in separate inflated cells: it
     * clears the account radio and leaves checked only the button whose tag equals selectedTag.
     */
    private fun clearFileTypes(selectedTag: FiltersType) {
        clearAccountRadio()
        for (radioButton in radioButtons) {
            radioButton.isChecked = selectedTag == radioButton.tag
        }
    }
}
