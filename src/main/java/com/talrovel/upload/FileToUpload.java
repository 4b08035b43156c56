/*
 * Describes one file queued for upload and stores it with ORMLite in the orm_upload_files table
 * through save and delete. setName derives the cleaned name, the name without extension, the
 * extension and the media type in one step, and the two upload requests read those values when
 * they build their bodies. The same object moves between components as a Parcelable, and compareTo
 * orders it by priorityQueue for the PriorityQueue in UploadQueue.
 */
package com.talrovel.upload;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.talrovel.helpers.StringHelper;
import com.talrovel.utils.DatabaseHelper;
import com.talrovel.utils.FileUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * TABLE_NAME repeats this table name as a constant, so the two must be changed together.
 */
@DatabaseTable(tableName = "orm_upload_files")
public class FileToUpload implements Parcelable, Comparable<FileToUpload> {

    /**
     * State is stored in the upl_status column and is also parceled by its ordinal, so reordering
     * or inserting constants changes what a parceled value decodes to.
     */
    public enum State {
        Uploaded,
        Paused,
        Error,
        Pending,
        Uploading;
    }

    public static final int UPLOAD_TYPE_NORMAL_FILE = 1;
    public static final int UPLOAD_TYPE_SYNCHO_FILE = 2;

    public static final String TABLE_NAME = "orm_upload_files";
    public static final String FIELD_LOCAL_ID = "local_id";
    public static final String FIELD_NAME = "upl_name";
    public static final String FIELD_NAME_NO_EXT = "upl_name_no_ext";
    public static final String FIELD_SIZE = "upl_size";
    public static final String FIELD_FOLDER_ID = "upl_folder_id";
    public static final String FIELD_CRC = "upl_crc";
    public static final String FIELD_URI = "upl_uri_string";
    public static final String FIELD_STATUS = "upl_status";
    public static final String PRIORITY_QUEUE = "priority_queue";
    private static final String FIELD_PROGRESS = "upl_progress";
    private static final String FIELD_UPLOAD_URL = "upl_upload_url";
    private static final String FIELD_EXT = "upl_ext";
    private static final String FIELD_UPLOAD_TYPE = "field_upload_type";
    private static final String FIELD_MEDIA_TYPE = "upl_media_type";
    private static final String FIELD_LAST_MODIFIED = "field_last_modified";

    /**
     * Generated by the database on insert. It is the key that delete uses, the match key for every
     * lookup in UploadQueue, and the notification id in UploadNotification.
     */
    @DatabaseField(columnName = FIELD_LOCAL_ID, generatedId = true, unique = true) public int id;
    @DatabaseField(columnName = FIELD_NAME) private String name;
    @DatabaseField(columnName = FIELD_NAME_NO_EXT) private String nameNoExt;
    @DatabaseField(columnName = FIELD_SIZE) public long size;
    @DatabaseField(columnName = FIELD_FOLDER_ID) public String folderId;
    @DatabaseField(columnName = FIELD_CRC) public String crc;
    @DatabaseField(columnName = FIELD_URI) public String uriString;
    @DatabaseField(columnName = FIELD_STATUS) public State state;
    @DatabaseField(columnName = PRIORITY_QUEUE) public int priorityQueue;
    @DatabaseField(columnName = FIELD_UPLOAD_URL) public String uploadUrl;
    @DatabaseField(columnName = FIELD_EXT) public String extension;
    @DatabaseField(columnName = FIELD_MEDIA_TYPE) public int mediaType;
    @DatabaseField(columnName = FIELD_UPLOAD_TYPE) public int uploadType;
    @DatabaseField(columnName = FIELD_LAST_MODIFIED) public long lastModified;

    public int iconRes;
    public long uploadedBytes;
    public long startUploadDate;
    @DatabaseField(columnName = FIELD_PROGRESS) public int progress;
    public  boolean canceled = false;
    public int repeatCount = 0;

