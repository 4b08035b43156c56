/*
 * Runs one media backup pass on the IntentService worker thread. It fetches the server's backup
 * listing, lists the top-level entries of the public Pictures and Movies folders, and queues each
 * file that still needs uploading. handleFiles drops a candidate on its name shape, its media type
 * against the session's backup setting, the local upload table or the server listing. The
 * survivors go to UploadService in one intent. The listing is kept in the response field, so the
 * remote check works only after doWork has stored a non-null result.
 */
package com.talrovel.upload

import android.app.IntentService
import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import com.talrovel.Application
import com.talrovel.enums.BackupMedia
import com.talrovel.managers.RequestManager
import com.talrovel.managers.SessionManager
import com.talrovel.modelsgson.GetBackupResponse
import com.talrovel.requestsgson.sync.GetBackupMediaSyncRequest
import com.talrovel.utils.DatabaseHelper
import java.sql.SQLException

class SynchoService : IntentService("SynchoService") {

    /**
     * Set at the start of each pass and read by isRemoteUploaded; a null value ends the pass
     * before any file is examined.
     */
    private var response: GetBackupResponse? = null

    private fun doWork() {
        response = getRemoteBaseToLocal()
        // With no server listing, nothing is scanned and the last synchronization time is left
        // unchanged.
        if (response == null)
            return
        val picturesFile =
            DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))
        val moviesFile =
            DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES))
        // Only direct children are collected; subfolders appear as directory entries and are
        // dropped in handleFiles.
        val files: MutableList<DocumentFile> = ArrayList()
        if (picturesFile != null) {
            val picturesFiles = picturesFile.listFiles()
            files.addAll(picturesFiles)
        }
        if (moviesFile != null) {
            val moviesFiles = moviesFile.listFiles()
            files.addAll(moviesFiles)
        }
        handleFiles(files)

        // Recorded after the upload step, even when no file qualified and no upload was started.
        with(SessionManager.getInstance()) { setLastSynchronization(System.currentTimeMillis()) }
    }

    private fun getRemoteBaseToLocal(): GetBackupResponse? {
        val request = GetBackupMediaSyncRequest()
        return RequestManager.getInstance().doSyncRequest(request) as GetBackupResponse?
    }

    private fun handleFiles(files: List<DocumentFile>) {
        val filesToUpload = ArrayList<FileToUpload>()
        for (file in files) {
            if (file.isDirectory)
                continue
            // Names shorter than five characters are skipped, so "a.jpg" passes while "ab.c" does
            // not; a null name throws here.
            if (file.name!!.length < 5)
                continue
            val lastIndexOf = file.name?.lastIndexOf(".")
            if (lastIndexOf != null) {
                if (lastIndexOf == -1) {
                    continue
                }
            }
            val fileToListItem = FileToUpload()
            fileToListItem.setName(file.name, file.uri)
            fileToListItem.uriString = file.uri.toString()
            fileToListItem.uploadType = 2
            fileToListItem.lastModified = file.lastModified()
            fileToListItem.size = file.length()
            // The checks run as type, then local table, then server listing, and a file is queued
            // only if all three let it through.
            if (!isGoodType(fileToListItem)) {
                continue
            }
            if (isLocalUploaded(fileToListItem))
                continue
            if (isRemoteUploaded(fileToListItem))
                continue
            Log.w(SynchoService::class.java.simpleName, "Synchro. Add file to upload: ${fileToListItem.name}")
            filesToUpload.add(fileToListItem)
        }
        uploadFiles(filesToUpload)
    }

    private fun isLocalUploaded(uFile: FileToUpload): Boolean {
        try {
            val queryBuilder = DatabaseHelper.getHelper()
                .getDao(FileToUpload::class.java).queryBuilder()
            // A row counts as already uploaded when both its name and byte size match. A database
            // error is printed and treated as not uploaded, so the file stays a candidate.
            queryBuilder.where().eq("upl_name", uFile.name).and().eq("upl_size", uFile.size)
            val firstResult = queryBuilder.queryForFirst() as FileToUpload?
            if (firstResult != null) {
                return true
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return false
    }

    private fun isRemoteUploaded(uFile: FileToUpload): Boolean {
        for (sname in response!!.files) {
            // A server entry matches when sizes are equal, its name and extension joined by a dot
            // equal the local name ("IMG_1" and "jpg" give "IMG_1.jpg"), and its upload is marked
            // complete. An unfinished server copy does not stop a new upload.
            if (sname.fileSize == uFile.size) {
                // The sync protocol keeps the name without its extension apart from the extension.
                if ("${sname.name}.${sname.extension}" == uFile.name) {
                    if (sname.uploadCompleted)
                        return true
                }
            }
        }
        return false
    }

    private fun uploadFiles(files: ArrayList<FileToUpload>?) {
        // An empty or null list starts no upload service.
        if (files == null || files.size == 0)
            return
        val intent = Intent(Application.getInstance().baseContext, UploadService::class.java)
        intent.action = "action_start_upload"
        intent.putParcelableArrayListExtra("upload_item", files)
        intent.putExtra("upload_show_toasts", true)
        UploadService.startService(Application.getInstance().baseContext, intent)
    }

    override fun onHandleIntent(intent: Intent?) {
        doWork()
    }

    companion object {
        /**
         * Accepts mediaType 10 only under the pictures or pictures-and-movies setting, and 11 only
         * under the movies or pictures-and-movies setting; any other type is rejected.
         */
        @JvmStatic
        fun isGoodType(file: FileToUpload): Boolean {
            val backupMedia = SessionManager.getInstance().backupMedia
            when (file.mediaType) {
                10 -> {
                    if (backupMedia === BackupMedia.BACKUP_PICTURES) return true
                    if (backupMedia === BackupMedia.BACKUP_PICTURES_AND_MOVIES) return true
                    return false
                }
                11 -> {
                    if (backupMedia === BackupMedia.BACKUP_MOVIES) return true
                    if (backupMedia === BackupMedia.BACKUP_PICTURES_AND_MOVIES) return true
                    return false
                }
                else -> return false
            }
        }
    }
}
