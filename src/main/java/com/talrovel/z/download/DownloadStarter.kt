/*
 * Queues downloads through WorkManager: start turns a DownloadListItem into JSON, stores it under
 * INPUT_ITEM and enqueues a one-time FileDownloadWorker request tagged DOWNLOADING_TASK. The
 * worker reads the item back with the same key.
 */
package com.talrovel.z.download

import android.content.Context

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.talrovel.models.DownloadListItem
import com.google.gson.Gson

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DownloadStarter @Inject constructor(@ApplicationContext val context: Context){

    private val gson = Gson()

    /**
     * Obtained on the first start call rather than at injection.
     */
    private val workManager: WorkManager by lazy {
        WorkManager.getInstance(context)
    }
    /**
     * Work waits until a network connection is available, and charging is not required.
     */
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .setRequiresCharging(false)
        .build()

    fun start(downloadItem: DownloadListItem){

        val dataItem = gson.toJson(downloadItem)
        val data = workDataOf( INPUT_ITEM to dataItem)

        val downloadRequest = OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(3, TimeUnit.SECONDS)
            .setInputData(data)
            .addTag(DOWNLOADING_TASK)
            .build()

        // Each call enqueues a separate request, so starting the same item twice queues two jobs.
        // The tag lets callers find or cancel them together.
        workManager.enqueue(downloadRequest)
    }
    companion object{
        const val INPUT_ITEM = "INPUT_ITEM_KEY"
        const val DOWNLOADING_TASK = "DOWNLOADING_TASK"
    }
}
