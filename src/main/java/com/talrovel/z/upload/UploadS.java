/*
 * Keeps an in-memory list of upload records loaded from the database and takes start, pause,
 * resume, remove and shutdown commands from intents. It hands the files to an UploadQueueS, and
 * the queue reports back through the callback methods. Those callbacks save each new state,
 * re-sort the list so active uploads come first, update notifications and post UploadMessage
 * events on the EventBus for the UI. Many entry points check the login state first and do nothing
 * when no user is logged in. removeUpload deletes on a background thread and then reloads the list
 * on the main thread.
 */
package com.talrovel.z.upload;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.managers.SessionManager;
import com.talrovel.upload.FileToUpload;
import com.talrovel.upload.UploadNetworkReceiver;
import com.talrovel.upload.UploadNotification;
import com.talrovel.upload.Uploader;
import com.talrovel.utils.DatabaseHelper;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.greenrobot.eventbus.EventBus;

@Singleton
public class UploadS
		implements com.talrovel.z.upload.UploadQueueS.FileUploadCallback {
	private final String TAG = getClass().getSimpleName();

	public static final String UPLOAD_ITEM = "upload_item";
	public static final String ACTION_START_UPLOAD = "action_start_upload";
	public static final String ACTION_PAUSE_UPLOAD = "action_pause_upload";
	public static final String ACTION_PAUSE_UPLOAD_SHOW = "action_pause_upload_show";
	public static final String ACTION_REMOVE_UPLOAD_SHOW = "action_remove_upload_show";
	public static final String ACTION_REMOVE_UPLOAD = "action_remove_upload";
	private static final String ACTION_RESUME = "action_resume";
	public static final String ACTION_SHUTDOWN_UPLOAD = "action_shutdown_upload";
	public static final String UPLOAD_SHOW_TOASTS = "upload_show_toasts";

	private UploadQueueS mQueue;
	private UploadNetworkReceiver mNetworkReceiver;

	@Inject
	public UploadS() {
		// Field initializers run first, so mFiles starts empty and is replaced from the database
		// only for a logged-in user. The queue must be created before resumeNetworkDownloads runs,
		// because that method enqueues through it.
		if(SessionManager.getInstance().getUserIsLogged())
			loadFilesList();
		mQueue = new UploadQueueS(Application.getInstance().getApplicationContext());
		mQueue.setUploadListener(this);
		resumeNetworkDownloads(true);
	}

	public List<FileToUpload> getFiles() {
		return mFiles;
	}

	/**
	 * Tests only extension and size, ignoring state and media type. A null or empty extension
	 * turns off the extension test, and a bound of 0 or less turns off that bound: with min 1000
	 * and max 0, any file of at least 1000 bytes passes whatever its extension.
	 */
	public List<FileToUpload> getFilesExtSize(com.talrovel.models.FilterItem filter) {
		int minSize = filter.getSizeFromInBytes();
		int maxSize = filter.getSizeToInBytes();
		String ext = filter.getFileExtension();
		List<FileToUpload> list = new ArrayList<>();
		for (FileToUpload item : mFiles) {
			if ((ext != null && !ext.isEmpty()) && (item.extension == null || !item.extension.equals(ext))){
				continue;
			}
			if(minSize > 0 && minSize > item.size)
				continue;
			if(maxSize > 0 && maxSize < item.size)
				continue;
			list.add(item);
		}
		return list;
	}
	/**
	 * With this default state filter, uploading, pending, failed and paused files are always
	 * listed. Only files in other states, such as Uploaded, are checked against media type and
	 * size.
	 */
	public List<FileToUpload> getFilesList(int mediaType, com.talrovel.models.FilterItem filter) {
		return getFilesList(mediaType, new FileToUpload.State[]{FileToUpload.State.Uploading, FileToUpload.State.Pending, FileToUpload.State.Error, FileToUpload.State.Paused}, filter);
	}

	public List<FileToUpload> getFilesList(int mediaType, FileToUpload.State[] stateFilters, com.talrovel.models.FilterItem filter) {
		List<FileToUpload> list = new ArrayList<>();
		int minSize = filter.getSizeFromInBytes();
		int maxSize = filter.getSizeToInBytes();

		for (FileToUpload file : mFiles) {
			boolean processed = false;

			// A file whose state is in stateFilters is added at once and skips the size and media
			// type tests. A state listed twice in the array adds the file twice, since the loop
			// does not break.
			for (FileToUpload.State st : stateFilters) {
				if (file.state == st) {
					list.add(file);
					processed = true;
				}
			}
			if(processed)
				continue;
			if(minSize > 0 && minSize > file.size)
				continue;
			if(maxSize > 0 && maxSize < file.size)
				continue;
			if (file.mediaType == mediaType) {
				list.add(file);
			}
		}

		return list;
	}

	/**
	 * Shared by the command methods, the queue callbacks and the main-thread step after removal.
	 * It is re-sorted by the comparator after loading and in started, paused and finished.
	 */
	private List<FileToUpload> mFiles = new ArrayList<>();
	/**
	 * Set from each incoming intent, so startUpload's toasts follow the flag of the latest
	 * command.
	 */
	private boolean mShowToastMessages = false;
	public void onStartCommand(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		Bundle bundle = intent.getExtras();
		// Read before dispatch so the toast setting applies to the action in this same intent.
		// This assumes the intent carries extras.
		mShowToastMessages = bundle.getBoolean(UPLOAD_SHOW_TOASTS, false);

		// The action strings all differ, so at most one of these branches runs for an intent.
		if (action.equals(ACTION_START_UPLOAD)) {
			// A start action with no list throws IllegalArgumentException, while the other actions
			// pass the list on as it is.
			ArrayList<FileToUpload> files = bundle.getParcelableArrayList(UPLOAD_ITEM);
			if (files == null) {
				throw new IllegalArgumentException("Wrong object to upload");
			}
			startUpload(files);
		}

		if (action.equals(ACTION_REMOVE_UPLOAD_SHOW)) {
			removeUpload(bundle.getParcelableArrayList(UPLOAD_ITEM));
			showUploadList();
		}

		if (action.equals(ACTION_REMOVE_UPLOAD)) {
			removeUpload(bundle.getParcelableArrayList(UPLOAD_ITEM));

		}
		if (action.equals(ACTION_PAUSE_UPLOAD)) {
			pauseUpload(bundle.getParcelableArrayList(UPLOAD_ITEM));

		}
		if (action.equals(ACTION_PAUSE_UPLOAD_SHOW)) {
			pauseUpload(bundle.getParcelableArrayList(UPLOAD_ITEM));
			showUploadList();
		}
		if (action.equals(ACTION_RESUME)) {
			resumeUpload(bundle.getParcelableArrayList(UPLOAD_ITEM));
		}
		if (action.equals(ACTION_SHUTDOWN_UPLOAD)) {
			shutdownUpload();
		}
	}

	public void showUploadList() {
	}

	private void startUpload(ArrayList<FileToUpload> files) {
		for (FileToUpload item : files) {
			startUpload(item);
		}
	}

	private void startUpload(FileToUpload file) {
		if (mQueue == null) {
			return;
		}
		if (!SessionManager.getInstance().getUserIsLogged()) {
			return;
		}

		// An id of 0 takes the new-upload path. A file with any other id can only be restarted
		// from Paused or Error.
		if (file.id == 0) {
			// Duplicates are found by URI string across the whole list, finished files included.
			// Re-adding an uploaded file therefore shows the "complete" toast and is dropped.
			FileToUpload duplicate = findFileByUri(file.uriString);
			if (duplicate != null) {
				if (mShowToastMessages) {
					int msg;
					if (duplicate.state == FileToUpload.State.Uploaded) {
						msg = R.string.toast_upload_duplicate_file_complete;
					}
					else {
						msg = R.string.toast_upload_duplicate_file_inprogress;
					}
					Application.getInstance().showToast(msg, true);
				}
				Log.w(TAG, "==Duplicate upload file");
				return;
			}
			// The file goes to the front of the list and is saved as Pending before it is
			// enqueued. A full-queue rejection therefore still leaves a stored record, which
			// error() then marks as Error.
			mFiles.add(0, file);
			file.state = FileToUpload.State.Pending;
			file.save();
			boolean added = mQueue.upload(file);

			if (!added) {
				error(file, Uploader.ERROR_FULL_QUEUE, "Queue is full");
			}
		}
		else {
			// Paused and Error take the same resume path. Any other state, such as Uploading, only
			// raises an error toast when toasts are on.
			if (file.state == FileToUpload.State.Paused) {
				resumeUpload(file);
			}
			else if (file.state == FileToUpload.State.Error) {
				resumeUpload(file);
			}
			else {
				if (mShowToastMessages) {
					Application.getInstance().showToast(R.string.toast_upload_error, true);
				}
			}
		}
	}

	private void pauseUpload(ArrayList<FileToUpload> files) {
		for (FileToUpload file : files) {
			pauseUpload(file);
		}
	}

	public void pauseUpload(FileToUpload file) {
		mQueue.pause(file);
	}

	private void resumeUpload(ArrayList<FileToUpload> files) {
		for (FileToUpload file : files) {
			resumeUpload(file);
		}
	}

	/**
	 * Resets the file to Pending, clears its canceled flag and saves it before enqueuing. It is
	 * reached from user resumes, from retries in error() and from startup recovery. A full queue
	 * sends the file straight to error().
	 */
	public void resumeUpload(FileToUpload file) {
		file.state = FileToUpload.State.Pending;
		file.canceled = false;
		file.save();
		if (!mQueue.upload(file)) {
			error(file, Uploader.ERROR_FULL_QUEUE, "Queue is full");
		}
	}

	private void shutdownUpload() {
		if (mQueue == null) {
			return;
		}
		UploadNotification.getInstance().deleteAllNotification();
	    mQueue.cancelAll();
	}

	public void removeUpload(FileToUpload file) {
		ArrayList<FileToUpload> files = new ArrayList<>();
		files.add(file);
		removeUpload(files);
	}
	public void removeUpload(ArrayList<FileToUpload> files) {
		if (mQueue == null) {
			return;
		}
		if (!SessionManager.getInstance().getUserIsLogged()) {
			return;
		}

		//Async
		new Thread(() -> {
			for (FileToUpload file : files) {
				if (!SessionManager.getInstance().getUserIsLogged()) {
					break;
				}
				if (file == null) {
					continue;
				}
				file.canceled = true;
				mQueue.cancel(file.id);
				file.delete();
			}
			// The reload and the DELETE_FINISHED event are posted to the main looper, so mFiles is
			// replaced on the main thread only after every deletion in the loop has run.
			new Handler(Looper.getMainLooper()).post(() -> {
				loadFilesList();
				fireUIEventOnonDeleteFinished();
			});
		}).start();

	}

	@Override
	public void started(FileToUpload file) {
		if (!SessionManager.getInstance().getUserIsLogged()) {
			return;
		}
		// Saves the start time and the Uploading state, then re-sorts so this file moves into the
		// top rank before the UI event is posted.
		file.startUploadDate = System.currentTimeMillis();
		file.state = FileToUpload.State.Uploading;
	    file.save();
        UploadNotification.getInstance().updateNotification(file);
		orderList(mFiles);
		fireUIEventOnUploadChange(file);
		// The summary error notification is removed only once no file in the list is left in
		// Error.
		if (!isErrorFiles()) {
			UploadNotification.getInstance().deleteErrorNotification();
		}
	}

	@Override
	public void progress(int id, int progress) {
		// Progress arrives by id, so an id not found in mFiles is logged and ignored. Progress is
		// not saved to the database here.
		FileToUpload file = findFile(id);
		if (file == null) {
			Log.e(TAG, "==Progress file not found");
			return;
		}

        file.progress = progress;
        UploadNotification.getInstance().updateProgressNotification(file);

		fireUIEventonUploadChangeProgress(file);
	}

	@Override
	public void error(FileToUpload file, int errorCode, String message) {
		if (!SessionManager.getInstance().getUserIsLogged()) {
			return;
		}

		// The Error state is saved before any retry, so a retried file reaches startUpload in
		// Error and goes down its resume path.
		file.state = FileToUpload.State.Error;
		file.save();
		Log.w("x", "==Error " + message);

		// Retry-type errors restart the file while repeatCount <= MAX_REPEAT. The check comes
		// before the increment, so a count equal to MAX_REPEAT still gets one more try. A retry
		// returns early with no error notification or UI event, and paused() resets the count to
		// 0.
		if (errorCode == Uploader.ERROR_TRY_REPEAT) {
			if (file.repeatCount <= Uploader.MAX_REPEAT) {
				file.repeatCount++;
				startUpload(file);
				return;
			}
		}

		//error notification
		UploadNotification.getInstance().summaryErrorNotification(file);

		fireUIEventOnUploadChange(file);
	}

	@Override
	public void paused(FileToUpload file) {
		if (!SessionManager.getInstance().getUserIsLogged()) {
			return;
		}
		file.repeatCount = 0;
		file.state = FileToUpload.State.Paused;
		file.save();

		orderList(mFiles);
		fireUIEventOnUploadChange(file);
        UploadNotification.getInstance().deleteNotification(file.id);
		if (!isErrorFiles()) {
			UploadNotification.getInstance().deleteErrorNotification();
		}
	}

	@Override
	public void finished(FileToUpload file) {
		if (!SessionManager.getInstance().getUserIsLogged()) {
			return;
		}
		file.state = FileToUpload.State.Uploaded;
		file.save();

		SessionManager.getInstance().incrementUploadedFilesCounter();

		orderList(mFiles);
		UploadNotification.getInstance().summarySuccessNotification(file);
		fireUIEventOnUploadChange(file);
		if (!isErrorFiles()) {
			UploadNotification.getInstance().deleteErrorNotification();
		}
	}

	@Override
	public void cancel(FileToUpload file) {
		if (!SessionManager.getInstance().getUserIsLogged()) {
			return;
		}
        UploadNotification.getInstance().deleteNotification(file.id);
		fireUIEventOnUploadChange(file);
	}

	/**
	 * Error files are always re-enqueued. Uploading files are re-enqueued only when the queue no
	 * longer holds them, and Pending files likewise but only when includePending is true, as the
	 * constructor passes.
	 */
	public void resumeNetworkDownloads(boolean includePending) {
		if (mFiles == null) {
			return;
		}
		for (FileToUpload file : mFiles) {
			if (file.state == FileToUpload.State.Error) {
				resumeUpload(file);
			}
			if (file.state == FileToUpload.State.Uploading && !mQueue.exists(file)) {
				resumeUpload(file);
			}
			if (includePending && file.state == FileToUpload.State.Pending && !mQueue.exists(file)) {
				resumeUpload(file);
			}
		}
	}

	private FileToUpload findFile(int id) {
		if (mFiles == null) {
			return null;
		}
		for (FileToUpload item : mFiles) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Exact string match on the stored URI; the first match in list order is returned.
	 */
	private FileToUpload findFileByUri(String uri) {
		if (mFiles == null) {
			return null;
		}
		for (FileToUpload item : mFiles) {
			if (item.uriString.equals(uri)) {
				return item;
			}
		}
		return null;
	}

	private void fireUIEventOnonDeleteFinished() {
		EventBus.getDefault().post(new UploadMessage(null, UploadMessage.Action.DELETE_FINISHED));
	}
	private void fireUIEventOnUploadChange(FileToUpload file){
		EventBus.getDefault().post(new UploadMessage(new ArrayList<FileToUpload>(Arrays.asList(file)),UploadMessage.Action.UPLOAD_CHANGE) );
	}
	private void fireUIEventonUploadChangeProgress(FileToUpload file){
		EventBus.getDefault().post(new UploadMessage(new ArrayList<FileToUpload>(Arrays.asList(file)),UploadMessage.Action.UPLOAD_PROGRESS) );
	}

	/**
	 * The query sorts by the upl_status column in descending order, but the comparator then
	 * re-sorts in memory, so the final order comes from the comparator. On SQLException the stack
	 * trace is printed and mFiles keeps its previous list.
	 */
	private void loadFilesList() {
		try {
			QueryBuilder<FileToUpload, ?> builder = DatabaseHelper.getHelper()
				.getDao(FileToUpload.class).queryBuilder();
			builder.orderBy("upl_status", false);
			mFiles = builder.query();
			orderList(mFiles);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}
	private void orderList(List<FileToUpload> files) {
		Collections.sort(files, comparator);
	}
	/**
	 * Ranks states as Uploading 10, Paused 9, Error 8, Pending 7, Uploaded 6. For example, a
	 * Paused file with id 3 sorts before a Pending file with id 9, since 9 > 7. Two Uploaded files
	 * with ids 5 and 2 come out as 5, then 2.
	 */
	private Comparator<FileToUpload> comparator = new Comparator<FileToUpload>() {
		
		int rank1 = 6, rank2 = 6;
		@Override
		public int compare(FileToUpload lhs, FileToUpload rhs) {
			
			if (lhs.state == FileToUpload.State.Uploading) {
				rank1 = 10;
			}
			if (lhs.state == FileToUpload.State.Paused) {
				rank1 = 9;
			}
			if (lhs.state == FileToUpload.State.Error) {
				rank1 = 8;
			}
			if (lhs.state == FileToUpload.State.Pending) {
				rank1 = 7;
			}
			if (lhs.state == FileToUpload.State.Uploaded) {
				rank1 = 6;
			}

			if (rhs.state == FileToUpload.State.Uploading) {
				rank2 = 10;
			}
			if (rhs.state == FileToUpload.State.Paused) {
				rank2 = 9;
			}
			if (rhs.state == FileToUpload.State.Error) {
				rank2 = 8;
			}
			if (rhs.state == FileToUpload.State.Pending) {
				rank2 = 7;
			}
			if (rhs.state == FileToUpload.State.Uploaded) {
				rank2 = 6;
			}	
			
			// Higher rank comes first; within the same rank, the higher id comes first.
			if (rank2 == rank1) {
				return rhs.id > lhs.id ? 1 : (rhs.id < lhs.id ? -1 : 0);
			}
			else if (rank2 > rank1) {
				return 1;
			}
			return -1;
		}
	};
	/**
	 * Scans the whole list under a lock on the current list object and returns true at the first
	 * file in Error.
	 */
	private boolean isErrorFiles() {
		synchronized (mFiles) {
			if (mFiles == null) {
				return false;
			}
			for (FileToUpload file : mFiles) {
				if (file.state == FileToUpload.State.Error) {
					return true;
				}
			}
			return false;
		} 
	}
}
