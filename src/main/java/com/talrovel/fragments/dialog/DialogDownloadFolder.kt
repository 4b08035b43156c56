/*
 * Shows a confirmation dialog for downloading a folder, built from a JSON folder description and a
 * parcelable list item passed as arguments. onAttach takes the download helper from the host
 * activity before onCreateView parses the arguments, inflates the layout and calls initView and
 * then setInformation. initView binds the views and wires the buttons, and setInformation fills in
 * the file count and size. Pressing OK passes both parsed arguments to the helper and closes the
 * dialog.
 */
package com.talrovel.fragments.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.talrovel.R
import com.talrovel.activities.BaseMediaActivity
import com.talrovel.helpers.DownloadFolderHelper
import com.talrovel.models.DownloadListItem
import com.talrovel.modelsgson.FolderDownload
import com.talrovel.parser.GsonHelper
import com.talrovel.utils.MemoryUtils

@Deprecated("")
class DialogDownloadFolder : BaseDialogFragment(), View.OnClickListener {

    private var btnOk: TextView? = null
    private var tvCountFiles: TextView? = null
    private var tvSizeFiles: TextView? = null
    private var itemToDownload: FolderDownload? = null
    private var listItem: DownloadListItem? = null
    private var downloadFolderHelper: DownloadFolderHelper? = null

    private fun initView(view: View) {
        // Outside touches are turned off here, but onStart runs after onCreateView and turns them
        // back on, so the shown dialog does close on an outside touch.
        dialog?.setCanceledOnTouchOutside(false)

        val tvDesc = view.findViewById<View>(R.id.tv_download_folder_desc) as TextView
        tvCountFiles = view.findViewById<View>(R.id.tv_download_folder_count_files) as TextView
        tvSizeFiles = view.findViewById<View>(R.id.tv_downlowad_folder_size) as TextView
        val progressBar = view.findViewById<View>(R.id.progress_dialog_download) as ProgressBar


        val btnCancel = view.findViewById<View>(R.id.btn_download_folder_cancel) as TextView
        btnCancel.setOnClickListener {
            closeDialog()
        }

        btnOk = view.findViewById<View>(R.id.btn_download_folder_ok) as TextView
        btnOk?.setOnClickListener {
            // Either argument may be null here if it was missing from the bundle.
            downloadFolderHelper?.startDownload(itemToDownload, listItem)
            closeDialog()
        }

        tvDesc.text = resources.getString(R.string.download_folder_dialog_title)
        btnOk?.isEnabled = true

        progressBar.visibility = View.GONE
    }

    private fun setInformation(result: FolderDownload?) {
        // A folder with an empty file list shows the no-files text and disables OK. A null result
        // or null list writes nothing, so both texts keep their layout defaults and OK stays
        // enabled from initView.
        if (result != null && result.files != null && result.files.size == 0) {
            var countFiles = resources.getString(R.string.download_folder_dialog_no_files)
            tvCountFiles?.text = countFiles
            btnOk?.isEnabled = false
        } else {
            val countTemplate = resources.getString(R.string.download_folder_dialog_file_count)
            val sizeTemplate = resources.getString(R.string.download_folder_dialog_size)

            if (result != null && result.files != null) {
                val countFiles = String.format(countTemplate, result.files.size)
                tvCountFiles?.text = countFiles
                val sizeFilesString =
                    MemoryUtils.convertBytesToStringRepresentation(result.filesSize * 1000)
                val sizeFiles = String.format(sizeTemplate, sizeFilesString)
                tvSizeFiles?.text = sizeFiles
            }
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The cast throws ClassCastException if the host is not a BaseMediaActivity.
        downloadFolderHelper = (activity as BaseMediaActivity).downloadFolderHelper
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Gson returns null for a null string, so a missing argument leaves itemToDownload null.
        itemToDownload = GsonHelper.getGson().fromJson(this.arguments?.getString(ARG_FOLDER_DOWNLOAD),
            FolderDownload::class.java)
        listItem = this.arguments?.getParcelable(ARG_LIST_ITEM)
        val v = inflater.inflate(R.layout.dialog_download_folder, container, false)
        initView(v)
        setInformation(itemToDownload)
        return v
    }

    override fun onStart() {
        super.onStart()
        isCancelable = true
        dialog?.setCanceledOnTouchOutside(true)
    }

    companion object {
        /**
         * These are the keys callers must use when filling the arguments bundle.
         */
        const val ARG_FOLDER_DOWNLOAD = "folder_download"
        const val ARG_LIST_ITEM = "list_item"
    }

}
