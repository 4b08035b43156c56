/*
 * Holds one file's upload record (checksum, name, size, chunk, state, timestamps, row id and
 * content Uri) and moves it between a database Cursor, ContentValues and an Android Parcel.
 * fromCursor and toContentValues share the columns crc, name, file_size and updated, with updated
 * stored as epoch milliseconds. writeToParcel and the Parcel constructor must keep one field
 * order. The Uri feeds getBufferedInputStreamFromUri, which opens the content through the
 * application's ContentResolver.
 */
package com.talrovel.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.talrovel.Application;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;

@Deprecated
public class UploadFile implements Parcelable {
    /**
     * Lowercased when set through setCrc or any checksum-taking constructor; the Parcel
     * constructor assigns the read value as it is.
     */
    protected String crc;
    protected long fileSize;
    /**
     * Set only by the name/size/lastModified constructor or its setter; neither toContentValues
     * nor the Parcel methods carry it.
     */
    protected long lastModifiedFile;

    protected String name;

    public enum UploadState {
        /**
         * Gson maps the JSON value "0" to IN_PROGRESS and "1" to UPLOADED, the same codes
         * fromCursor reads from upload_status.
         */
        @SerializedName("0")
        IN_PROGRESS,
        @SerializedName("1")
        UPLOADED
    }

    protected UploadState uploadState;
    protected String fileFullPath;
    protected Date updated;
    protected long chunk;
    protected int id;

    protected Uri uri;

    /**
     * The boxed size is unboxed on assignment, so a null size throws NullPointerException.
     */
    public UploadFile(String crc, String name, Long size) {
        setCrc(crc);
        this.name = name;
        this.fileSize = size;
    }

    public UploadFile(String crc, String name, long size, int chunk) {
        setCrc(crc);
        this.name = name;
        this.fileSize = size;
        this.chunk = chunk;
    }

    /**
     * Leaves crc null, so toContentValues throws until setCrc is called on the object.
     */
    public UploadFile(String name, Long size, long lastModified) {
        this.name = name;
        this.fileSize = size;
        this.lastModifiedFile = lastModified;

    }

    /**
     * Reads the row the cursor already points at without moving it, so the caller must position
     * the cursor first.
     */
    public static UploadFile fromCursor(Cursor cursor) {
        String crc = cursor.getString(cursor.getColumnIndex("crc"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        UploadState uploadState;
        int uploadIntState = cursor.getInt(cursor.getColumnIndex("upload_status"));
        // Codes other than 0 and 1 fall back to IN_PROGRESS; for example, 7 yields IN_PROGRESS.
        switch (uploadIntState) {
            case 0:
                uploadState = UploadState.IN_PROGRESS;
                break;
            case 1:
                uploadState = UploadState.UPLOADED;
                break;
            default:
                uploadState = UploadState.IN_PROGRESS;
                break;
        }

        long unixUpdatedTimestamp = cursor.getLong(cursor.getColumnIndex("updated"));
        // The column holds epoch milliseconds, matching what toContentValues writes from
        // Date.getTime.
        Date updated = new Date(unixUpdatedTimestamp);

        // The constructor lowercases crc through setCrc, so a null crc column throws
        // NullPointerException here.
        UploadFile file = new UploadFile(crc, name, fileSize);
        file.setUpdated(updated);

        file.setId(cursor.getInt(cursor.getColumnIndex("id")));

        return file;
    }

    /**
     * Returns null after printing the stack trace when the resolver cannot open the Uri, so
     * callers must check the result; closing the stream is left to the caller.
     */
    public BufferedInputStream getBufferedInputStreamFromUri() {
        BufferedInputStream bis = null;
        try {
            InputStream is = Application.getInstance().getBaseContext().getContentResolver().openInputStream(this.uri);
            bis = new BufferedInputStream(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bis;
    }

    public long getChunk() {
        return chunk;
    }

    public String getCrc() {
        return crc;
    }

    public String getFileFullPath() {
        return fileFullPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getId() {
        return id;
    }

    public long getLastModifiedFile() {
        return lastModifiedFile;
    }

    public String getName() {
        return name;
    }

    public Date getUpdated() {
        return updated;
    }

    public UploadState getUploadState() {
        return uploadState;
    }

    public Uri getUri() {
        return uri;
    }

    public void setChunk(long chunk) {
        this.chunk = chunk;
    }

    /**
     * For example, "AB12" is stored as "ab12"; returns this so calls can be chained.
     */
    public UploadFile setCrc(String crc) {
        this.crc = crc.toLowerCase();
        return this;
    }

    public void setFileFullPath(String fileFullPath) {
        this.fileFullPath = fileFullPath;
    }

    public UploadFile setFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastModifiedFile(long lastModifiedFile) {
        this.lastModifiedFile = lastModifiedFile;
    }

    public UploadFile setName(String name) {
        this.name = name;
        return this;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public UploadFile setUploadState(UploadState uploadState) {
        this.uploadState = uploadState;
        return this;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Writes crc, name and file_size, and writes updated only when it is non-null. id, chunk,
     * state and path are not written, and a null crc throws IllegalStateException.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        if (crc != null) {
            values.put("crc", getCrc());
        } else throw new IllegalStateException("CRC in BackupFile can't be null!");

        values.put("name", name);
        values.put("file_size", fileSize);

        if (updated != null) {
            long unixTimestamp = updated.getTime();
            values.put("updated", unixTimestamp);
        }

        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null state is written as -1 and a set state as its ordinal (UPLOADED as 1), and a null
        // date is also written as -1. The Parcel constructor reads fields back in exactly this
        // order, so any change must be mirrored there.
        dest.writeInt(this.uploadState == null ? -1 : this.uploadState.ordinal());
        dest.writeString(this.fileFullPath);
        dest.writeLong(updated != null ? updated.getTime() : -1);
        dest.writeString(this.name);
        dest.writeString(this.crc);
        dest.writeLong(this.fileSize);
        dest.writeLong(this.chunk);
        // lastModifiedFile and uri are not written, so an object rebuilt from a Parcel has 0 and
        // null for them.
        dest.writeInt(this.id);
    }

    protected UploadFile(Parcel in) {
        int tmpUploadState = in.readInt();
        // -1 restores null; any other value indexes values(), so a number outside 0 to 1 throws
        // ArrayIndexOutOfBoundsException.
        this.uploadState = tmpUploadState == -1 ? null : UploadState.values()[tmpUploadState];
        this.fileFullPath = in.readString();
        long tmpUpdated = in.readLong();
        this.updated = tmpUpdated != -1 ? new Date(tmpUpdated) : null;
        this.name = in.readString();
        this.crc = in.readString();
        this.fileSize = in.readLong();
        this.chunk = in.readLong();
        this.id = in.readInt();
    }

    /**
     * Android calls this creator to rebuild single objects and arrays when unparceling.
     */
    public static Parcelable.Creator<UploadFile> CREATOR = new Parcelable.Creator<UploadFile>() {
        @Override
        public UploadFile createFromParcel(Parcel source) {
            return new UploadFile(source);
        }

        @Override
        public UploadFile[] newArray(int size) {
            return new UploadFile[size];
        }
    };
}
