/*
 * Models a media file queued for backup, adding an extension, a device id and a media type to the
 * inherited upload record. Rows go to SQLite through toContentValues and come back through
 * fromCursor, both of which store the file type and upload state as enum ordinals. Instances
 * travel as Parcelables through CREATOR and the protected Parcel constructor. The overriding
 * setters return the same instance, so callers can chain name, size and state updates.
 */
package com.talrovel.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class BackupFile extends UploadFile {

    /**
     * Rebuilds instances through the protected Parcel constructor, which must read fields in the
     * same order that writeToParcel writes them.
     */
    public static Parcelable.Creator<BackupFile> CREATOR = new Parcelable.Creator<BackupFile>() {
        @Override
        public BackupFile createFromParcel(Parcel source) {
            return new BackupFile(source);
        }

        @Override
        public BackupFile[] newArray(int size) {
            return new BackupFile[size];
        }
    };
    private String mExtension;
    private String mDeviceId;
    /**
     * Persisted and parcelled as its ordinal, so reordering the FileType constants changes what
     * existing rows and parcels decode to.
     */
    private FileType mFileType;

    public BackupFile(String crc, String name, String extension,
                      Long file_size, String device_id,
                      FileType fileType, UploadState uploadState, long last_modified) {
        super(crc, name, file_size);
        this.mExtension = extension;
        this.mDeviceId = device_id;
        this.mFileType = fileType;
        this.uploadState = uploadState;
        this.lastModifiedFile = last_modified;
    }

    public BackupFile(String crc, String name, String extension,
                      long file_size, String device_id,
                      FileType fileType, UploadState uploadState, long last_modified, int id) {
        super(crc, name, file_size, id);
        this.mExtension = extension;
        this.mDeviceId = device_id;
        this.mFileType = fileType;
        this.uploadState = uploadState;
        this.lastModifiedFile = last_modified;
    }

    /**
     * Takes no name, and the upload state always starts as IN_PROGRESS.
     */
    public BackupFile(String crc, String extension, Long file_size, String device_id, FileType fileType, long last_modified) {
        super(crc, file_size, last_modified);
        this.mExtension = extension;
        this.mDeviceId = device_id;
        this.mFileType = fileType;
        this.uploadState = UploadState.IN_PROGRESS;
    }

    /**
     * Reads the row at the cursor's current position, so the caller positions the cursor first.
     * The column names must match the keys written by toContentValues.
     */
    public static BackupFile fromCursor(Cursor cursor) {
        String crc = cursor.getString(cursor.getColumnIndex("crc"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String extension = cursor.getString(cursor.getColumnIndex("extension"));
        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));

        // Any mediaType other than 0 or 1 keeps this photo default, so a stored 2
        // (FILE_TYPE_NOT_SUPPORTED) reads back as a photo.
        FileType type = FileType.FILE_TYPE_PHOTO;
        int mediaType = cursor.getInt(cursor.getColumnIndex("mediaType"));

        switch (mediaType) {
            case 0:
                type = FileType.FILE_TYPE_PHOTO;
                break;

            case 1:
                type = FileType.FILE_TYPE_VIDEO;
                break;
        }

        // Unknown status values fall back to IN_PROGRESS; for example, 1 maps to UPLOADED and 5
        // maps to IN_PROGRESS.
        UploadState state = UploadState.IN_PROGRESS;
        int uploadStatus = cursor.getInt(cursor.getColumnIndex("upload_status"));
        switch (uploadStatus) {
            case 0:
                state = UploadState.IN_PROGRESS;
                break;

            case 1:
                state = UploadState.UPLOADED;
        }

        // Epoch milliseconds, matching the updated.getTime() value that toContentValues writes.
        long updatedMillis = cursor.getLong(cursor.getColumnIndex("updated"));
        Date updatedDate = new Date(updatedMillis);

        long lastModified = cursor.getLong(cursor.getColumnIndex("last_modified"));

        BackupFile backupFile = new BackupFile(crc, name, extension, fileSize, deviceId, type, state, lastModified);
        backupFile.setUpdated(updatedDate);

        // The id is applied after construction because the eight-argument constructor takes none.
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        backupFile.setId(id);

        return backupFile;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public String getExtension() {
        return mExtension;
    }

    public BackupFile setExtension(String extension) {
        this.mExtension = extension;
        return this;
    }

    /**
     * For example, name IMG_1 and extension jpg give IMG_1.jpg.
     */
    public String getFileFullName() {
        return name + "." + mExtension;
    }

    public FileType getFileType() {
        return mFileType;
    }

    public void setFileType(FileType fileType) {
        this.mFileType = fileType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Date getUpdated() {
        return updated;
    }

    @Override
    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Rejects a record without a CRC before any value is put.
        if (crc == null)
            throw new IllegalStateException("CRC in BackupFile can't be null!");
        cv.put("crc", getCrc());
        cv.put("name", name);
        cv.put("extension", mExtension);
        cv.put("file_size", fileSize);
        cv.put("device_id", mDeviceId);
        cv.put("upload_status", uploadState.ordinal());
        cv.put("mediaType", mFileType.ordinal());
        cv.put("last_modified", lastModifiedFile);
        // The updated column is omitted when no date is set, rather than storing a timestamp.
        if (updated != null) {
            cv.put("updated", updated.getTime());
        }

        return cv;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first, and the Parcel constructor calls super(in) before reading the
        // fields below, which keeps the two orders aligned.
        super.writeToParcel(dest, flags);
        // -1 marks a null type, since ordinals start at 0.
        dest.writeInt(this.mFileType == null ? -1 : this.mFileType.ordinal());
        dest.writeString(this.mExtension);
        dest.writeString(this.mDeviceId);
        dest.writeLong(this.lastModifiedFile);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected BackupFile(Parcel in) {
        super(in);
        int tmpMFileType = in.readInt();
        // Indexes values() by the written ordinal, so the sender and the receiver need the same
        // constant order.
        this.mFileType = tmpMFileType == -1 ? null : FileType.values()[tmpMFileType];
        this.mExtension = in.readString();
        this.mDeviceId = in.readString();
        this.lastModifiedFile = in.readLong();
    }


    @Override
    public BackupFile setFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }


    @Override
    public BackupFile setName(String resumableId) {
        this.name = resumableId;
        return this;
    }

    @Override
    public BackupFile setUploadState(UploadState uploadState) {
        this.uploadState = uploadState;
        return this;
    }

    /**
     * The Gson names match the ordinals stored in the database; for example, FILE_TYPE_VIDEO
     * serialises as "1" and is stored as mediaType 1.
     */
    public enum FileType {
        @SerializedName("0")
        FILE_TYPE_PHOTO,
        @SerializedName("1")
        FILE_TYPE_VIDEO,
        @SerializedName("2")
        FILE_TYPE_NOT_SUPPORTED;
    }


}
