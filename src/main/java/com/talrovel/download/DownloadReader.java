package com.talrovel.download;

import androidx.documentfile.provider.DocumentFile;

import com.talrovel.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Writes partial file with "part" inserted in the filename, renamed to the final name when finished.
 * Download may be resumed on an already existing partial file.
 */
@SuppressWarnings("ALL")
public class DownloadReader
{
	/**
	 * Minimum gap in milliseconds between progress callbacks after the first one.
	 */
	private static final int PROGRESS_REFRESH = 900;//less than 1 sec


	/**
	 * Downloads the item and reports the result to the queue callbacks.
	 *
	 * @param queue
	 * @param item
	 */
	public static void doDownload( final DownloadQueue queue, final DownloadQueue.DownloadQueueItem item )
	{
		InputStream inputStream = null;//check if null!

		try
		{
			URL url = new URL( item.url );
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod( "GET" );
			// Redirects are not followed, so a 302 reaches the response check below and is
			// reported as ERROR_URL_INACTIVE.
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setRequestProperty( "User-agent", HttpUtils.getUserAgent() );
			urlConnection.setDoInput( true );
			urlConnection.setRequestProperty( "Connection", "Keep-Alive" );

			DocumentFile partialFile = null;
			String fileNamePart = null;//used only for resuming
			long resumedLength = -1;
			if ( item.fileNameToResume != null )
			{
				// A Range header is sent only when resuming with an existing partial file.
				// Otherwise the whole file is fetched and a new partial file is created.
				fileNamePart = DownloadReader.makeTempName( item.fileNameToResume );
				partialFile = findFile( fileNamePart, item );
				if ( partialFile != null )
				{
					resumedLength = partialFile.length();
					urlConnection.setRequestProperty( "Range", "bytes=" + resumedLength + "-" );//get from server the rest of file only
				}
			}

			urlConnection.connect();

			int response = urlConnection.getResponseCode();//throws IOException

			if ( response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_PARTIAL ) {
				if ( response == HttpURLConnection.HTTP_MOVED_TEMP ) {//when specified url is not active anymore
					queue.callbackError( item.id, DownloadQueue.ERROR_URL_INACTIVE, "Redirect code. Probably url inactive.", partialFile );
				} else {
					queue.callbackError(
							item.id,
							DownloadQueue.ERROR_HTTP_RESPONSE_NOK,// other response than 200
							"Http response code " + response + " " + urlConnection.getResponseMessage(),
							partialFile
					);
				}

			} else {//200 OK - 206 partial
				inputStream = urlConnection.getInputStream();
				if ( inputStream == null ) {
					queue.callbackError( item.id, DownloadQueue.ERROR_READING_STREAM, "Can't read from null input stream.", partialFile );
				} else {
					readIt( queue, item, urlConnection, inputStream, partialFile, resumedLength );
				}
			}

		} catch ( Exception e ) {
			// Any exception, including I/O thrown inside readIt, ends as ERROR_READING_STREAM with
			// no partial file passed.
			queue.callbackError( item.id, DownloadQueue.ERROR_READING_STREAM, e.getClass().getSimpleName() + " " + e.getMessage(), null );

		} finally {
			if ( inputStream != null ) {
				try { inputStream.close(); } catch ( Exception e ) { e.printStackTrace(); }
			}
		}
	}


	/**
	 * Tries the exact name, then the name with its extension repeated, e.g. "a.part.dwg" then
	 * "a.part.dwg.dwg". Names without a dot get only the first try.
	 */
	private static DocumentFile findFile( String name, DownloadQueue.DownloadQueueItem item )
	{
		DocumentFile probablyTempFile = item.path.findFile( name );
		if ( probablyTempFile != null ) {
			return probablyTempFile;
		}

		int lastDot = name.lastIndexOf(".");
		if ( lastDot == -1 ) {
			return null;
		}

		String probableFilenamePart2 = name + name.substring( lastDot, name.length() );// adg.dwg.dwg - this is the name to find instead
		DocumentFile suspectFile2 = item.path.findFile(probableFilenamePart2);
		if ( suspectFile2 != null ) {
			return suspectFile2;
		}

		return null;
	}


