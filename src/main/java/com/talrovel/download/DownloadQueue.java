package com.talrovel.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.talrovel.Application;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queue, that manages downloading specified files.
 *
 * Assumes that if filename to resume is present, then temp file is present too.
 */
@SuppressWarnings("ALL")
public class DownloadQueue
{
	public static final int ERROR_HTTP_RESPONSE_NOK = 1;
	public static final int ERROR_READING_STREAM = 2;
	public static final int ERROR_WRITING_STREAM = 3;
	public static final int ERROR_DEST_FOLDER_NO_EXISTS = 4;
	public static final int ERROR_DEST_FOLDER_CAN_NOT_WRITE = 5;
	public static final int ERROR_OTHER = 6;
	public static final int ERROR_NOT_FOUND = 7;
	public static final int ERROR_URL_INACTIVE = 8;
	public static final int ERROR_URL_OBSOLETED = 9;

	private static final String TAG = DownloadQueue.class.getSimpleName();
	/**
	 * At most this many items sit in downloading at once. checkQueue starts nothing more until a
	 * callback removes one.
	 */
	public static final int MAX_JOBS = 2;

	/**
	 * Listener notified on the UI thread about the state of the downloaded items.
	 */
	public interface FileDownloadCallback
	{
		void started(final String id, final DocumentFile filePart, final String fileDesiredName);
		void progress(final String id, float percentage);
		void finished(final String id, final DocumentFile documentFile);
		void paused(final String id);
		void error(
						final String id,
						final int errorCode,//DownloadQueue.ERROR_READING_STREAM
						final String errorMsg,
						final DocumentFile documentFilePart);
	}

	/**
	 * used to be able to pause/resume (cancel to cleanup) already downloading items from the currently downloading list
	 */
	public static class DownloadQueueItem
	{
		public boolean paused = false;
		public boolean cancelled = false;
		public String id;
		public String url;
		public DocumentFile path;
		public String fileNameToResume = null;
		public boolean internalWritingError = false;
		public long sizeInBytes;
	}


	private ExecutorService requestExecutor;
	/**
	 * Insertion order makes checkQueue start the oldest waiting item first.
	 */
	private LinkedHashMap<String, DownloadQueueItem> queue;
	private HashMap<String, DownloadQueueItem> downloading;//hash map - has no relative order to items that don't matter

	private Context ctx;
	private Handler handler;
	private DownloadQueue.FileDownloadCallback listener;


	private boolean stopped = false;
	private boolean pauseAll = false;


	/**
	 * Must be created on the main thread. new Handler() binds to the calling thread's Looper, so
	 * every listener callback is posted to that thread.
	 */
	public DownloadQueue( DownloadQueue.FileDownloadCallback listener )
	{
		//used in listener callbacks. DO NOT ALLOW to use callbacks if Handler wasn't initialized in UIthread
		if ( Looper.getMainLooper().getThread() != Thread.currentThread() ) {
			throw new RuntimeException( "Should init " + DownloadQueue.class.getSimpleName() + " from UI thread" );
		}

		this.ctx = Application.getInstance().getApplicationContext();
		this.listener = listener;
		this.handler = new Handler();
		requestExecutor = Executors.newFixedThreadPool( 3 );

		this.queue = new LinkedHashMap<>();
		this.downloading = new HashMap<>();
	}


	/**
	 * Callbacks to the listener, posted to the UI thread:
	 */
	public void callbackCancelled( final String id )
	{
		// Every terminal callback removes the item before checkQueue, so the freed slot lets the
		// next waiting item start.
		synchronized( downloading ) {
			downloading.remove(id);
		}
		checkQueue();
		//callback is not thrown
	}

