/*
 * Singleton LiveData of Intents that DownloadWorker's observer hands to DownloadS.onStartCommand.
 */
package com.talrovel.z.download

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DownloadBridge @Inject
constructor() {
    val messages = MutableLiveData<Intent>()
}
