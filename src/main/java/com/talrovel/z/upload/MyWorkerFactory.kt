/*
 * Builds UploadWorker or DownloadWorker by matching the requested class name, handing each the
 * bridge and service injected into this factory. Any other class name yields null.
 */
package com.talrovel.z.upload

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.talrovel.z.download.DownloadBridge
import com.talrovel.z.download.DownloadS
import com.talrovel.z.download.DownloadWorker
import javax.inject.Inject

class MyWorkerFactory @Inject constructor(
    private val uploadBridge: UploadBridge,
    private val downloadBridge: DownloadBridge,
    private val uploadS: UploadS,
    private val downloadS: DownloadS
) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        // Names are compared in fully qualified form, so only these exact classes match.
        return if (workerClassName == UploadWorker::class.java.name) {
            UploadWorker(appContext, workerParameters, uploadBridge, uploadS)
        } else if (workerClassName == DownloadWorker::class.java.name) {
            DownloadWorker(appContext, workerParameters, downloadBridge, downloadS)
        } else {
            // With null, WorkManager falls back to its default reflection-based creation for any
            // other worker class.
            null
        }
    }
}
