/*
 * A local file record that extends FileListItem. It adds the file's path, a download State, a
 * start date, an opened flag, an error code and a download file name. ORMLite stores the record in
 * the orm_files table, and save and delete go through the DAO from DatabaseHelper. The same record
 * can also be passed in a Parcel. Most setters return this so calls can be chained, and
 * setMediaType also picks the icon id from the media type.
 */
package com.talrovel.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.talrovel.adapters.IconsAdapter;
import com.talrovel.enums.MediaType;
import com.talrovel.utils.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;

/**
 * The column-name constants below match the DatabaseField annotations, so queries can refer to
 * columns by name.
 */
@DatabaseTable(tableName = LocalFile.TABLE_NAME)
public class LocalFile extends FileListItem implements Parcelable{

	public static final String TABLE_NAME = "orm_files";
	public static final String PATH = "path";
	public static final String STATE = "state";
	public static final String DOWNLOAD_START_DATE = "download_start_date";
	public static final String WAS_OPENED = "were_opened";
	public static final String DOWNLOAD_ERROR = "error_type";
	public static final String DOWNLOAD_FILE_NAME = "download_file_name";

	/**
	 * Each state carries an int code, and setState(int) looks states up by that code. Parcels
	 * store the ordinal instead. The codes 0 to 4 currently equal the ordinals, so keep the two in
	 * step when adding or reordering states.
	 */
	public enum State{
		Downloaded(0),Downloading(1),Paused(2),Error(3),Pending(4);

		private final int mState;

		State(int state) {
			mState = state;
		}

		public int getState(){
			return mState;
		}
	}

	@DatabaseField(columnName = PATH)
	public String path;

	@DatabaseField(columnName = STATE)
	public State state;

	@DatabaseField(columnName=DOWNLOAD_START_DATE)
	public long startDownloadDate;

	@DatabaseField(columnName = WAS_OPENED)
	public boolean opened;

	/**
	 * Has no DatabaseField annotation, so save does not store it. It lives only in memory and in
	 * parcels.
	 */
	public int percentage;

	@DatabaseField(columnName = DOWNLOAD_ERROR)
	public int downloadError;
	
	@DatabaseField(columnName = DOWNLOAD_FILE_NAME)
	public String downloadFileName;

	public LocalFile() {}

