package com.talrovel.z.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

@HiltWorker
class DownloadWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val downloadBridge: DownloadBridge,
    private val downloadS: DownloadS
) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // LiveData observers must be registered on the main thread
        Handler(Looper.getMainLooper()).post {
            // observeForever has no lifecycle owner, so each Intent posted afterwards reaches
            // downloadS until the observer is removed. A later run adds no second observer.
            if (!downloadBridge.messages.hasObservers()) {
                downloadBridge.messages.observeForever {
                    downloadS.onStartCommand(it)
                }
            }
        }

        // Keeps the worker running for about five seconds (5 × 1000 ms) before success.
        for (n in 1..5) {
            Thread.sleep(1000)
        }
        return Result.success()
    }

}