	/**
	 * Gets the file name quoted in the Content-Disposition header.
	 *
	 * @param urlConnection
	 * @return
	 */
	private static String findNameFromResponse(HttpURLConnection urlConnection)
	{
		// Takes the text between the first and last double quote, e.g. attachment;
		// filename="a.pdf" gives a.pdf. No quotes, or nothing between them, gives null.
		String name = null;
		String s = urlConnection.getHeaderField("Content-Disposition");
		if ( s == null ) {
			return null;
		}
		int index = s.indexOf('\"');
		int lastIndex = s.lastIndexOf('\"');
		if ( index != -1 && lastIndex != -1 && lastIndex > index+1 ) {
			name = s.substring(index + 1, lastIndex);
		}

		return name;
	}


	/**
	 * Appends (1), (2) and so on before the extension until neither the name nor its temp name
	 * exists, e.g. a.dwg, a(1).dwg, a(2).dwg. Without a dot: a, a(1). Loops until a free name is
	 * found.
	 */
	private static String findNotTakenFileName( String fileName, DocumentFile rootFolder )
	{
		//neither the final file nor its partial file may exist under the returned name

		int startSuffixNumber = 0;

		//extract suffix
		int fileSuffixIndex = fileName.lastIndexOf('.');
		String fileNamePart = "";
		String fileSuffix = "";
		if ( fileSuffixIndex != -1 ) {//if any
			fileNamePart = fileName.substring( 0, fileSuffixIndex);
			fileSuffix = fileName.substring(fileSuffixIndex);
		} else {
			fileNamePart = fileName;
		}

		while ( true )
		{
			//check is name existing
			if ( rootFolder.findFile( fileName ) == null && rootFolder.findFile( makeTempName(fileName) ) == null ) {
				break;
			}

			//make the new file name suggestion
			startSuffixNumber += 1;

			//add the suffix
			fileName = fileNamePart + "(" + startSuffixNumber + ")" + fileSuffix;//add to the end of name part
		}//reached filename not occupied

		return fileName;
	}


	/**
	 * Returns the content length, falling back to the raw header when getContentLength() doesn't give it; -1 if unknown.
	 * @param urlConnection
	 * @return
	 */
	private static long getContentLength(HttpURLConnection urlConnection)
	{
		// getContentLength() returns an int and gives -1 when the length is missing or too large
		// for an int, so the header is parsed again as a long.
		int contentLength = urlConnection.getContentLength();
		if ( contentLength > -1 ) {
			return contentLength;
		}
		List< String > values = urlConnection.getHeaderFields().get( "content-Length" );
		if ( values == null ) {
			return -1;
		} else {
			if ( values.isEmpty() ) {
				return -1;
			}
			try {
				String val = values.get(0);
				if ( val == null ) {
					return -1;
				} else {
					return Long.parseLong( val );
				}
			} catch ( Exception e ) {
				// A value that doesn't parse counts as unknown.
				return -1;
			}
		}
	}


	/**
	 * Inserts "part" before the extension, e.g. a.dwg gives a.part.dwg. A name without a dot gets
	 * a prefix instead, e.g. a gives part.a. cancel and doDownload use the same mapping to find
	 * partial files.
	 */
	public static String makeTempName( String s )
	{
		int lastDot = s.lastIndexOf(".");
		if ( lastDot == -1 ) {
			return "part." + s;
		}

		return s.substring(0, lastDot+1) + "part" + s.substring( lastDot, s.length() );
	}


