/*
 * Runs an Android service that keeps the list of upload items, loaded from the database and ranked
 * by state, and drives an UploadQueue whose callbacks it implements. Intents reaching
 * onStartCommand carry an action and a parcelled item list; start, pause and remove requests are
 * matched to the service's own items by id before the queue is called. Each queue callback sets
 * the item's state, saves it, updates notifications and posts an UploadMessage on the default
 * EventBus for the UI. The service stops itself once no client is bound and the queue holds no
 * items.
 */
package com.talrovel.upload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.activities.UploadActivity;
import com.talrovel.managers.SessionManager;
import com.talrovel.models.FilterItem;
import com.talrovel.utils.DatabaseHelper;
import com.talrovel.utils.NetworkUtils;
import com.talrovel.z.upload.UploadMessage;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UploadService extends Service implements UploadQueue.FileUploadCallback {
    public static final String ACTION_REMOVE_UPLOAD = "action_remove_upload";
    public static final String ACTION_PAUSE_UPLOAD_SHOW = "action_pause_upload_show";
    public static final String ACTION_REMOVE_UPLOAD_SHOW = "action_remove_upload_show";
    public static final String ACTION_START_UPLOAD = "action_start_upload";
    public static final String ACTION_PAUSE_UPLOAD = "action_pause_upload";

    public static final String ACTION_SHUTDOWN_UPLOAD = "action_shutdown_upload";
    private static final String ACTION_RESUME = "action_resume";
    public static final String UPLOAD_ITEM = "upload_item";

    public static final String UPLOAD_SHOW_TOASTS = "upload_show_toasts";

    /**
     * Overwritten by every intent that has an action, so the latest command decides whether the
     * duplicate and error toasts in startUpload appear.
     */
    private boolean mShowToastMessages = false;
    /**
     * Shared by the queue callbacks, the filter methods and getFiles, which returns this list
     * itself; loadFilesList replaces it with a fresh query result rather than editing it.
     */
    private List<FileToUpload> mFiles = new ArrayList<>();
    private UploadQueue mQueue; // Queue that will handle uploads for us
    private final String TAG = UploadService.class.getSimpleName();
    private boolean mBound = false;//Flag indicating if service was bound to a context.
    private UploadNetworkReceiver mNetworkReceiver; // Receiver for network

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so mBound changes only through onUnbind and onRebind.
        return null;
    }

    /**
     * From API 26 on, startForegroundService obliges the service to call startForeground soon
     * after; onStartCommand does so through foregroundCreate before anything else.
     */
    public static void startService(Context context, Intent intent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Requeues every Error item, every Uploading item the queue does not hold, and, only when
     * includePending is true, Pending items missing from the queue; onCreate passes true to pick
     * up work left from an earlier run.
     */
    public void resumeNetworkDownloads(boolean includePending){
        if( mFiles == null)return;
        for ( FileToUpload file : mFiles ){
            if(file.state == FileToUpload.State.Error) {
                resumeUpload(file);
            }
            if(file.state == FileToUpload.State.Uploading && !mQueue.exists(file)) {
                resumeUpload(file);
            }
            if(includePending && file.state == FileToUpload.State.Pending) {
                if(!mQueue.exists(file))
                    resumeUpload(file);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without a logged-in user nothing is loaded and mFiles stays the empty list.
        if (SessionManager.getInstance().getUserIsLogged()) {
            loadFilesList();
        }
        // The queue must exist before resumeNetworkDownloads below, which calls mQueue.exists and
        // mQueue.upload.
        mQueue = new UploadQueue(this); // Init uploading queue
        mQueue.setUploadListener(this); // Set upload listener

        // resume unfinished uploads
        resumeNetworkDownloads(true);

        // register network connectivity receiver
        mNetworkReceiver = new UploadNetworkReceiver(this);
        // Registered here and unregistered in onDestroy; the receiver gets this service so it can
        // act on connectivity changes.
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mNetworkReceiver);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the early returns so that even a null or action-less intent from
        // startForegroundService still reaches startForeground.
        foregroundCreate();
        // A null intent is what a START_STICKY service receives when the system restarts it.
        if (intent == null)
            return Service.START_STICKY; //  We're restarting or no work

        String action = intent.getAction();
        if (action == null)
            return START_STICKY;

        Bundle extras = intent.getExtras();
        if (extras == null)
            extras = new Bundle();
        mShowToastMessages = extras.getBoolean(UPLOAD_SHOW_TOASTS, false);

        // The action checks are separate ifs, but the constants differ, so at most one branch
        // runs; only a start request without an item list throws, the other actions pass the list
        // on as read.
        if (action.equals(ACTION_START_UPLOAD)) {
            ArrayList<FileToUpload> upload = extras.getParcelableArrayList(UPLOAD_ITEM);
            if (upload == null)
                throw new IllegalArgumentException("Wrong object to upload");
            else
                startUpload(upload);
        }
        // removeUpload works on a background thread, so the upload list opens while deletion may
        // still be running.
        if(action.equals(ACTION_REMOVE_UPLOAD_SHOW)){
            ArrayList<FileToUpload> upload = extras.getParcelableArrayList(UPLOAD_ITEM);
            removeUpload(upload);
            showUploadList();
        }

        if(action.equals(ACTION_REMOVE_UPLOAD)){
            ArrayList<FileToUpload> upload = extras.getParcelableArrayList(UPLOAD_ITEM);
            removeUpload(upload);
        }

        if(action.equals(ACTION_PAUSE_UPLOAD)){
            ArrayList<FileToUpload> upload = extras.getParcelableArrayList(UPLOAD_ITEM);
            pauseUpload(upload);
        }

        if(action.equals(ACTION_PAUSE_UPLOAD_SHOW)){
            ArrayList<FileToUpload> upload = extras.getParcelableArrayList(UPLOAD_ITEM);
            pauseUpload(upload);
            showUploadList();
        }

        if(action.equals(ACTION_RESUME)){
            ArrayList<FileToUpload> upload = extras.getParcelableArrayList(UPLOAD_ITEM);
            resumeUpload(upload);
        }

        if(action.equals(ACTION_SHUTDOWN_UPLOAD)){
            shutdownUpload();
        }
        return START_STICKY;
    }

    /**
     * Queries every stored item ordered descending by the upl_status column, then re-sorts with
     * orderList so the final order follows the state ranking; on SQLException the previous list
     * stays in place.
     */
    private void loadFilesList() {
        try
        {
            Dao<FileToUpload, Long> FileDao = DatabaseHelper.getHelper().getDao(FileToUpload.class);
            QueryBuilder<FileToUpload, Long> builder = FileDao.queryBuilder();
            builder.orderBy("upl_status", false);

            mFiles = builder.query();
            orderList(mFiles);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Passing true also removes the foreground notification; it is kept while the queue still has
     * items.
     */
    private void hideForegroundNotification(){
        if(mQueue == null || mQueue.getAllItemsCount() == 0)
            stopForeground(true);
    }

    private void foregroundCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every call uses id 4000, so repeated calls from onStartCommand and onUnbind update
            // one notification instead of adding new ones.
            startForeground(4000,
                    UploadNotification.getInstance().serviceNotification());
        }
    }

    public void showUploadList() {
        Intent showUpload = new Intent(this, UploadActivity.class);
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses the
        // list if it is already on top.
        showUpload.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(showUpload);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        // With no client bound the service has to be foreground again before it may stop or keep
        // working alone.
        foregroundCreate();
        stopIfNotNecessary();
        return true; //Return true if you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
    }

    @Override
    public void onRebind(Intent intent) {
        hideForegroundNotification();
        mBound = true;
    }

    /**
     * Stops only when no client is bound and the queue is absent or empty; called after pause,
     * final error, finish and unbind.
     */
    private void stopIfNotNecessary(){
        if(mBound)return;
        if(mQueue == null || mQueue.getAllItemsCount() == 0)
            stopSelf();
    }

    @Override
    public void started(FileToUpload file) {
        // Every callback except progress returns early without a logged-in user, so nothing is
        // saved or shown after logout.
        if (SessionManager.getInstance().getUserIsLogged() == false ) return;

        file.startUploadDate = System.currentTimeMillis();
        file.state = FileToUpload.State.Uploading;
        file.save();
        UploadNotification.getInstance().updateNotification(file);

        orderList(mFiles);
        fireUIEventOnUploadChange(file);
        // The summary error notification is removed once no item in mFiles is in the Error state.
        if(isErrorFiles() == false)UploadNotification.getInstance().deleteErrorNotification();
    }

    @Override
    public void paused(FileToUpload file) {
        if (SessionManager.getInstance().getUserIsLogged() == false) return;

        // Resetting the counter gives a resumed item the full number of automatic retries again.
        file.repeatCount = 0;
        file.state = FileToUpload.State.Paused;
        file.save();
        orderList(mFiles);
        fireUIEventOnUploadChange(file);
        UploadNotification.getInstance().deleteNotification(file.id);

        if(isErrorFiles() == false)UploadNotification.getInstance().deleteErrorNotification();
        stopIfNotNecessary();
    }

    @Override
    public void cancel(FileToUpload file) {
        if (SessionManager.getInstance().getUserIsLogged() == false) return;
        UploadNotification.getInstance().deleteNotification(file.id);
        fireUIEventOnUploadChange(file);
    }

    @Override
    public void error(FileToUpload file, int errorCode, String message) {
        if (SessionManager.getInstance().getUserIsLogged() == false) return;
        file.state = FileToUpload.State.Error;
        file.save();
        Log.w("x", "==Error " + message);
        // Only ERROR_TRY_REPEAT with a network is retried, through startUpload, which sends the
        // saved Error item to resumeUpload. The counter starts at 0 and the check is <=, so with a
        // MAX_REPEAT of 3 retries happen at counts 0, 1, 2 and 3, four in all, before the summary
        // notification. ERROR_FULL_QUEUE always falls through to the notification.
        if (errorCode == Uploader.ERROR_TRY_REPEAT && file.repeatCount <= Uploader.MAX_REPEAT && NetworkUtils.isNetworkAvailable(this)) {
            file.repeatCount++;
            startUpload(file);
            return;
        }

        UploadNotification.getInstance().summaryErrorNotification(file);
        fireUIEventOnUploadChange(file);
        stopIfNotNecessary();
    }

    @Override
    public void finished(FileToUpload file) {
        if (SessionManager.getInstance().getUserIsLogged() == false ) return;

        file.state = FileToUpload.State.Uploaded;
        file.save();
        // Counted only after the Uploaded state has been saved.
        SessionManager.getInstance().incrementUploadedFilesCounter();

        orderList(mFiles);
        UploadNotification.getInstance().summarySuccessNotification(file);
        fireUIEventOnUploadChange(file);

        if(isErrorFiles() == false)UploadNotification.getInstance().deleteErrorNotification();
        stopIfNotNecessary();

    }

    @Override
    public void progress(int id, int percent) {
        // The queue reports only an id, so the item is looked up in mFiles; progress is kept in
        // memory and not saved.
        FileToUpload file = findFile(id);
        if (file == null) {
            Log.e(TAG, "==Progress file not found");
            return;
        }

        file.progress = percent;
        UploadNotification.getInstance().updateProgressNotification(file);
        fireUIEventonUploadChangeProgress(file);
    }

    /**
     * Carries no item list; posted after the removal thread has reloaded mFiles.
     */
    private void fireUIEventOnonDeleteFinished() {
        EventBus.getDefault().post(new UploadMessage(null, UploadMessage.Action.DELETE_FINISHED));
    }

    /**
     * Wraps the single item in a list because UploadMessage carries a list.
     */
    private void fireUIEventonUploadChangeProgress(FileToUpload file) {
        ArrayList<FileToUpload> lst = new ArrayList<>(Arrays.asList(file));
        EventBus.getDefault().post(new UploadMessage(lst, UploadMessage.Action.UPLOAD_PROGRESS));
    }

    private void fireUIEventOnUploadChange(FileToUpload file) {
        ArrayList<FileToUpload> lst = new ArrayList<>(Arrays.asList(file));
        EventBus.getDefault().post(new UploadMessage(lst, UploadMessage.Action.UPLOAD_CHANGE));
    }

    /**
     * True as soon as any item is in Error; used to decide whether the summary error notification
     * can go.
     */
    private boolean isErrorFiles() {
        synchronized (mFiles){
            if( mFiles == null) return false;
            for (FileToUpload file : mFiles) {
                if( file.state == FileToUpload.State.Error)
                    return true;
            }
        }
        return false;
    }

    private void shutdownUpload() {
        if (mQueue == null) return;
        UploadNotification.getInstance().deleteAllNotification();
        mQueue.cancelAll();
    }

    /**
     * Passes every state except Uploaded, so those items always appear and only Uploaded items are
     * filtered.
     */
    public List<FileToUpload> getFilesList(int type, FilterItem filterItem) {
        return getFilesList(type,
                new FileToUpload.State[]{FileToUpload.State.Uploading, FileToUpload.State.Pending,
                        FileToUpload.State.Error, FileToUpload.State.Paused}, filterItem);
    }

    /**
     * An item whose state is in stateTypes is added with no size or type check; any other item is
     * added only if it lies within the size bounds (a bound of 0 or less is ignored, the bounds
     * themselves count as inside) and its mediaType equals type. Example: bounds 1000 to 8000, an
     * Uploaded item of 5000 bytes with matching type is kept, one of 9000 bytes is skipped.
     */
    public List<FileToUpload> getFilesList(int type, FileToUpload.State[] stateTypes, FilterItem filterItem) {
        List<FileToUpload> lst = new ArrayList<>();
        int sizeformInBytes = filterItem.getSizeFromInBytes();
        int sizeToInBytes = filterItem.getSizeToInBytes();

        for (FileToUpload item : mFiles) {
            boolean isAdded = false;
            for (FileToUpload.State state : stateTypes) {
                if (item.state == state) {
                    lst.add(item);
                    isAdded = true;
                }
            }
            if (isAdded) continue;
            if (sizeformInBytes > 0 && sizeformInBytes > item.size) continue;
            if (sizeToInBytes > 0 && sizeToInBytes < item.size) continue;
            if (item.mediaType != type) continue;
            lst.add(item);
        }

        return lst;
    }

    /**
     * The extension must match exactly, case included, unless the filter's extension is null or
     * empty; the size bounds work as in getFilesList, and state is not checked.
     */
    public List<FileToUpload> getFilesExtSize(FilterItem filterItem) {
        int sizeformInBytes = filterItem.getSizeFromInBytes();
        int sizeToInBytes = filterItem.getSizeToInBytes();
        String extension = filterItem.getFileExtension();
        List<FileToUpload> lst = new ArrayList<>();
        for (FileToUpload item : mFiles) {
            if (extension != null && extension.isEmpty() == false)
                if (item.extension == null || item.extension.equals(extension) == false) continue;

            if (sizeformInBytes > 0 && sizeformInBytes > item.size) continue;
            if (sizeToInBytes > 0 && sizeToInBytes < item.size) continue;
            lst.add(item);
        }
        return lst;
    }

    public List<FileToUpload> getFiles() {
        return mFiles;
    }

    /**
     * Linear scan returning the first item with this id, or null when none matches.
     */
    private FileToUpload findFile(int id) {
        if (mFiles == null) return null;
        for (FileToUpload df : mFiles) {
            if (df.id == id)
                return df;
        }
        return null;
    }

    /**
     * Used for items not yet saved (id 0) to find an existing item for the same content.
     */
    private FileToUpload findFileByUri(String uri) {
        if (mFiles == null) return null;
        for (FileToUpload df : mFiles) {
            if (df.uriString.equals(uri))
                return df;
        }
        return null;
    }

    private void pauseUpload(ArrayList<FileToUpload> uploads) {
        for (FileToUpload upload : uploads) {
            pauseUpload(findOwn(upload));
        }
    }

    /**
     * Unparcelled items are new objects, so the service's own item, with its current state, is
     * looked up by id; an id it does not know keeps the given item.
     */
    private FileToUpload findOwn(FileToUpload upload) {
        // Items not found keep the given object, so a stale id is still acted on with the received
        // copy.
        FileToUpload own = findFile(upload.id);
        return own != null ? own : upload;
    }

    public void removeUpload(FileToUpload upload) {
        ArrayList<FileToUpload> lstUpload = new ArrayList<>();
        lstUpload.add(upload);
        removeUpload(lstUpload);
    }

    /**
     * Returns without doing anything when there is no queue or no logged-in user. On the thread
     * each item is marked canceled, cancelled in the queue by id and deleted from the database;
     * mFiles is then rebuilt from the database instead of removing entries one by one. A logout
     * midway stops the loop, but the reload and the DELETE_FINISHED event still run.
     */
    public void removeUpload(ArrayList<FileToUpload> uploads) {
        if (mQueue == null) return;

        if (SessionManager.getInstance().getUserIsLogged() == false) return;
        // Do remove in thread
        new Thread(() -> {
            for (FileToUpload up : uploads) {
                if (SessionManager.getInstance().getUserIsLogged() == false) break;
                if (up == null) continue;
                FileToUpload own = findOwn(up);
                own.canceled = true;
                mQueue.cancel(own.id);
                own.delete();
            }
            loadFilesList();
            fireUIEventOnonDeleteFinished();
        }).start();
    }

    private void startUpload(ArrayList<FileToUpload> uploads) {
        for (FileToUpload up : uploads) {
            // Each parcelled item is swapped for the service's own copy so its current state
            // decides what happens next.
            startUpload(findOwn(up));
        }
    }

    private void startUpload(FileToUpload newUpload) {
        if (mQueue == null) return;
        if (SessionManager.getInstance().getUserIsLogged() == false) return;
        // Object has not been created. Let's create and save them the queue
        if (newUpload.id == 0) {
            // Check if we have the object in a queue
            FileToUpload up = findFileByUri(newUpload.uriString);
            if ( up != null) {
                if (mShowToastMessages) {
                    int msgId = (up.state == FileToUpload.State.Uploaded) ? R.string.toast_upload_duplicate_file_complete : R.string.toast_upload_duplicate_file_inprogress;
                    Application.getInstance().showToast(msgId, true);
                }
                Log.w(TAG, "==Duplicate upload file");
                return;
            }

            // Inserted at the front and saved as Pending before queueing; if the queue refuses it,
            // error stores it as Error and, since ERROR_FULL_QUEUE is not retried, shows the
            // summary notification.
            mFiles.add(0, newUpload);
            newUpload.state = FileToUpload.State.Pending;
            newUpload.save();
            // Check if item was added to queue
            if (!mQueue.upload(newUpload))
                error(newUpload, Uploader.ERROR_FULL_QUEUE, "Queue is full");
            return;
        }
        // Check state of the object and handle accodrdingly
        if (newUpload.state == FileToUpload.State.Paused) {
            resumeUpload(newUpload);
            return;
        }

        if (newUpload.state == FileToUpload.State.Error) {
            resumeUpload(newUpload);
            return;
        }

        // We did not handle the upload. Print toast if needed.
        if (mShowToastMessages) {
            Application.getInstance().showToast(R.string.toast_upload_error, true);
        }
    }

    /**
     * Sorts in place, so callers holding mFiles see the new order.
     */
    private void orderList(List<FileToUpload> lst) {
        Collections.sort(lst, comparator);
    }

    /**
     * Ranks Uploading 10, Paused 9, Error 8, Pending 7, Uploaded 6, higher rank first, and larger
     * id first within a rank. Example: Pending id 5 against Error id 2 gives Integer.compare(8, 7)
     * = 1, so the Error item sorts first; two Pending items with ids 5 and 2 give
     * Integer.compare(2, 5) = -1, so id 5 comes first.
     */
    private Comparator<FileToUpload> comparator = new Comparator<FileToUpload>() {
        int pointA = 6;
        int pointB = 6;

        @Override
        public int compare(FileToUpload dwA, FileToUpload dwB) {
            if (dwA.state == FileToUpload.State.Uploading) pointA = 10;
            if (dwA.state == FileToUpload.State.Paused) pointA = 9;
            if (dwA.state == FileToUpload.State.Error) pointA = 8;
            if (dwA.state == FileToUpload.State.Pending) pointA = 7;
            if (dwA.state == FileToUpload.State.Uploaded) pointA = 6;

            if (dwB.state == FileToUpload.State.Uploading) pointB = 10;
            if (dwB.state == FileToUpload.State.Paused) pointB = 9;
            if (dwB.state == FileToUpload.State.Error) pointB = 8;
            if (dwB.state == FileToUpload.State.Pending) pointB = 7;
            if (dwB.state == FileToUpload.State.Uploaded) pointB = 6;

            if (pointA == pointB)
                return Integer.compare(dwB.id, dwA.id);
            return Integer.compare(pointB, pointA);
        }
    };

    public void pauseUpload(FileToUpload newUpload) {
        // Only asks the queue; the Paused state is saved in the paused callback.
        mQueue.pause(newUpload);
    }

    /**
     * Items are passed on as received, without the findOwn lookup that start, pause and remove
     * use.
     */
    private void resumeUpload(ArrayList<FileToUpload> uploads) {
        for (FileToUpload upload : uploads) {
            resumeUpload(upload);
        }
    }

    public void resumeUpload(FileToUpload newUpload) {
        // State and canceled flag are saved before queueing; a refused item goes through error
        // with ERROR_FULL_QUEUE and ends in Error.
        newUpload.state = FileToUpload.State.Pending;
        newUpload.canceled = false;
        newUpload.save();
        if (!mQueue.upload(newUpload))
            error(newUpload, Uploader.ERROR_FULL_QUEUE, "Queue is full");
    }

}
