/*
 * Gson model of a backup listing and its conversion into BackupFile objects. toBackupFiles walks
 * the decoded entries in order and builds one BackupFile per entry. It supplies this device's id
 * from Application, because the entries have no device field.
 */
package com.talrovel.modelsgson;

import com.talrovel.Application;
import com.talrovel.models.BackupFile;
import com.talrovel.models.UploadFile;
import com.talrovel.requestsgson.annotations.Required;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetBackupResponse {

    @SerializedName("Files")
    public ArrayList<GetBackupResponseFile> files;

    public ArrayList<BackupFile> toBackupFiles() {
        // A reply without a Files key leaves the list null, which throws NullPointerException
        // here; an empty list yields an empty result.
        if (files == null) {
            throw new NullPointerException("files field are null");
        }

        ArrayList<BackupFile> backupFiles = new ArrayList<>();
        for (GetBackupResponseFile b : files) {
            // Arguments follow the BackupFile constructor's order: checksum, name, extension,
            // size, device id, type, state, last-modified time, then last received byte.
            BackupFile backupFile = new BackupFile(
                    b.crc, b.name, b.extension,
                    b.fileSize, Application.getInstance().getDeviceId_2(),
                    b.fileType, b.statusCode,
                    b.lastModified, b.lastReceivedByte);
            backupFiles.add(backupFile);
        }

        return backupFiles;
    }

    public class GetBackupResponseFile {

        @Required
        @SerializedName("Hash")
        public String crc;

        @Required
        @SerializedName("Name")
        public String name;

        @Required
        @SerializedName("Extension")
        public String extension;

        @SerializedName("FileSize")
        public long fileSize;

        @SerializedName("UploadCompleted")
        public boolean uploadCompleted;

        @Required
        @SerializedName("FileType")
        public BackupFile.FileType fileType;

        /**
         * JSON "0" decodes to IN_PROGRESS and "1" to UPLOADED through the enum's SerializedName
         * values.
         */
        @Required
        @SerializedName("StatusCode")
        public UploadFile.UploadState statusCode;

        @SerializedName("LastModified")
        public long lastModified;

        @SerializedName("LastReceivedByte")
        public int lastReceivedByte;
    }
}