	/**
	 * Called from the download thread. The listener runs later on the main thread, possibly after
	 * the next item has already started.
	 */
	public void callbackError(final String id, final int errorCode, final String errorMsg, final DocumentFile documentFilePart )
	{
		synchronized( downloading ) {
			downloading.remove(id);
		}
		checkQueue();

		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( listener != null ) {
					listener.error(id, errorCode, errorMsg, documentFilePart);
				}
			}
		});
	}

	public void callbackPaused( final String id )
	{
		synchronized( downloading ) {
			downloading.remove(id);
		}
		checkQueue();

		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( listener != null ) {
					listener.paused( id );
				}
			}
		});
	}

	/**
	 * Progress and start callbacks only post to the listener and leave both maps unchanged.
	 */
	public void callbackProgress(final String id, final float percents )
	{
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( listener != null ) {
					listener.progress( id, percents );
				}
			}
		});
	}

	public void callbackStarted(final String id, final DocumentFile documentFilePart, final String fileDesiredName)
	{
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( listener != null ) {
					listener.started( id, documentFilePart, fileDesiredName );
				}
			}
		});
	}

	public void callbackSuccess( final String id, final DocumentFile documentFile )
	{
		synchronized( downloading ) {
			downloading.remove(id);
		}
		checkQueue();

		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( listener != null ) {
					listener.finished( id, documentFile );//after this value shouldn't change
				}
			}
		});
	}


	/**
	 * Removes a waiting item from the queue (deleting its temp file when resuming),
	 * or marks a currently downloading item as cancelled.
	 */
	public boolean cancel( final String id )
	{
		DownloadQueueItem item;
		synchronized( queue ) {
			item = queue.remove( id );
		}

		if ( item != null )
		{
			if ( item.fileNameToResume != null ){
				// A resumable item may have a partial file from an earlier run. It is looked up
				// and deleted on the executor, and true is returned before that finishes.
				requestExecutor.execute( new Runnable()
				{
					@Override
					public void run()
					{
						//partial file exists only if resuming
						DocumentFile file = item.path.findFile( DownloadReader.makeTempName( item.fileNameToResume ) );
						if ( file != null ) {
							file.delete();
						}
						callbackCancelled(id);
					}
				});
			} else {
				callbackCancelled(id);
			}
			return true;

		} else {
			DownloadQueueItem downloadingItem;
			synchronized( downloading ) {
				downloadingItem = downloading.get( id );
			}
			if ( downloadingItem != null ) {
				//the download thread checks this flag while reading
				downloadingItem.cancelled = true;
				// The reader deletes the partial file and calls callbackCancelled once it sees the
				// flag.
				return true;
			} else {
				String s = DownloadQueue.class.getSimpleName();
				Log.w( s, "Cancelled item, that was not added to queue" );
				// Unknown ids, including finished ones, give false and no callback.
				return false;
			}
		}
	}


	/**
	 * Starts at most one item per call. Each add and each finished, paused, failed or cancelled
	 * item calls it again, which keeps up to MAX_JOBS running.
	 */
	public void checkQueue()
	{
		//starts next items if possible
		if ( pauseAll ) {
			return;
		}

		synchronized( queue ) {
			if ( queue.size() <= 0 ) {
				return;
			}
			// Lock order is queue then downloading, as in resume and getAllItemsCount. Nesting
			// them the other way round could deadlock.
			synchronized( downloading ) {
				if ( downloading.size() >= MAX_JOBS ) {
					return;
				}

				//have to get top queue element
				Iterator it = queue.entrySet().iterator();
				Map.Entry<String, DownloadQueueItem> entry = (Map.Entry<String, DownloadQueueItem>) it.next();
				final DownloadQueueItem item = entry.getValue();

				// The item moves between the maps while both locks are held, so getAllItemsCount
				// never counts it twice or misses it.
				queue.remove( item.id );//put into the second list of items
				downloading.put( item.id, item );

				requestExecutor.execute( new Runnable()
				{
					@Override
					public void run()
					{
						//do the job in background!
						DownloadReader.doDownload( DownloadQueue.this, item );
					}
				});
			}
		}
	}

	/**
	 * Adds a new download to the queue.
	 * doesn't support overwriting because it has unique ids
	 **/
	public void download( final String id, final String url, final DocumentFile path )
	{
		// A null resume name and a size of -1 mark a fresh download. The reader then takes the
		// file name from the response.
		resume(id, url, path, null, -1);
	}

	/**
	 * Not thread safe...
	 *
	 * @param id
	 * @return
	 */
	public boolean exists(final String id )
	{
		if ( null != downloading && downloading.get(id) != null ) {
			return true;
		}
		if ( null != queue && queue.get(id) != null ) {
			return true;
		}
		return false;
	}

	public int getAllItemsCount()
	{
		synchronized( queue )
		{
			int count = 0;

			synchronized( downloading )
			{
				count += downloading.size();
			}

			if ( queue != null ) {
				count += queue.size();
			}

			return count;
		}
	}


	public Context getContext()
	{
		return this.ctx;
	}


	public boolean isStopped()
	{
		return stopped;
	}


	public void pause( final String id )
	{
		DownloadQueueItem item;
		synchronized( queue ) {
			item = queue.remove( id );
		}

		if ( item != null )
		{
			// A waiting item is simply removed and reported as paused. A later resume queues it
			// again.
			callbackPaused(id);

		} else {
			synchronized( downloading ) {
				item = downloading.get( id );
			}
			if ( item != null )
			{
				//the download thread checks this flag while reading
				item.paused = true;

			} else {
				Log.e(TAG, "Paused item, that was not added to queue");//will happen also when downloading already finished
				callbackError(id, ERROR_NOT_FOUND, "Paused item, that was not added to queue", null);
			}
		}
	}


	/**
	 *
	 * @param id
	 * @param url
	 * @param path - make sure filename is not used from different queue
	 * @param fileNameToResume
	 */
	public void resume(final String id, final String url, final DocumentFile path, final String fileNameToResume, final long sizeInBytes)
	{
		// Once stopped, the queue never accepts items again.
		if ( isStopped() ) {
			throw new RuntimeException( "Queue was stopped. It doesn't work anymore. Create new one." );
		}
		synchronized( queue )
		{
			synchronized( downloading )
			{
				// Duplicate ids are dropped with a log entry and no callback.
				if ( queue.containsKey(id) || downloading.containsKey(id) ) {
					String s = DownloadQueue.class.getSimpleName();
					Log.e( s, "Trying to add item to download queue twice" );
					return;
				}
			}

			//put item to queue
			DownloadQueueItem item = new DownloadQueueItem();

			item.id = id;
			item.url = url;
			item.path = path;
			item.fileNameToResume = fileNameToResume;
			item.sizeInBytes = sizeInBytes;

			queue.put(id, item);
		}

		checkQueue();
	}

	public void stop()
	{
		// Running readers see this flag, stop reading and return without any callback, keeping
		// their partial files.
		stopped = true;
	}

	public void stopAll()
	{
		// Blocks checkQueue while the maps are cleared, so callbacks arriving meanwhile start
		// nothing.
		pauseAll = true;
		stop();
		synchronized( queue )
		{
			queue.clear();
		}
		synchronized( downloading )
		{
			downloading.clear();
		}
		// This does not reopen the queue, because stopped stays true.
		pauseAll = false;
	}
}
