/*
 * Pairs an action with an optional LocalFile, which defaults to null when a message carries only
 * the action.
 */
package com.talrovel.z.download

import com.talrovel.models.LocalFile

data class DownloadMessage(
    val localFile: LocalFile? = null,
    val action: Action
) {
    enum class Action{
        DOWNLOAD_CHANGE,
        DELETE_FINISHED,
        DOWNLOAD_PROGRESS
    }
}
