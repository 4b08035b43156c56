package com.talrovel.z.upload

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

@HiltWorker
class UploadWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val uploadBridge: UploadBridge,
    private val uploadS: UploadS
) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // LiveData observers must be registered on the main thread
        Handler(Looper.getMainLooper()).post {
            // Without a lifecycle owner, this observer keeps receiving every later Intent after
            // doWork returns. A later run adds no second observer.
            if (!uploadBridge.messages.hasObservers()) {
                uploadBridge.messages.observeForever {
                    uploadS.onStartCommand(it)
                }
            }
        }

        // Five one-second sleeps hold the worker for about five seconds.
        for (n in 1..5) {
            Thread.sleep(1000)
        }
        return Result.success()
    }

    /**
     * Adds nothing to CoroutineWorker's default.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return super.getForegroundInfo()
    }

}