    /**
     * Deletes every row whose file_id column equals this item's fileId. A SQLException is printed
     * and not rethrown, so the caller cannot tell whether the delete worked.
     */
    public void delete() {
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getHelper();
            DeleteBuilder<LocalFile, ?> deleteBuilder = databaseHelper.getDao(LocalFile.class).deleteBuilder();
            deleteBuilder.where().eq("file_id", fileId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

	public File getFile() {
		if (getFullPath() == null) {
			return null;
		} else {
			return new File(getFullPath());
		}
	}

	public String getFullPath(){
		return path;
	}

	public String getPath(){
		return path;
	}

	public int getPercentage() {
		return percentage;
	}

	public State getState(){
		return state;
	}

	public int getDownloadError() {
		return downloadError;
	}

	public String getDownloadFileName() {
		return downloadFileName;
	}

	public void setDownloadError(int downloadError) {
		this.downloadError = downloadError;
	}

	public void setDownloadFileName(String downloadFileName) {
		this.downloadFileName = downloadFileName;
	}

	public void setStartDownloadDate(long startDownloadDate) {
		this.startDownloadDate = startDownloadDate;
	}

	/**
	 * An expiration date that is null or has time 0 means the URL never expires. Otherwise the URL
	 * counts as expired when the date is not after now, so a date equal to the current moment is
	 * already expired.
	 */
	public boolean hasUrlExpired() {
		return getExpirationDate() != null && getExpirationDate().getTime() != 0 && !getExpirationDate().after(new Date());
	}

	/**
	 * createOrUpdate inserts a new row or updates the existing one by id. Errors are printed and
	 * not rethrown.
	 */
	public void save(){
		try {
			DatabaseHelper databaseHelper = DatabaseHelper.getHelper();
			Dao<LocalFile, Integer> localFilesDao = databaseHelper.getDao(LocalFile.class);
			localFilesDao.createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public LocalFile setFileUrl(String url){
		setNewFileUrl(url);
		return this;
	}

	public LocalFile setMediaType(int mediaTypeId){
		// Matches the id against MediaType.getId through convertMediaType.
		return setMediaType(convertMediaType(mediaTypeId));
	}

	public LocalFile setMediaType(MediaType mediaType) {
		setNewMediaType(mediaType);
		String type = null;
		// The label chosen here is passed to IconsAdapter.getIconId. Any media type not listed
		// leaves the label null.
		switch (getMediaType()) {
			case IMAGE:
			case ANIMATED_GIF:
				type = "Image";
				break;
			case VIDEO:
				type = "Video";
				break;
			case MUSIC:
				type = "Music";
				break;
			case APPLICATION:
				type = "Application";
				break;
			case DOCUMENT:
				type = "Document";
				break;
			case ARCHIVE:
				type = "Archive";
				break;
			case UNDEFINED:
				type = "Undefined";
				break;
		}
		setIconId(IconsAdapter.getIconId(type));
		return this;
	}

	public LocalFile setName(String name){
		setFileName(name);
		return this;
	}

	public LocalFile setPath(String path){
		this.path = path;
		return this;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public LocalFile setState(State state){
		this.state = state;
		return this;
	}

	/**
	 * Searches the states linearly by their int code, not their ordinal. A value with no match,
	 * such as 7, sets state to null.
	 */
	public LocalFile setState(int stateValue){
		State newState = null;
		for (State s : State.values()) {
			if (s.getState() == stateValue){
				newState = s;
				break;
			}
		}
		this.state = newState;
		return this;
	}
	
	public LocalFile setThumbnailUrl(String thumnailUrl){
		setThumbUrl(thumnailUrl);
		return this;
	}

	public LocalFile setWasOpened(boolean isOpened){
		this.opened = isOpened;
		return this;
	}

	@Override
	public String toString(){
		return "LocalFileItem="
				+" id:"+getFileId()
				+" name:"+getFileName()
				+" ext:"+getFileExtension()
				+" state:"+state;
	}

	public boolean wasOpened(){
		return opened;
	}

	/**
	 * Returns the first MediaType whose getId equals the given id, or null when none matches.
	 */
	private MediaType convertMediaType (int mediaTypeId){
		MediaType moType = null;
		for (MediaType mt : MediaType.values()) {
				if (mt.getId() == mediaTypeId){
					moType = mt;
					break;
				}
			}
		return moType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass fields are written first and these are appended after them. The Parcel
		// constructor reads them back in the same order.
		super.writeToParcel(dest, flags);
		dest.writeString(this.path);
		// Written as the ordinal, with -1 for null, which matches the decoding in the Parcel
		// constructor.
		dest.writeInt(this.state == null ? -1 : this.state.ordinal());
		dest.writeInt(this.percentage);
		dest.writeByte(this.opened ? (byte) 1 : (byte) 0);
		dest.writeInt(this.downloadError);
		dest.writeString(this.downloadFileName);
		dest.writeInt(this.localFileId);
	}

	/**
	 * Only CREATOR uses this constructor. It must call super(in) first so the parent's fields are
	 * read before this class's fields.
	 */
	private LocalFile(Parcel in) {
		super(in);
		this.path = in.readString();
		int tmpState = in.readInt();
		this.state = tmpState == -1 ? null : State.values()[tmpState];
		this.percentage = in.readInt();
		this.opened = in.readByte() != 0;
		this.downloadError = in.readInt();
		this.downloadFileName = in.readString();
		this.localFileId = in.readInt();
	}

	public static final Creator<LocalFile> CREATOR = new Creator<LocalFile>() {
		@Override
		public LocalFile createFromParcel(Parcel source) {
			return new LocalFile(source);
		}

		@Override
		public LocalFile[] newArray(int size) {
			return new LocalFile[size];
		}
	};
}
