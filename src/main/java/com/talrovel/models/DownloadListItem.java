/*
 * Extends the shared list row with the remote-only fields: folder ids, owner, source account,
 * stream link and access flags. fromFolderDownloadFile makes a file row from a Gson file, and
 * parseTreeRequest builds a whole tree page by making folder rows itself and file rows through
 * that factory, then stamping each with the page's folder and owner. SearchResponseParser fills
 * owner and folder through the setters instead. The object travels between screens as a Parcelable
 * whose extra fields follow the base fields in a fixed order.
 */
package com.talrovel.models;

import android.os.Parcel;

import com.talrovel.adapters.IconsAdapter;
import com.talrovel.enums.MediaType;
import com.talrovel.helpers.StringHelper;
import com.talrovel.modelsgson.FilesFoldersResponse;
import com.talrovel.modelsgson.FolderDownloadFile;

import java.util.ArrayList;

/**
 * A remote file or folder as the lists show it (tree, search, saved files, folder download).
 * Folder rows have no file id (fileId 0), item type 3 and a numeric folder id.
 */
public class DownloadListItem extends FileListItem {

	/**
	 * Chooses which rows parseTreeRequest keeps: ALL both, FILES only files, FOLDERS only folders.
	 */
	public enum TREE_MODE {
		ALL, FILES, FOLDERS
	}

	/**
	 * Set on folder rows by parseTreeRequest and on search results from their "FolderId"; tree
	 * file rows leave it null.
	 */
	private String folderId;
	/**
	 * The listed folder for tree rows; read back through getFolderParentId.
	 */
	private String parentId;
	private String ownerId;
	private String ownerName;
	private boolean forAdult;
	private boolean freeTransfer;
	/**
	 * Chooses the locked icon for folder rows in parseTreeRequest.
	 */
	private boolean hasPassword;
	/**
	 * Comes from the file's IsCopied flag and is what getIsFromOtherUser returns.
	 */
	private boolean copied;
	private String sourceAccountId;
	private String sourceAccountName;
	private String sourceAvatarUrl;
	private String streamUrl;

	/**
	 * The open folder, as the tree hands it to its toolbar menu; its id and name are set after.
	 */
	public DownloadListItem() {
		// Only the type is set; fileId stays 0, as for every folder row.
		this.itemType = ITEM_TYPE_FOLDER;
	}

	/**
	 * A folder-like row (folder, or the type 5 "back" row) showing the given name.
	 */
	public DownloadListItem(int itemType, int iconId, String name) {
		this.itemType = itemType;
		this.iconId = iconId;
		// Stored in folderName, the field folder rows show, not in fileName.
		this.folderName = name;
	}

	public DownloadListItem(int iconId, long fileId, String fileName, String fileExtension, long fileSizeInBytes, boolean isFree, boolean isCopied) {
		this.itemType = ITEM_TYPE_FILE;
		this.iconId = iconId;
		this.fileId = fileId;
		this.fileName = fileName;
		this.fileExtension = fileExtension;
		this.fileSizeInBytes = fileSizeInBytes;
		this.freeTransfer = isFree;
		this.copied = isCopied;
	}

	/**
	 * A file of a folder reply: size at least 1, thumbnails for images, gifs and video, a stream for
	 * video and music.
	 */
	public static DownloadListItem fromFolderDownloadFile(FolderDownloadFile file) {
		// A size of 0 or below becomes 1, e.g. 0 gives 1 while 2048 stays 2048; the icon is chosen
		// from the media type name.
		DownloadListItem item = new DownloadListItem(IconsAdapter.getIconId(file.mediaType),
				file.fileId,
				file.fileName,
				StringHelper.getCleanFileExtension(file.fileType),
				file.size > 0 ? file.size : 1,
				file.isFileFreeForUser,
				file.isCopied);
		item.setMediaType(file.mediaType);
		item.forAdult = file.isForAdult;
		// Without a source account the three source fields stay null.
		if (file.sourceAccount != null) {
			item.setSourceAccountId(file.sourceAccount.id);
			item.setSourceAccountName(file.sourceAccount.name);
			item.setSourceAvatarUrl(file.sourceAccount.avatarUrl);
		}
		// Calling equals on the known name handles a null media type without throwing.
		if (MediaType.IMAGE.getName().equals(file.mediaType) || MediaType.ANIMATED_GIF.getName().equals(file.mediaType)) {
			item.setThumbUrl(file.thumbnailImg);
			item.setSmallThumbUrl(file.smallThumbnailImg);
		}
		else if (MediaType.VIDEO.getName().equals(file.mediaType)) {
			// Video gets a stream link as well as both thumbnails; music gets only the link, and
			// other types neither.
			item.setStreamingUrl(file.streamingUrl);
			item.setThumbUrl(file.thumbnailImg);
			item.setSmallThumbUrl(file.smallThumbnailImg);
		}
		else if (MediaType.MUSIC.getName().equals(file.mediaType)) {
			item.setStreamingUrl(file.streamingUrl);
		}
		return item;
	}

