/*
 * Reports whether the app can grant its own package read access to a Uri: true if
 * grantUriPermission returns, false if it throws any Exception.
 */
package com.talrovel.helpers

import android.content.Intent
import android.net.Uri

object PermissionHelper {

    @JvmStatic
    fun checkUri(uri: Uri): Boolean {
        return try {
            com.talrovel.Application.getInstance().applicationContext
                .grantUriPermission(
                    com.talrovel.Application.getInstance().packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )

            true
        } catch (e: Exception) {
            false
        }
    }
}
