/*
 * Pairs an optional list of files with the action telling upload handlers what to do with them.
 */
package com.talrovel.z.upload

import com.talrovel.upload.FileToUpload

data class UploadMessage(
    val item: ArrayList<FileToUpload>? = null,
    val action: Action
) {
    enum class Action {
        REMOVE,
        CANCEL,
        PAUSE,
        RESUME,
        DELETE_FINISHED,
        UPLOAD_CHANGE,
        UPLOAD_PROGRESS
    }
}
