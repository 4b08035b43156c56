/*
 * The common row for remote and downloaded files: public fields double as ORMLite columns for the
 * local-file table, and the same fields are written to a Parcel so rows can pass between screens.
 * itemType decides whether a row is a file, a folder or the back row, and isFile and
 * isPreviewSupported build on it. Subclasses extend the parcel layout by writing and reading their
 * own fields after these.
 */
package com.talrovel.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.talrovel.enums.MediaType;
import com.talrovel.utils.MemoryUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * One row of a file list: a remote file or folder (DownloadListItem) or a downloaded file
 * (LocalFile). Item types: 0 file, 3 folder, 5 the "back to parent" row. The columns below are
 * stored in LocalFile's table.
 */
public class FileListItem implements Parcelable {

	/**
	 * Compared against itemType; isFile checks only the first.
	 */
	public static final int ITEM_TYPE_FILE = 0;
	public static final int ITEM_TYPE_FOLDER = 3;
	public static final int ITEM_TYPE_BACK = 5;

	/**
	 * Assigned by the database when a row is inserted.
	 */
	@DatabaseField(columnName = "local_file_id", generatedId = true)
	public int localFileId;

	@DatabaseField(columnName = "file_id")
	public long fileId;

	@DatabaseField(columnName = "file_name")
	public String fileName;

	@DatabaseField(columnName = "file_extension")
	public String fileExtension;

	@DatabaseField(columnName = "file_size")
	public long fileSizeInBytes;

	@DatabaseField(columnName = "thumb_url")
	public String thumbUrl;

	@DatabaseField(columnName = "small_thumb_url")
	public String smallThumbUrl;

	@DatabaseField(columnName = "file_url")
	public String fileUrl;

	@DatabaseField(columnName = "expiration_date")
	public Date expirationDate;

	@DatabaseField(columnName = "icon_id")
	public int iconId;

	/**
	 * Stored as an integer by ORMLite's ENUM_INTEGER type, so reordering MediaType constants would
	 * change what stored rows read back as; the parcel code also relies on that order.
	 */
	@DatabaseField(columnName = "media_type_b", dataType = DataType.ENUM_INTEGER)
	public MediaType mediaType = MediaType.UNDEFINED;

	@DatabaseField(columnName = "download_to_folder")
	public boolean downloadToFolder;

	@DatabaseField(columnName = "folder_name")
	public String folderName;

	/**
	 * Not a column, unlike the fields above; only constructors and the parcel set it.
	 */
	protected int itemType = ITEM_TYPE_FILE;

	/**
	 * Used by ORMLite and subclasses; every field keeps its default, so the row is a file with
	 * UNDEFINED media type.
	 */
	public FileListItem() {
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Name and extension, e.g. "photo.jpg"; a missing extension gives the name alone.
	 */
	public String getFileFullName() {
		if (fileExtension == null || fileExtension.isEmpty()) {
			return fileName;
		}
		return fileName + "." + fileExtension;
	}

	public long getFileId() {
		return fileId;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Human readable size, e.g. "1.5 MB".
	 */
	public String getFileSize() {
		// Formatting is left to MemoryUtils; the raw count stays in fileSizeInBytes.
		return MemoryUtils.convertBytesToStringRepresentation(fileSizeInBytes);
	}

	public long getFileSizeInBytes() {
		return fileSizeInBytes;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public String getFolderName() {
		return folderName;
	}

	public int getIconId() {
		return iconId;
	}

	public int getItemType() {
		return itemType;
	}

	public int getLocalFileId() {
		return localFileId;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public String getSmallThumbUrl() {
		return smallThumbUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public boolean isDownloadToFolder() {
		return downloadToFolder;
	}

	public boolean isFile() {
		return itemType == ITEM_TYPE_FILE;
	}

	/**
	 * Files that the media screens can show: images, gifs, video and music.
	 */
	public boolean isPreviewSupported() {
		// The null check comes first because a switch on a null enum throws; a folder row gives
		// false whatever its media type.
		if (!isFile() || mediaType == null) {
			return false;
		}
		// Any other type, including UNDEFINED, gives false.
		switch (mediaType) {
			case IMAGE:
			case ANIMATED_GIF:
			case VIDEO:
			case MUSIC:
				return true;
			default:
				return false;
		}
	}

	public void setDownloadToFolder(boolean downloadToFolder) {
		this.downloadToFolder = downloadToFolder;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSizeInBytes(long fileSizeInBytes) {
		this.fileSizeInBytes = fileSizeInBytes;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public void setNewFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public void setNewMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public void setSmallThumbUrl(String smallThumbUrl) {
		this.smallThumbUrl = smallThumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so 0.
		return 0;
	}

	/**
	 * Subclasses write their own fields after these and read them after super(in).
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is the wire format: the Parcel constructor reads the same thirteen values
		// in the same order.
		dest.writeLong(this.fileId);
		dest.writeString(this.fileName);
		dest.writeString(this.fileExtension);
		dest.writeLong(this.fileSizeInBytes);
		dest.writeString(this.thumbUrl);
		dest.writeString(this.smallThumbUrl);
		dest.writeString(this.fileUrl);
		// A null date is written as -1 and read back as null.
		dest.writeLong(this.expirationDate == null ? -1 : this.expirationDate.getTime());
		dest.writeInt(this.iconId);
		// The enum travels as its ordinal, -1 for null; e.g. ordinal 2 reads back as
		// MediaType.values()[2].
		dest.writeInt(this.mediaType == null ? -1 : this.mediaType.ordinal());
		// Boolean as one byte, 1 or 0.
		dest.writeByte(this.downloadToFolder ? (byte) 1 : (byte) 0);
		dest.writeString(this.folderName);
		dest.writeInt(this.itemType);
	}

	protected FileListItem(Parcel in) {
		this.fileId = in.readLong();
		this.fileName = in.readString();
		this.fileExtension = in.readString();
		this.fileSizeInBytes = in.readLong();
		this.thumbUrl = in.readString();
		this.smallThumbUrl = in.readString();
		this.fileUrl = in.readString();
		long tmpExpirationDate = in.readLong();
		this.expirationDate = tmpExpirationDate == -1 ? null : new Date(tmpExpirationDate);
		this.iconId = in.readInt();
		int tmpMediaType = in.readInt();
		// Indexes values() directly, so writer and reader need the same MediaType order.
		this.mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
		this.downloadToFolder = in.readByte() != 0;
		this.folderName = in.readString();
		// Read last, matching the last write above, so subclass fields start right after it.
		this.itemType = in.readInt();
	}
}
