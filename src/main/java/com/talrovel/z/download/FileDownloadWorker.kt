/*
 * Runs the WorkManager job enqueued by DownloadStarter and reports success.
 */
package com.talrovel.z.download

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.talrovel.models.DownloadListItem
import com.google.gson.Gson

class FileDownloadWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters){

        private val gson = Gson()

    override suspend fun doWork(): Result {

        // A missing key gives a null string, for which Gson's fromJson returns null.
        gson.fromJson(inputData.getString(DownloadStarter.INPUT_ITEM), DownloadListItem::class.java)

        // Success tells WorkManager that the work is finished, so it is not retried.
        return Result.success()

    }

}