    /**
     * Deletes the row whose local_id equals id. A SQLException is printed and swallowed, so
     * callers get no sign of failure.
     */
    public void delete() {
        try {
            DatabaseHelper helper = DatabaseHelper.getHelper();
            Dao<FileToUpload, Integer> uploadDao = helper.getDao(FileToUpload.class);
            DeleteBuilder deleteBuilder = uploadDao.deleteBuilder();
            deleteBuilder.where().eq(FIELD_LOCAL_ID, id);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored mediaType to the value sent as MediaType in the sync request. For example,
     * 10 gives 0, 11 gives 1, and any other value, including the 14 that setName can set, gives 2.
     */
    public int getMediaSyncType() {
        if (mediaType == 10) {
            return 0;
        } else if (mediaType == 11) {
            return 1;
        } else {
            return 2;
        }
    }

    public String getName() {
        return name;
    }

    public String getNameNoExt() {
        return nameNoExt;
    }

    /**
     * createOrUpdate inserts or updates the row keyed by id. As in delete, failures are only
     * printed.
     */
    public void save() {
        try {
            DatabaseHelper helper = DatabaseHelper.getHelper();
            Dao<FileToUpload, Integer> uploadDao = helper.getDao(FileToUpload.class);
            uploadDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



    /**
     * Sets name, nameNoExt, extension and mediaType together. name and nameNoExt have no setters
     * of their own, so outside the parcel constructor this is the only way to change them.
     */
    public void setName(String name, Uri uri) {
        this.name = StringHelper.getCleanFileName(name, false);
        // nameNoExt is taken from the cleaned name before any extension is appended below.
        this.nameNoExt = FileUtil.getFileNameWithoutExt(this.name);
        String fileExt = FileUtil.getFileExtension(this.name);
        // With no extension in the name, the extension comes from the URI and is appended to the
        // name, and mediaType is fixed at 14 instead of being detected. For example, a cleaned
        // name report becomes report.pdf if the URI yields pdf.
        if (fileExt == null) {
            this.extension = FileUtil.getExtension(uri);
            this.name = this.name + "." + this.extension;
            this.mediaType = 14;
        } else {
            // A found extension is cleaned and lower-cased before detection, so on this path the
            // stored extension is lower case.
            this.extension = StringHelper.getCleanFileExtension(fileExt).toLowerCase();
            this.mediaType = FileUtil.detectUploadFileType(this.extension);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor field for field. A null
     * state is written as -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.nameNoExt);
        dest.writeLong(this.size);
        dest.writeString(this.folderId);
        dest.writeString(this.crc);
        dest.writeString(this.uriString);
        dest.writeInt(this.state == null ? -1 : this.state.ordinal());
        dest.writeInt(this.priorityQueue);
        dest.writeString(this.uploadUrl);
        dest.writeString(this.extension);
        dest.writeInt(this.mediaType);
        dest.writeInt(this.uploadType);
        dest.writeLong(this.lastModified);
        dest.writeInt(this.iconRes);
        dest.writeLong(this.uploadedBytes);
        dest.writeLong(this.startUploadDate);
        dest.writeInt(this.progress);
        dest.writeByte(this.canceled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.repeatCount);
    }

    protected FileToUpload(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.nameNoExt = in.readString();
        this.size = in.readLong();
        this.folderId = in.readString();
        this.crc = in.readString();
        this.uriString = in.readString();
        int tmpState = in.readInt();
        // -1 restores null. Any other value indexes State.values(), so the result depends on the
        // enum order being the same as when the value was written.
        this.state = tmpState == -1 ? null : State.values()[tmpState];
        this.priorityQueue = in.readInt();
        this.uploadUrl = in.readString();
        this.extension = in.readString();
        this.mediaType = in.readInt();
        this.uploadType = in.readInt();
        this.lastModified = in.readLong();
        this.iconRes = in.readInt();
        this.uploadedBytes = in.readLong();
        this.startUploadDate = in.readLong();
        this.progress = in.readInt();
        this.canceled = in.readByte() != 0;
        this.repeatCount = in.readInt();
    }

    public static final Creator<FileToUpload> CREATOR = new Creator<FileToUpload>() {
        @Override
        public FileToUpload createFromParcel(Parcel source) {
            return new FileToUpload(source);
        }

        @Override
        public FileToUpload[] newArray(int size) {
            return new FileToUpload[size];
        }
    };

    /**
     * ORMLite needs a no-argument constructor to build the objects it reads. Every field keeps its
     * default value.
     */
    public FileToUpload() {

    }

    /**
     * Ordering used by the PriorityQueue in UploadQueue. It returns -1 when this priorityQueue is
     * greater than the other's, 1 when it is smaller, and 0 when they are equal.
     */
    @Override
    public int compareTo(FileToUpload f) {
        // Example: when this.priorityQueue is 5 and f.priorityQueue is 3 the result is -1, so this
        // file sorts ahead of f and UploadQueue polls it first.
        if (f.priorityQueue > priorityQueue) {
            return 1;
        } else if (f.priorityQueue < priorityQueue) {
            return -1;
        } else {
            return 0;
        }
    }
}
