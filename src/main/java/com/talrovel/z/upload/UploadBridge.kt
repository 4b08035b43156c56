/*
 * Singleton LiveData of Intents that UploadWorker's observer hands to UploadS.onStartCommand.
 */
package com.talrovel.z.upload

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class UploadBridge @Inject
constructor() {

    val messages = MutableLiveData<Intent>()

}
