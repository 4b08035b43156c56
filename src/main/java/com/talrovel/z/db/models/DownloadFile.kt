/*
 * Defines the Room table download_files, with one row per file download. Each row holds its
 * category, path, state, error code, file name and start time, and Room assigns the id on insert
 * when it is 0.
 */
package com.talrovel.z.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Model Room для хранения информации о скачивании файлов
 */

@Entity(tableName = DownloadFile.TABLE_NAME)
data class DownloadFile (
    @PrimaryKey(autoGenerate = true)
    val id: Long,
    @ColumnInfo(name = "category")
    var category: String,
    @ColumnInfo(name = "path")
    var path: String? = null,
    @ColumnInfo(name = "state")
    var state: String? = null,
    @ColumnInfo(name = "opened")
    var opened: Boolean = false,
    @ColumnInfo(name = "download_error")
    var downloadError: Int? = 0,
    @ColumnInfo(name = "download_filename")
    var downloadFileName: String? = null,
    @ColumnInfo(name = "start_download_date")
    var startDownloadDate: Long = 0
)
{
    companion object {
        const val TABLE_NAME = "download_files"
    }
}
