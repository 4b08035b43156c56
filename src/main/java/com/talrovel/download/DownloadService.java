/*
 * Runs the app's file downloads as an Android service. It keeps an in-memory list of LocalFile
 * records loaded from the database and starts, pauses, resumes or deletes downloads on intent
 * actions or direct calls from bound clients, handing the actual transfers to a DownloadQueue.
 * Some starts and resumes first fetch a fresh download URL through UrlRequestListener, whose
 * success passes the work on to the queue. The queue reports back through started, progress,
 * finished, error and paused, which update and save the matching record, re-sort the list, post a
 * DownloadMessage on EventBus and refresh notifications. The bound flag and the queue's item count
 * decide whether the service runs in the foreground and when it stops itself.
 */
package com.talrovel.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.activities.DownloadsActivity;
import com.talrovel.enums.MediaType;
import com.talrovel.helpers.RatingHelper;
import com.talrovel.helpers.StringHelper;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.managers.RequestManager;
import com.talrovel.managers.SessionManager;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.FilterItem;
import com.talrovel.models.LocalFile;
import com.talrovel.modelsgson.GetDownloadUrl;
import com.talrovel.requestsgson.async.GetUrlDownloadRequest;
import com.talrovel.utils.DatabaseHelper;
import com.talrovel.utils.FileUtil;
import com.talrovel.utils.MemoryUtils;
import com.talrovel.utils.OtherUtils;
import com.talrovel.z.download.DownloadMessage;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DownloadService extends Service implements DownloadQueue.FileDownloadCallback {

    /**
     * Returned from onBind, so clients in the same process get this service instance directly
     * through LocalBinder.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Actions handled in onStartCommand; each _SHOW variant does the same work as its plain action
     * and then opens the downloads screen.
     */
    public static final String ACTION_START_DOWNLOAD        = "start_download";
    public static final String ACTION_PAUSE_DOWNLOAD        = "pause_download";
    public static final String ACTION_PAUSE_DOWNLOAD_SHOW   = "action_pause_download_show";
    public static final String ACTION_RESUME_DOWNLOAD       = "resume_download";
    public static final String ACTION_DELETE_DOWNLOAD       = "delete_download";
    public static final String ACTION_DELETE_DOWNLOAD_SHOW  = "action_delete_download_show";
    public static final String ACTION_SHUTDOWN_DOWNLOAD     = "action_shutdown_download";

    /**
     * Extras key for an ArrayList of parcelables: DownloadListItem objects for a start, LocalFile
     * objects for pause, resume and delete.
     */
    public static final String DOWNLOAD_ITEM                = "download_item";
    /**
     * Read on every command that has an action, defaulting to false, so each intent decides
     * whether toasts are shown until the next one arrives.
     */
    public static final String DOWNLOAD_SHOW_TOASTS            = "download_show_toasts";

    /**
     * True while a client is bound; while it is set, the service never stops itself, and binding
     * drops the foreground notification once the queue is empty.
     */
    private boolean bound = false;
    private boolean showToastMessages = false;

    /**
     * Lookups by fileId scan this list in order. It stays null until loadFilesList succeeds or the
     * first new download creates it, and it is re-sorted after each state change.
     */
    private List<LocalFile> files;

    private DownloadQueue mDownloadQueue;
    /**
     * Only the most recent URL request is kept, so onDestroy can cancel just that one.
     */
    private GetUrlDownloadRequest mRequest;
    private DownloadNetworkReceiver mNetworkReceiver;

    public class LocalBinder extends Binder {
        public DownloadService getDownloadService() {
            return DownloadService.this;
        }
    }

    /**
     * Picks SAF or plain file deletion by how the stored path parses, and returns quietly when the
     * record, its path or the parsed uri is null.
     */
    private void deleteFileFromDisk(LocalFile localFile){
        if(localFile == null)
            return;

        String path = localFile.path;
        if(path == null)
            return;

        Uri uri = Uri.parse(path);

        if(uri == null)
            return;

        if(FileUtil.isSAF(uri)) {
            deleteFileSAF(localFile);
        }
        else{
            deleteFileOld(localFile);
        }
    }
    /**
     * Treats the uri's path component as a file-system path and deletes that single File, ignoring
     * whether the deletion succeeded.
     */
    private void deleteFileOld(LocalFile localFile){
        if(localFile == null)
            return;

        String path = localFile.path;
        if(path == null)
            return;

        Uri uri = Uri.parse(path);

        if(uri == null)
            return;

        File folderPath = new File(uri.getPath());

        folderPath.delete();
    }
    /**
     * The stored path is the tree uri of the destination folder. When downloadToFolder is set and
     * a directory named folderName exists there, the search moves into it. A missing folder or
     * file makes the method return without any error.
     */
    private void deleteFileSAF(LocalFile localFile){
        if(localFile == null)
            return;

        String path = localFile.path;
        if(path == null)
            return;

        Uri uri = Uri.parse(path);

        if(uri == null)
            return;

        DocumentFile destinationFolder = DocumentFile.fromTreeUri(this, uri);

        if(!destinationFolder.exists())
            return;
        if(!destinationFolder.isDirectory())
            return;

        // Builds the name to look for, e.g. fileName "clip" with fileExtension "mp4" gives
        // "clip.mp4".
        String fileName = String.format("%s.%s", localFile.fileName, localFile.fileExtension);

        if(localFile.downloadToFolder){

            DocumentFile dfFileFolder = destinationFolder.findFile(localFile.folderName);

            if(dfFileFolder != null){
                if(dfFileFolder.isDirectory()){
                    destinationFolder = dfFileFolder;
                }
            }

        }

        destinationFolder.listFiles();

        DocumentFile dfFile = destinationFolder.findFile(fileName);

        if(dfFile == null)
            return;

        dfFile.delete();
    }

    /**
     * Returns the chosen download root, or the subfolder named by the cleaned folderName when the
     * item is set to download into its own folder.
     */
    private DocumentFile findDestinationPath(LocalFile item){
        if(!item.isDownloadToFolder()){
            return MemoryUtils.getChosenDownloadTargetDocument();
        }
        else{
            return MemoryUtils.getChosenDownloadTargetDocument(StringHelper.getCleanFileName(item.getFolderName(), false));
        }
    }
    /**
     * Copies only descriptive fields; state, path, percentage and downloadFileName are left unset
     * here, and the caller sets the state.
     */
    private LocalFile downloadListItemToLocalFile(DownloadListItem downloadListItem){
        LocalFile localFile = new LocalFile();

        localFile.fileName = downloadListItem.fileName;
        localFile.fileExtension = downloadListItem.fileExtension;
        localFile.mediaType = downloadListItem.mediaType;
        localFile.fileSizeInBytes = downloadListItem.fileSizeInBytes;
        localFile.thumbUrl = downloadListItem.thumbUrl;
        localFile.smallThumbUrl = downloadListItem.smallThumbUrl;
        localFile.fileId = downloadListItem.fileId;
        localFile.fileUrl = downloadListItem.fileUrl;
        localFile.expirationDate = downloadListItem.expirationDate;
        localFile.iconId = downloadListItem.iconId;

        localFile.downloadToFolder = downloadListItem.isDownloadToFolder();
        localFile.folderName = downloadListItem.folderName;

        return localFile;
    }

    /**
     * Matches by string, so a fileId of 42 matches "42". Returns the first match, or null when the
     * id is null or no list is loaded yet.
     */
    private LocalFile findFile(String globalFileId){
        if (globalFileId == null || files == null)
            return null;

        for (LocalFile localFile : files){
            if (globalFileId.equals(""+localFile.fileId))
                return localFile;
        }

        return null;
    }

    /**
     * Callers use a false result to clear the shared error notification once no record is in
     * Error.
     */
    private boolean isErrorFiles(){
        if(files == null){
            return false;
        }

        for (LocalFile localFile : files){
            if (localFile.state == LocalFile.State.Error)
                return true;
        }

        return false;
    }

    /**
     * stopForeground(true) also removes the notification, and it runs only when there is no queue
     * or the queue holds no items.
     */
    private void hideForegroundNotification(){
        if(mDownloadQueue == null || mDownloadQueue.getAllItemsCount() == 0)
            stopForeground(true);
    }
    /**
     * Only needed from O on, because startService uses startForegroundService there, which
     * requires the service to call startForeground promptly.
     */
    private void foregroundCreate(){
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            return;

        startForeground(DownloadNotification.DOWNLOAD_SERVICE_NOTIFICATION, DownloadNotification.getInstance().serviceNotification());
    }
    private void loadFilesList(){
        try {
            // The database sorts by state descending, then local_file_id ascending. orderList then
            // re-sorts by rank, and because Collections.sort is stable, the id order survives
            // within each rank. On SQLException the download table is recreated and files keeps
            // its previous value.
            QueryBuilder queryBuilder = DatabaseHelper.getHelper().getDao(LocalFile.class).queryBuilder();
            queryBuilder.orderBy("state", false);
            queryBuilder.orderBy("local_file_id", true);
            files = queryBuilder.query();
            orderList(files);
        } catch (SQLException e) {
            recreateDownloadTable();
            e.printStackTrace();
        }
    }
    private void orderList(List<LocalFile> fileList){
        Collections.sort(fileList, comparator);
    }

    private void recreateDownloadTable(){
        DatabaseHelper.getHelper().recreateDownloadTable();
    }

    /**
     * A new item becomes a Pending record inserted at the head of the list and saved before the
     * destination is checked, so a failed check leaves a saved record that error() then marks as
     * Error. An existing Paused or Error record is resumed instead, and any other state only shows
     * an optional toast.
     */
    private void startDownload(DownloadListItem downloadListItem){
        LocalFile localFile = findFile(""+downloadListItem.fileId);
        if (localFile == null){
            if (files == null)
                files = new ArrayList<>();

            localFile = downloadListItemToLocalFile(downloadListItem);
            localFile.state = LocalFile.State.Pending;
            files.add(0, localFile);

            localFile.save();

            DocumentFile destinationPath = findDestinationPath(localFile);

            // The checks run in order, exists, then isDirectory, then canWrite, so only the first
            // failing one is reported.
            if(!destinationPath.exists())
                error(""+localFile.fileId, 4, "Destination folder does not exists", null);
            else if(!destinationPath.isDirectory())
                error(""+localFile.fileId, 4, "Destination folder does not folder", null);
            else if(!destinationPath.canWrite())
                error(""+localFile.fileId, 5, "Can't write to folder", null);
            else {
                // The transfer itself starts only when this request succeeds, in
                // UrlRequestListener.onSuccess with NEXT_START.
                mRequest = new GetUrlDownloadRequest(downloadListItem.getFileId(), new UrlRequestListener(localFile.fileId, UrlRequestListener.NEXT_START));
                RequestManager.getInstance().doRequest(mRequest);
            }

        } else if (localFile.state == LocalFile.State.Paused){
            resumeDownload(localFile);
        } else if (localFile.state == LocalFile.State.Error){
            resumeDownload(localFile);
        } else {
            if(showToastMessages){
                int stringId = R.string.notification_download_file_in_progress;
                if (localFile.state == LocalFile.State.Downloaded) {
                    stringId = R.string.notification_download_file_downloaded;
                }
                Application.getInstance().showToast(stringId, true);
            }

        }
    }

    /**
     * Items are handled in order, and each new one goes to index 0, so a batch sits reversed at
     * the head of the list until the next sort.
     */
    private void startDownload(ArrayList<DownloadListItem> downloadItems){

        for (DownloadListItem item : downloadItems){
            startDownload(item);

        }
    }
    /**
     * For Error records with code 1, 2 or 8, a new URL is fetched and the resume happens on
     * success. Other Error records with no path restart from scratch. Everything else resumes with
     * the stored downloadFileName and size, so the queue can continue the existing file.
     */
    private void resumeDownload(LocalFile localFile){

        if(localFile.state == LocalFile.State.Error){
            // These errors need a fresh download URL before resuming
            if(
                    localFile.downloadError == 1 ||
                    localFile.downloadError == 2 ||
                    localFile.downloadError == 8){

                mRequest = new GetUrlDownloadRequest(localFile.getFileId(), new UrlRequestListener(localFile.fileId, UrlRequestListener.NEXT_RESUME));
                RequestManager.getInstance().doRequest(mRequest);

                return;
            }
            else if(localFile.path == null){
                // The path is set only in started(), so a null path means the transfer never began
                // and there is no partial file to continue.
                mDownloadQueue.download(
                        ""+localFile.fileId,
                        localFile.fileUrl,
                        findDestinationPath(localFile));
                return;
            }

        }

        mDownloadQueue.resume(
                ""+localFile.fileId,
                localFile.fileUrl,
                findDestinationPath(localFile),
                localFile.downloadFileName,
                localFile.fileSizeInBytes
                );
    }
    /**
     * The incoming objects are parceled copies, so the live record is looked up by fileId to make
     * state changes land on the list instance; unknown ids are skipped.
     */
    private void resumeDownload(ArrayList<LocalFile> localFiles){

        for (LocalFile localFile : localFiles){
            LocalFile downloadFile = findFile(""+localFile.fileId);
            if (downloadFile == null)
                continue;

            resumeDownload(downloadFile);
        }
    }

    /**
     * Only tells the queue; the record becomes Paused later, when the queue calls paused().
     */
    private void pauseDownload(ArrayList<LocalFile> localFiles){

        for (LocalFile localFile : localFiles){
            mDownloadQueue.pause("" + localFile.fileId);
        }

    }
    /**
     * For each record, the notification is removed, the live record leaves the list and the queue
     * is asked to cancel it. If the queue held the item, only the database row is deleted here.
     * Otherwise the disk file and the row are deleted on a background thread. DELETE_FINISHED is
     * posted in both cases.
     */
    public void deleteDownload(ArrayList<LocalFile> localFiles){
        ArrayList<LocalFile> localFilesToDelete = new ArrayList<>();

        for (LocalFile localFile : localFiles){
            DownloadNotification.getInstance().deleteNotification(localFile.localFileId);

            LocalFile downloadFile = findFile(""+localFile.getFileId());

            if(downloadFile != null) {
                files.remove(downloadFile);
            }

            // True when the queue held an item with this id.
            boolean isExist = mDownloadQueue.cancel(""+localFile.getFileId());

            if(isExist){
                if(downloadFile != null){
                    downloadFile.delete();
                }
            }
            else{
                localFilesToDelete.add(downloadFile);
            }
        }

        if(localFilesToDelete.isEmpty()){
            EventBus.getDefault().post(new DownloadMessage(null, DownloadMessage.Action.DELETE_FINISHED));
            return;
        }

        // Deleting from disk runs off the main thread. The loop stops early if the user logs out,
        // but DELETE_FINISHED is still posted afterwards.
        new Thread(() -> {

            for (LocalFile localFile : localFilesToDelete){

                if(!SessionManager.getInstance().getUserIsLogged())
                    break;

                if(localFile == null)
                    continue;

                deleteFileFromDisk(localFile);
                localFile.delete();
            }

            EventBus.getDefault().post(new DownloadMessage(null, DownloadMessage.Action.DELETE_FINISHED));

        }).start();


    }
    /**
     * Stops every transfer; the service stops itself only when no client is bound.
     */
    private void shutdownDownload(){
        mDownloadQueue.stopAll();

        if(!bound){
            stopSelf();
        }

    }

    /**
     * Stops only when unbound and the queue is missing or empty, so active transfers keep the
     * service alive.
     */
    private void stopIfNotNecessary(){
        if(!bound){
            if(mDownloadQueue == null || mDownloadQueue.getAllItemsCount() == 0){
                stopSelf();
            }
        }
    }

    public void showDownloadList(){
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context;
        // SINGLE_TOP reuses the screen if it is already on top.
        Intent downloadsIntent = new Intent(DownloadService.this, DownloadsActivity.class);
        downloadsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(downloadsIntent);
    }

    /**
     * On O and above the service must be started in the foreground, which onStartCommand honors by
     * calling foregroundCreate first.
     */
    public static void startService(Context context, Intent intent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else{
            context.startService(intent);
        }
    }

    // Orders files by state: downloading, paused, error, pending, downloaded
    private Comparator<LocalFile> comparator = new Comparator<LocalFile>(){
        // Ranks for the first and second argument, set on each compare for the five listed states:
        // Downloading 10, Paused 9, Error 8, Pending 7, Downloaded 6.
        int rank = 6;
        int otherRank = 6;

        @Override
        public int compare(LocalFile one, LocalFile two)
        {
            if (one.state == LocalFile.State.Downloading)
                rank = 10;
            if (one.state == LocalFile.State.Paused)
                rank = 9;
            if (one.state == LocalFile.State.Error)
                rank = 8;
            if (one.state == LocalFile.State.Pending)
                rank = 7;
            if (one.state == LocalFile.State.Downloaded)
                rank = 6;
            if (two.state == LocalFile.State.Downloading)
                otherRank = 10;
            if (two.state == LocalFile.State.Paused)
                otherRank = 9;
            if (two.state == LocalFile.State.Error)
                otherRank = 8;
            if (two.state == LocalFile.State.Pending)
                otherRank = 7;
            if (two.state == LocalFile.State.Downloaded)
                otherRank = 6;

            // A higher rank sorts first. Downloading (10) against Pending (7) gives otherRank <
            // rank, so the result is -1 and Downloading comes first.
            if (otherRank == rank)
                return 0;
            if (otherRank > rank)
                return 1;
            else
                return -1;
        }
    };

    /**
     * The list loads only for a logged-in user. The queue must exist before resumeDownloads(true),
     * which restarts Error records and Downloading or Pending records missing from the queue. The
     * connectivity receiver is unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if(SessionManager.getInstance().getUserIsLogged())
            loadFilesList();

        mDownloadQueue = new DownloadQueue(this);

        resumeDownloads(true);

        mNetworkReceiver = new DownloadNetworkReceiver(this);
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onRebind(Intent intent) {
        // Binding again after onUnbind returned true lands here; it has the same effect as onBind.
        bound = true;
        hideForegroundNotification();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A bound client keeps the service alive, so the foreground notification can go when
        // nothing is downloading.
        bound = true;
        hideForegroundNotification();
        return mBinder;
    }

    /**
     * Returns to the foreground on O and above, then stops if nothing is left to do; returning
     * true makes later binds call onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        foregroundCreate();
        stopIfNotNecessary();

        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Called before anything else so that a startForegroundService launch always reaches
        // startForeground, even for a null intent.
        foregroundCreate();

        // A null intent is what a START_STICKY restart delivers, so nothing more is done.
        if(intent == null)
            return Service.START_STICKY;

        String action = intent.getAction();

        if (action == null) {
            stopIfNotNecessary();
        }
        else {
            Bundle extras = intent.getExtras();
            // Missing extras become an empty Bundle, so later getBoolean and
            // getParcelableArrayList calls have something to read.
            if (extras == null)
                extras = new Bundle();
            showToastMessages = extras.getBoolean(DOWNLOAD_SHOW_TOASTS, false);

            if (action.equals(ACTION_START_DOWNLOAD)){
                ArrayList<DownloadListItem> downloadItems = extras.getParcelableArrayList(DOWNLOAD_ITEM);

                // A start without an item list is rejected with an exception rather than ignored.
                if (downloadItems == null) throw new IllegalArgumentException("Wrong object to download");

                startDownload(downloadItems);
            }
            // The action strings are all different, so at most one of these separate checks
            // matches.
            if (action.equals(ACTION_PAUSE_DOWNLOAD))
                pauseDownload(extras.getParcelableArrayList(DOWNLOAD_ITEM));
            if (action.equals(ACTION_PAUSE_DOWNLOAD_SHOW)) {
                pauseDownload(extras.getParcelableArrayList(DOWNLOAD_ITEM));
                showDownloadList();
            }
            if (action.equals(ACTION_RESUME_DOWNLOAD))
                resumeDownload(extras.getParcelableArrayList(DOWNLOAD_ITEM));
            if (action.equals(ACTION_DELETE_DOWNLOAD))
                deleteDownload(extras.getParcelableArrayList(DOWNLOAD_ITEM));
            if (action.equals(ACTION_DELETE_DOWNLOAD_SHOW)) {
                deleteDownload(extras.getParcelableArrayList(DOWNLOAD_ITEM));
                showDownloadList();
            }
            if (action.equals(ACTION_SHUTDOWN_DOWNLOAD))
                shutdownDownload();
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mNetworkReceiver);

        // Cancels only the last URL request. Nulling the queue makes any later onSuccess return at
        // its null check.
        if(mRequest != null) mRequest.cancel();
        if(mDownloadQueue != null)
        {
            mDownloadQueue.stop();
            mDownloadQueue = null;
        }
    }

    @Override
    public void started(String globalFileId, DocumentFile documentFile, String downloadFileName) {
        if(!SessionManager.getInstance().getUserIsLogged())
            return;

        LocalFile localFile = findFile(globalFileId);
        if (localFile == null) {
            Log.w(DownloadService.class.getName(), "Started error. Probably file was deleted.");
            return;
        }

        localFile.state = LocalFile.State.Downloading;
        localFile.path = documentFile.getUri().toString();

        localFile.downloadFileName = downloadFileName;
        localFile.startDownloadDate = System.currentTimeMillis();
        localFile.save();

        orderList(files);

        EventBus.getDefault().post(new DownloadMessage(localFile, DownloadMessage.Action.DOWNLOAD_CHANGE));
        DownloadNotification.getInstance().updateNotification(localFile);

        if (!isErrorFiles())
            DownloadNotification.getInstance().deleteErrorNotification();
    }

    @Override
    public void progress(String globalFileId, float percentageFloat) {
        LocalFile localFile = findFile(globalFileId);
        if (localFile == null) {
            Log.w(DownloadService.class.getName(), "Progress error. Probably file was deleted.");
            return;
        }
        localFile.setPercentage((int)(percentageFloat * 100));
        localFile.save();

        EventBus.getDefault().post(new DownloadMessage(localFile, DownloadMessage.Action.DOWNLOAD_PROGRESS));
        DownloadNotification.getInstance().updateProgressNotification(localFile);
    }

    @Override
    public void finished(String globalFileId, DocumentFile documentFile) {
        if(!SessionManager.getInstance().getUserIsLogged())
            return;

        LocalFile localFile = findFile(globalFileId);
        if (localFile == null) {
            Log.w(DownloadService.class.getName(), "Finished. Probably file was deleted.");
            return;
        }

        localFile.state = LocalFile.State.Downloaded;
        localFile.path = documentFile.getUri().toString();
        localFile.save();

        SessionManager.getInstance().incrementDownloadedFilesCounter();
        RatingHelper.getInstance().incrementDownload();

        orderList(files);

        EventBus.getDefault().post(new DownloadMessage(localFile, DownloadMessage.Action.DOWNLOAD_CHANGE));
        DownloadNotification.getInstance().summarySuccessNotification(localFile.localFileId);

        if (!isErrorFiles())
            DownloadNotification.getInstance().deleteErrorNotification();

        FileUtil.galleryAddContent(this, documentFile.getUri());

        stopIfNotNecessary();
    }

    @Override
    public void error(String globalFileId, int apiError, String message, DocumentFile documentFile) {
        if(!SessionManager.getInstance().getUserIsLogged())
            return;

        LocalFile localFile = findFile(globalFileId);
        if (localFile == null) {
            Log.w(DownloadService.class.getName(), "Download error. Probably file was deleted.");
            return;
        }
        if (apiError == 8) {
            if(OtherUtils.isExpired(localFile.expirationDate)){
                apiError = 9;
            }
            else {
                LocalFile downloadFile = findFile(globalFileId);
                if (downloadFile != null) {
                    localFile.state = LocalFile.State.Error;
                    localFile.downloadError = apiError;
                    resumeDownload(downloadFile);
                }

                return;
            }
        }

        localFile.state = LocalFile.State.Error;
        localFile.downloadError = apiError;
        localFile.save();

        orderList(files);

        EventBus.getDefault().post(new DownloadMessage(localFile, DownloadMessage.Action.DOWNLOAD_CHANGE));
        DownloadNotification.getInstance().summaryErrorNotification(localFile.localFileId);

        if (!isErrorFiles())
            DownloadNotification.getInstance().deleteErrorNotification();

        stopIfNotNecessary();
    }

    @Override
    public void paused(String globalFileId) {
        if(!SessionManager.getInstance().getUserIsLogged())
            return;

        LocalFile localFile = findFile(globalFileId);
        if (localFile == null) {
            Log.w(DownloadService.class.getName(), "Paused error. Probably file was deleted.");
            return;
        }

        localFile.state = LocalFile.State.Paused;
        localFile.save();

        orderList(files);

        EventBus.getDefault().post(new DownloadMessage(localFile, DownloadMessage.Action.DOWNLOAD_CHANGE));
        DownloadNotification.getInstance().deleteNotification(localFile.localFileId);

        if (!isErrorFiles())
            DownloadNotification.getInstance().deleteErrorNotification();

        stopIfNotNecessary();
    }

    /**
     * Handles at most one branch per record, since each needs a different state. Error records are
     * always retried. Downloading records, and Pending ones when includePending is set, restart
     * only if the queue has no item with their id.
     */
    public void resumeDownloads(boolean includePending) {

        if(files == null)
            return;

        for (LocalFile localFile : files){
            if (localFile.state == LocalFile.State.Error)
                resumeDownload(localFile);
            if (localFile.state == LocalFile.State.Downloading && !mDownloadQueue.exists("" + localFile.fileId))
                resumeDownload(localFile);
            if (includePending && localFile.state == LocalFile.State.Pending && !mDownloadQueue.exists(""+localFile.fileId))
                resumeDownload(localFile);
        }
    }

    //<editor-fold desc="INNER CLASSES">

    private class UrlRequestListener implements RequestListener<GetDownloadUrl> {
        /**
         * The id of the record to update when the response arrives; the record may have been
         * deleted in the meantime, which both callbacks check.
         */
        private long globalFileId;
        private int nextAction;

        /**
         * NEXT_START calls download for a fresh transfer; NEXT_RESUME calls resume with the stored
         * file name and size.
         */
        public static final int NEXT_START           = 1;
        public static final int NEXT_RESUME          = 2;

        UrlRequestListener(long globalFileId, int nextAction){
            this.globalFileId = globalFileId;
            this.nextAction = nextAction;
        }

        @Override
        public void onSuccess(GetDownloadUrl data) {
            if(mDownloadQueue == null)
                return;

            if(!SessionManager.getInstance().getUserIsLogged())
                return;

            LocalFile localFile = findFile(""+globalFileId);

            if (localFile == null) {
                Log.e(DownloadService.class.getSimpleName(), "onSuccess get url to download. File not exists in database.");
                return;
            }

            SessionManager.getInstance().setAvailableTransfer(data.accountTransfer);

            // 605: not enough transfer
            if (data.code.intValue() == 605) {
                onError(data.code);
                return;
            }
            localFile.expirationDate = data.licenseValidTo;
            localFile.fileUrl = data.fileUrl;

            localFile.save();

            if (nextAction == NEXT_START){
                mDownloadQueue.download(
                        ""+localFile.fileId,
                        localFile.fileUrl,
                        findDestinationPath(localFile));
            }
            if (nextAction == NEXT_RESUME){
                mDownloadQueue.resume(
                        ""+localFile.fileId,
                        localFile.fileUrl,
                        findDestinationPath(localFile),
                        localFile.downloadFileName,
                        localFile.fileSizeInBytes
                        );
            }

        }

        @Override
        public void onError(int apiError) {
            if(!SessionManager.getInstance().getUserIsLogged())
                return;

            LocalFile localFile = findFile(""+globalFileId);

            if (localFile == null) {
                Log.e(DownloadService.class.getSimpleName(), "onError get url to download. File not exists in database.");
                return;
            }

            localFile.state = LocalFile.State.Error;
            localFile.downloadError = apiError;
            localFile.save();

            if (showToastMessages){
                if(apiError == 605)
                    Application.getInstance().showToast(R.string.error_not_enough_transfer, true);
            }

            EventBus.getDefault().post(new DownloadMessage(localFile, DownloadMessage.Action.DOWNLOAD_CHANGE));
        }
    }

    public interface DownloadUIListener {
        void onDownloadChangeProgress(LocalFile localFile);
        void onDownloadChange(LocalFile localFile);
        void onDeleteFinished();
    }

    //</editor-fold>

    //<editor-fold desc="FILES GETTERS">

    public List<LocalFile> getFilesList(MediaType mediaType, LocalFile.State[] states, FilterItem filterItem){
        // A record whose state is in states is added whatever its size or media type. Other
        // records are added only when they fall within the size bounds and match mediaType. A
        // bound of 0 or less means no limit; e.g. with sizeFrom 1000, a 500-byte file is skipped.
        // A state listed twice adds a matching record twice, since the inner loop does not stop.
        List<LocalFile> localFiles = new ArrayList<>();

        int sizeFrom = filterItem.getSizeFromInBytes();
        int sizeTo = filterItem.getSizeToInBytes();

        boolean isInside = false;

        if (files == null)
            return localFiles;

        for (LocalFile item : files){

            isInside = false;

            for (LocalFile.State state : states){
                if (item.state.getState() == state.getState()){
                    localFiles.add(item);
                    isInside = true;
                }
            }

            if(isInside)
                continue;

            if (sizeFrom > 0 && sizeFrom > item.getFileSizeInBytes())
                continue;
            if (sizeTo > 0 && sizeTo < item.getFileSizeInBytes())
                continue;

            if (item.mediaType == mediaType)
                localFiles.add(item);
        }

        return localFiles;
    }
    /**
     * Passes every state except Downloaded, so all unfinished records come back and only
     * Downloaded ones are filtered by media type and size.
     */
    public List<LocalFile> getFilesList(MediaType mediaType, FilterItem filterItem){
        return getFilesList(mediaType, new LocalFile.State[]{LocalFile.State.Downloading, LocalFile.State.Pending,
                LocalFile.State.Error, LocalFile.State.Paused}, filterItem);
    }

    /**
     * Returns an empty list for a null filter. A non-empty extension must match exactly, case
     * included, and the size bounds work as in getFilesList; state and media type are not checked.
     */
    public List<LocalFile> getFilesListExtSize(FilterItem filterItem){
        if(filterItem == null)
            return new ArrayList<>();

        int sizeFrom = filterItem.getSizeFromInBytes();
        int sizeTo = filterItem.getSizeToInBytes();
        String fileExtension = filterItem.getFileExtension();

        List<LocalFile> localFiles = new ArrayList<>();

        if (files == null)
            return localFiles;

        for (LocalFile item : files){

            if (fileExtension != null && !fileExtension.isEmpty()){

                String fileExtension1 = item.fileExtension;

                if (fileExtension1 == null || !fileExtension1.equals(fileExtension)){
                    continue;
                }
            }

            if (sizeFrom > 0 && sizeFrom > item.getFileSizeInBytes())
                continue;
            if (sizeTo > 0 && sizeTo < item.getFileSizeInBytes())
                continue;

            localFiles.add(item);
        }

        return localFiles;
    }
    //</editor-fold>

}
