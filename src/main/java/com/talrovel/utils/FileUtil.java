/*
 * Static helpers for files and URIs: they sort an extension into one of the upload type codes,
 * read names and extensions from file and content URIs, build and bump "(n)" name suffixes, and
 * share a LocalFile through a chooser intent. A lazily created single instance adds two instance
 * helpers: a synchronized search for an unused file name, which calls incrementFileName until no
 * file exists, and a CRC32 checksum of a file as hex text. Sharing turns the file path into a
 * FileProvider URI on API 24 and later before building the intent.
 */
package com.talrovel.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.talrovel.Application;
import com.talrovel.helpers.StringHelper;
import com.talrovel.models.LocalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class FileUtil {

	/**
	 * Declarations types of upload files
	 */
	public static final int UPLOAD_FILE_TYPE_IMAGE = 10;
	public static final int UPLOAD_FILE_TYPE_VIDEO = 11;
	public static final int UPLOAD_FILE_TYPE_AUDIO = 12;
	public static final int UPLOAD_FILE_TYPE_DOCUMENT = 13;
	public static final int UPLOAD_FILE_TYPE_GENERAL = 14;

	private static FileUtil mFileUtil;

	private FileUtil() {
	}

	/**
	 * Detect types of upload files
	 */
	public static int detectUploadFileType(String file_extension) {

		// Matching is exact and case-sensitive against bare forms, so "jpg" matches but "JPG" or
		// ".jpg" falls through to the general type.
		String[] image_file_extension = {"jpg", "jpeg", "tiff", "gif", "bmp", "png"};
		String[] video_file_extension = {"webm", "mkv", "flv", "vob", "ogg", "ogv", "avi", "mov", "wmv", "rmvb", "asf", "amv", "mp4", "m4p", "m4v", "mpg", "mpeg", "3gp"};
		String[] audio_file_extension = {"aac", "aa", "aax", "act", "aiff", "amr", "au", "m4a", "m4b", "mp3", "mpc", "ogg", "oga", "rm", "vox", "wma", "webm"};
		String[] document_file_extension = {"pdf", "doc", "docx", "ppt", "pptx", "pub", "rtf", "odt"};

		for (int i = 0; i < image_file_extension.length; i++) {
			if (file_extension.equals(image_file_extension[i])) {
				return UPLOAD_FILE_TYPE_IMAGE;
			}
		}

		// The order of the loops matters: "ogg" and "webm" appear in both the video and audio
		// lists, and because video is checked first they always give UPLOAD_FILE_TYPE_VIDEO.
		for (int i = 0; i < video_file_extension.length; i++) {
			if (file_extension.equals(video_file_extension[i])) {
				return UPLOAD_FILE_TYPE_VIDEO;
			}
		}

		for (int i = 0; i < audio_file_extension.length; i++) {
			if (file_extension.equals(audio_file_extension[i])) {
				return UPLOAD_FILE_TYPE_AUDIO;
			}
		}

		for (int i = 0; i < document_file_extension.length; i++) {
			if (file_extension.equals(document_file_extension[i])) {
				return UPLOAD_FILE_TYPE_DOCUMENT;
			}
		}

		// Any unmatched value, including an empty string, ends here; a null extension throws at
		// the first equals call.
		return UPLOAD_FILE_TYPE_GENERAL;
	}

	/**
	 * Send system broadcast to scan given content.
	 */
	public static void galleryAddContent(Context context, Uri content_uri) {
		// Asks the media scanner to index the given uri, so the content can show up in media apps.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(content_uri);
		context.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Return given SAF content uri name
	 */
	public static String getContentName(Context context, Uri uri) {
		// The scheme picks the source: "file" uses the last path segment as is, "content" queries
		// the resolver, and a null or other scheme gives null.
		String scheme = uri.getScheme();

		if (scheme == null) {
			return null;
		}
		else if (scheme.equals("file")) {
			return uri.getLastPathSegment();
		}
		else if (!scheme.equals("content")) {
			return null;
		}

		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		String displayName;
		try {
			if (cursor == null) {
				return null;
			}
			else if (!cursor.moveToFirst()) {
				return null;
			}
			// If the provider has no DISPLAY_NAME column, getColumnIndex gives -1, getString
			// throws, and the catch below returns null.
			displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
		}
		catch (Exception e) {
			e.toString();
			return null;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Only names read from a content provider pass through this cleaning.
		return StringHelper.getCleanFileName(
			displayName,
			true,
			StringHelper.ALLOWED_FILENAME_CHARS);
	}

	/**
	 * Return given URI extension
	 */
	public static String getExtension(Uri uriImage) {
		String extension;

		// The uri must have a scheme, or this line throws; a content uri maps its MIME type to an
		// extension, e.g. "image/jpeg" gives "jpg", and an unknown type gives null.
		if (uriImage.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			//If scheme is a content
			ContentResolver cr = Application.getInstance().getContentResolver();
			final String mimeType = cr.getType(uriImage);
			extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		}
		else {
			//If scheme is a File
			extension = MimeTypeMap.getFileExtensionFromUrl(uriImage.toString());
		}

		return extension;
	}

	/**
	 * Return given file extension
	 */
	public static String getFileExtension(String fileName) {
		if (fileName == null) {
			return null;
		}

		// Unlike getExtension, the result keeps the dot and is lowercased: "Photo.JPG" gives
		// ".jpg", "a.tar.gz" gives ".gz", and a name with no dot gives null.
		int index = fileName.lastIndexOf(".");
		if (index >= 0) {
			return fileName.substring(index).toLowerCase();
		}

		return null;
	}

	/**
	 * Return new file name (append suffix)
	 *
	 * @param baseFileName Base filename.
	 * @param num Unique new number (if 0 - return base file name).
	 */
	public static String getFileName(String baseFileName, int num) {
		if (num == 0) {
			return baseFileName;
		}
		else {
			// The suffix goes after the whole string, e.g. ("report", 2) gives "report(2)", so
			// callers pass the name without its extension.
			return baseFileName + "(" + num + ")";
		}
	}

	/**
	 * Return given filename without extension
	 */
	public static String getFileNameWithoutExt(String fileName) {
		if (fileName == null) {
			return null;
		}

		// Only the last dot is cut: "a.tar.gz" gives "a.tar", and ".nomedia" gives an empty
		// string.
		int index = fileName.lastIndexOf(".");
		if (index >= 0) {
			return fileName.substring(0, index);
		}

		return fileName;
	}

	/**
	 * Return the shared FileUtil instance, creating it if needed.
	 *
	 * @return mFileUtil
	 */
	public static FileUtil getInstance() {
		// Created on first use; this check is not synchronized.
		if (mFileUtil == null) {
			mFileUtil = new FileUtil();
		}
		return mFileUtil;
	}

	/**
	 * Get (file) uri from simple path.
	 */
	private static Uri getUriFromFileproviderPath(Context context, String streamPath) {
		// The authority is the package name plus ".provider"; if FileProvider rejects the path,
		// the raw path is parsed as a uri instead.
		try {
			return FileProvider.getUriForFile(
				context.getApplicationContext(),
				context.getPackageName() + ".provider",
				new File(streamPath));
		}
		catch (Exception e) {
			return Uri.parse(streamPath);
		}
	}

	/**
	 * Replace a trailing "(number)" with "(number+1)", or append "(1)" if there is none.
	 */
	public static String incrementFileName(String inputFileName) {
		// Matches "(", any one character, up to five digits and ")" at the end: "photo(3)" becomes
		// "photo(4)", "photo(12)" becomes "photo(13)", and "photo" becomes "photo(1)".
		Pattern p = Pattern.compile("\\((.\\d{0,5})\\)$");
		Matcher m = p.matcher(inputFileName);
		if (!m.find()) {
			return String.format("%s(%s)", inputFileName, 1);
		}

		int lastNumber = OtherUtils.parseInt(m.group(1), 1);
		String newSuffix = String.format("(%s)", lastNumber + 1);
		p = Pattern.compile("\\((.\\d{0,5})\\)$");
		m = p.matcher(inputFileName);
		// Because the pattern is anchored with $, only the trailing suffix is replaced.
		String ret = m.replaceAll(newSuffix);

		return ret;
	}

	/**
	 * Return true if uri is a "sdk >= 21" saf
	 */
	public static boolean isSAF(Uri uri) {
		String scheme = uri.getScheme();
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
			&& scheme != null
			&& scheme.equals("content");
	}

	/**
	 * Share given file
	 */
	public static void shareLocalFile(Activity context, LocalFile file, String port) {

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		Uri streamUri;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			streamUri = getUriFromFileproviderPath(context, file.path);
		}
		else {
			streamUri = Uri.parse(file.path);
		}
		// getMimeTypeFromExtension expects no leading dot; an unknown extension gives null, and
		// then only the data uri is set.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.fileExtension);
		if (mimeType == null || streamUri == null) {
			sharingIntent.setData(streamUri);
		}
		else {
			sharingIntent.setDataAndType(streamUri, mimeType);
		}
		// The read grant lets the receiving app open the provider uri; port serves as both the
		// subject and the chooser title.
		sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, port);

		// The plain intent is resolved before wrapping it in a chooser, so a device with no
		// handler logs a warning and returns.
		if (sharingIntent.resolveActivity(context.getPackageManager()) == null) {
			Log.w(file.fileName, "Share file disabled");
			return;
		}

		try {
			context.startActivity(Intent.createChooser(sharingIntent, port));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Find a file name in given dir that is not used yet.
	 */
	public synchronized String findUnusedFilename(String dir, String originalName, String extend) {
		boolean failed = true;
		boolean firstAttempt = true;
		String newName = "";

		// Tries originalName first, then "name(1)", "name(2)" and so on until dir + name + "." +
		// extend does not exist; dir is joined directly, so it must end with a separator.
		while (failed) {
			if (firstAttempt) {
				newName = originalName;

				firstAttempt = false;
			}
			failed = false;

			String filePath = dir + newName + "." + extend;
			File checkFile = new File(filePath);

			if (checkFile.exists()) {
				newName = incrementFileName(newName);
				failed = true;
			}
		}

		return newName;
	}

	/**
	 * Get crc of given file.
	 */
	public String getFileCrc(File file) throws IOException {
		// The stream opened here is closed by the overload below.
		return getFileCrc(new FileInputStream(file));
	}

	/**
	 * Get crc of given stream and close it.
	 */
	public String getFileCrc(FileInputStream fis) throws IOException {
		CRC32 crc = new CRC32();
		int cnt;
		byte[] buffer = new byte[65536];
		// Reads in 64 KB chunks until read returns -1; the hex result drops leading zeros, e.g. a
		// CRC of 0x0000ABCD gives "abcd".
		while ((cnt = fis.read(buffer)) > 0) {
			crc.update(buffer, 0, cnt);
		}

		fis.close();
		return Long.toHexString(crc.getValue());
	}

}
