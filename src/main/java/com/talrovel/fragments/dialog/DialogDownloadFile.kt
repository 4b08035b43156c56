/*
 * Deprecated dialog that shows a file's name, size and extension and lets the user download it or
 * cancel. The item arrives in onCreate as a Parcelable under "dialogData", and onCreateView fills
 * the text views from it. The download button passes the item in a one-element list to the hosting
 * BaseActivity. It then tells the receiver the accept button was pressed and dismisses the dialog.
 */
package com.talrovel.fragments.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrovel.R
import com.talrovel.models.DownloadListItem
import com.talrovel.utils.GAUtils
import com.talrovel.z.views.BaseActivity

@Suppress("unused")
@Deprecated("")
class DialogDownloadFile : BaseDialogFragment(), View.OnClickListener {
    private var mItemToDownload: DownloadListItem? = null

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.cancel_tv -> {
                // The analytics label joins media type name and extension: "video" and "mp4" give
                // "video/mp4". Missing parts appear as "null".
                GAUtils.sendEvent(" Dialog Download File", "Dialog touch cancel", "${mItemToDownload?.mediaType?.getName()}/${mItemToDownload?.fileExtension}")
                closeDialog()
            }

            R.id.download_tv -> {
                downloadFile()
            }
        }
    }

    private fun downloadFile() {
        // A host that is not a BaseActivity makes this cast throw; a detached fragment gives null
        // and no download starts.
        val baseActivity = activity as BaseActivity?
        val list: ArrayList<DownloadListItem> = ArrayList()
        // Without an item nothing is downloaded, but the receiver still gets the accept id and the
        // dialog closes.
        if (mItemToDownload != null) {
            list.add(mItemToDownload!!)
            baseActivity?.download(list)
        }

        with(getReceiver()) { this?.buttonTouchedWithId(this@DialogDownloadFile, R.id.buttonAccept) }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView, so the text views below see the item.
        if (arguments != null) {
            mItemToDownload = arguments?.getParcelable("dialogData")
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.dialog_download, container, false)
        // Same setting BaseDialogFragment applies again in onStart; outside touches do not close
        // this dialog.
        dialog?.setCanceledOnTouchOutside(false)
        root.findViewById<TextView>(R.id.cancel_tv).setOnClickListener(this)
        root.findViewById<TextView>(R.id.download_tv).setOnClickListener(this)
        val file_description = root.findViewById<View>(R.id.info_file_description) as TextView
        file_description.text = mItemToDownload?.fileName
        val file_size = root.findViewById<View>(R.id.info_file_size) as TextView
        // A size of "2 MB" with extension "pdf" shows "2 MB | pdf"; without an item it shows "null
        // | null".
        file_size.text = mItemToDownload?.fileSize + " | " + mItemToDownload?.fileExtension
        val freeDownload = root.findViewById<View>(R.id.info_is_free_download) as TextView
        // The other-account notice is hidden only for free transfers; it shows when no item was
        // passed.
        if (mItemToDownload != null && mItemToDownload!!.isFreeTransfer) {
            freeDownload.visibility = View.GONE
        } else {
            freeDownload.visibility = View.VISIBLE
            val paidText = resources.getString(R.string.download_is_from_other_account)
            freeDownload.text = paidText
        }

        return root
    }
}