	/**
	 * The rows of one tree page: folders first, then files, as the mode allows. Every row carries
	 * the listed folder as its parent and the tree's owner.
	 */
	public static ArrayList<DownloadListItem> parseTreeRequest(FilesFoldersResponse response, TREE_MODE mode) {
		ArrayList<DownloadListItem> result = new ArrayList<>();
		// Read once, so a reply without an owner gives null owner fields on every row.
		String ownerId = response.owner != null ? response.owner.id : null;
		String ownerName = response.owner != null ? response.owner.name : null;

		// A missing Folders or Files list is treated as empty rather than failing.
		if (mode != TREE_MODE.FILES && response.folders != null) {
			for (FilesFoldersResponse.Folder folder : response.folders) {
				// Example: a folder with hasPassword true gets the locked icon and keeps the flag
				// on its row.
				String iconType = folder.hasPassword ? IconsAdapter.ICON_TYPE_LOCKED : IconsAdapter.ICON_TYPE_FOLDER;
				DownloadListItem item = new DownloadListItem(ITEM_TYPE_FOLDER, IconsAdapter.getIconId(iconType), folder.folderName);
				item.folderId = folder.folderId;
				item.hasPassword = folder.hasPassword;
				item.forAdult = folder.isForAdult;
				// response.folderId is the folder being listed, so its children record it as their
				// parent.
				item.parentId = response.folderId;
				item.ownerId = ownerId;
				item.ownerName = ownerName;
				result.add(item);
			}
		}
		if (mode != TREE_MODE.FOLDERS && response.files != null) {
			for (FolderDownloadFile file : response.files) {
				// File rows get their own fields from the factory, then the same parent and owner
				// as the folders.
				DownloadListItem item = fromFolderDownloadFile(file);
				item.parentId = response.folderId;
				item.ownerId = ownerId;
				item.ownerName = ownerName;
				result.add(item);
			}
		}
		return result;
	}

	public String getFolderId() {
		return folderId;
	}

	/**
	 * The id of the folder that holds this row.
	 */
	public String getFolderParentId() {
		return parentId;
	}

	/**
	 * True for files whose IsCopied flag was set in the reply.
	 */
	public boolean getIsFromOtherUser() {
		return copied;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getSourceAccountId() {
		return sourceAccountId;
	}

	public String getSourceAccountName() {
		return sourceAccountName;
	}

	public String getSourceAvatarUrl() {
		return sourceAvatarUrl;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	/**
	 * Files of another account can be saved to my files; folders cannot.
	 */
	public boolean isCopyable() {
		return isFile();
	}

	public boolean isForAdult() {
		return forAdult;
	}

	public boolean isFreeTransfer() {
		return freeTransfer;
	}

	public boolean isHasPassword() {
		return hasPassword;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	/**
	 * Takes the server's media type name ("Video", "Image", ...); an unknown name gives UNDEFINED.
	 */
	public void setMediaType(String mediaTypeName) {
		// Reset first so a name matching no constant, or null, leaves UNDEFINED rather than the
		// previous value.
		this.mediaType = MediaType.UNDEFINED;
		for (MediaType type : MediaType.values()) {
			if (type.getName().equals(mediaTypeName)) {
				this.mediaType = type;
				break;
			}
		}
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setSourceAccountId(String sourceAccountId) {
		this.sourceAccountId = sourceAccountId;
	}

	public void setSourceAccountName(String sourceAccountName) {
		this.sourceAccountName = sourceAccountName;
	}

	public void setSourceAvatarUrl(String sourceAvatarUrl) {
		this.sourceAvatarUrl = sourceAvatarUrl;
	}

	public void setStreamingUrl(String streamingUrl) {
		this.streamUrl = streamingUrl;
	}

	@Override
	public String toString() {
		return "DownloadListItem= type:" + itemType + " fileId:" + fileId + " name:" + getFileFullName() + " folderId:" + folderId + " folderName:" + folderName;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields first; the Parcel constructor below must read in exactly this order.
		super.writeToParcel(dest, flags);
		dest.writeString(this.folderId);
		dest.writeString(this.parentId);
		dest.writeString(this.ownerId);
		dest.writeString(this.ownerName);
		// Booleans go as one byte each, 1 for true and 0 for false.
		dest.writeByte(this.forAdult ? (byte) 1 : (byte) 0);
		dest.writeByte(this.freeTransfer ? (byte) 1 : (byte) 0);
		dest.writeByte(this.hasPassword ? (byte) 1 : (byte) 0);
		dest.writeByte(this.copied ? (byte) 1 : (byte) 0);
		dest.writeString(this.sourceAccountId);
		dest.writeString(this.sourceAccountName);
		dest.writeString(this.sourceAvatarUrl);
		dest.writeString(this.streamUrl);
	}

	protected DownloadListItem(Parcel in) {
		// Reads the base fields, then this class's fields in the order writeToParcel wrote them; a
		// new field must be added at the same place in both.
		super(in);
		this.folderId = in.readString();
		this.parentId = in.readString();
		this.ownerId = in.readString();
		this.ownerName = in.readString();
		this.forAdult = in.readByte() != 0;
		this.freeTransfer = in.readByte() != 0;
		this.hasPassword = in.readByte() != 0;
		this.copied = in.readByte() != 0;
		this.sourceAccountId = in.readString();
		this.sourceAccountName = in.readString();
		this.sourceAvatarUrl = in.readString();
		this.streamUrl = in.readString();
	}

	/**
	 * Rebuilds a DownloadListItem, so a parceled row keeps its subclass fields.
	 */
	public static final Creator<DownloadListItem> CREATOR = new Creator<DownloadListItem>() {
		@Override
		public DownloadListItem createFromParcel(Parcel source) {
			return new DownloadListItem(source);
		}

		@Override
		public DownloadListItem[] newArray(int size) {
			return new DownloadListItem[size];
		}
	};
}