	/**
	 * Writes the response into the partial file and renames it to the final name when done.
	 *
	 * @param queue
	 * @param item
	 * @param urlConnection
	 * @param inputStream
	 * @param partialFile
	 * @param resumedLength
	 * @throws IOException
	 */
	private static void readIt(
			final DownloadQueue queue,
			final DownloadQueue.DownloadQueueItem item,
			final HttpURLConnection urlConnection,
			final InputStream inputStream,
			DocumentFile partialFile,
			long resumedLength) throws IOException
	{
		long contentLength = getContentLength(urlConnection);

		// An unknown length is reported as an inactive URL, and nothing is written.
		if ( contentLength < 0 )
		{
			queue.callbackError( item.id, DownloadQueue.ERROR_URL_INACTIVE, "Url inactive", null );
			return;
		}

		String suggestedNameInPost = null;
		String finalMimeType = null;
		float all;

		if ( partialFile == null )
		{
			finalMimeType = urlConnection.getContentType() != null ? urlConnection.getContentType() : "application/octet-stream";
			suggestedNameInPost = findNameFromResponse( urlConnection );
			if ( suggestedNameInPost == null || suggestedNameInPost.length() == 0 ) {
				queue.callbackError( item.id, DownloadQueue.ERROR_OTHER, "Can't get name of file to download", null );
				return;
			}

			// The partial file gets a free name, which the listener gets as the name to resume
			// with; the final rename tries the suggested name first.
			String temp = findNotTakenFileName( suggestedNameInPost, item.path );
			String partialFileCreateName = makeTempName( temp );

			partialFile = item.path.createFile(finalMimeType, partialFileCreateName);

			if ( partialFile == null ) {//failed to create file
				queue.callbackError( item.id, DownloadQueue.ERROR_WRITING_STREAM, "Can't create new file", null );
				return;
			}
			queue.callbackStarted(item.id, partialFile, temp);
			all = 0.0F;

		} else {
			suggestedNameInPost = item.fileNameToResume;
			all = urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? partialFile.length() : 0.0F;//a 200 answer carries the whole body, so start over
			// A 206 length covers only the remaining bytes, e.g. 400 on disk plus 600 remaining
			// gives 1000, so progress starts at 0.4.
			contentLength = (long) ( contentLength + all );//total size includes the already downloaded part
			queue.callbackStarted(item.id, partialFile, suggestedNameInPost);//resumed

		}

		// "w" truncates the file, while "wa" keeps the bytes already in the partial file.
		String mode = all > 0.0F ? "wa" : "w";//append when resuming a non-empty partial file

		OutputStream output = null;
		try {
			output = queue.getContext().getContentResolver().openOutputStream(partialFile.getUri(), mode);
		} catch(Exception e) {
			e.printStackTrace();
		}

		if ( output == null ) {
			queue.callbackError( item.id, DownloadQueue.ERROR_WRITING_STREAM, "Can't open output stream", partialFile );
			return;
		}

		byte data[] = new byte[1024];
		long lastUpdateTimeMs = 0;
		{
			int bytesRead;

			// Pause, cancel and stop take effect between chunks of up to 1024 bytes.
			while( ( bytesRead = inputStream.read(data) ) != -1 && !queue.isStopped() && !item.paused && !item.cancelled )
			{
				all += bytesRead;
				try {
					output.write( data, 0, bytesRead );

				} catch( Exception e ) {
					queue.callbackError( item.id, DownloadQueue.ERROR_WRITING_STREAM, e.getClass().getSimpleName() + " " + e.getMessage(), partialFile );

					// The error is already reported. The flag skips the rename and any further
					// callback below.
					item.internalWritingError = true;
					break;
				}
				// A zero length skips progress reporting, which avoids a division by zero.
				if ( contentLength > 0 )
				{
					// The first chunk reports at once. Later reports wait more than
					// PROGRESS_REFRESH ms.
					if ( lastUpdateTimeMs == 0 )//first try
					{
						queue.callbackProgress(item.id, all / contentLength);
						lastUpdateTimeMs = System.currentTimeMillis();

					} else if ( System.currentTimeMillis() - lastUpdateTimeMs > PROGRESS_REFRESH ) {
						queue.callbackProgress(item.id, all / contentLength);
						lastUpdateTimeMs = System.currentTimeMillis();

					}
				}
			}

		}

		try
		{
			output.close();

		} catch( Exception e ) {
			e.printStackTrace();
		}

		// A stopped queue gets no callback and keeps the partial file for a later resume.
		if ( queue.isStopped() ) {
			return;//don't clean partial
		}

		if ( item.cancelled ) {
			partialFile.delete();//have to do that by hand
			queue.callbackCancelled(item.id);
			return;
		}
		if ( item.paused ) {
			//don't clean partial
			queue.callbackPaused(item.id);
			return;
		}
		if ( item.internalWritingError ) {
			return;//don't clean partial when writing error
		}

		String fileDesirableNameToRenameTo = suggestedNameInPost;

		// Renaming to the suggested name drops the part marker. If that fails, one free numbered
		// name is tried once.
		boolean wasRenamed = partialFile.renameTo( fileDesirableNameToRenameTo );

		if ( ! wasRenamed )
		{//the name is taken, so look for a free one and try again
			String finalPartVersion = findNotTakenFileName(fileDesirableNameToRenameTo, item.path);
			wasRenamed = partialFile.renameTo( finalPartVersion );
			if ( ! wasRenamed )//still rename not working
			{
				queue.callbackError( item.id, DownloadQueue.ERROR_WRITING_STREAM, "Failed final renaming file", partialFile );
				return;
			}
		}

		queue.callbackSuccess(item.id, partialFile);
	}

}
