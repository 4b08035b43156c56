/*
 * Wraps a list of LocalFile items in one message object.
 */
package com.talrovel.z.download

import com.talrovel.models.LocalFile

import java.util.ArrayList

data class DeleteItemMessage(
    val items: ArrayList<LocalFile>
)
