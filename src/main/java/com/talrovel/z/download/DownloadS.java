/*
 * Runs the app's file downloads. It keeps an in-memory list of LocalFile records loaded from the
 * database, passes intent actions (start, pause, resume, delete, shutdown) to a DownloadQueue, and
 * handles the queue's callbacks. Each callback updates a record's state, saves it, re-sorts the
 * list, posts a DownloadMessage on EventBus and refreshes notifications. Starting a new file saves
 * a Pending record, checks the destination folder, then requests a download URL;
 * UrlRequestListener hands that URL to the queue as a fresh download or as a resume. Callbacks
 * find records by id string, so a record removed by deleteDownload makes later callbacks for it
 * log a warning and return.
 */
package com.talrovel.z.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.download.DownloadNetworkReceiver;
import com.talrovel.download.DownloadNotification;
import com.talrovel.download.DownloadQueue;
import com.talrovel.enums.MediaType;
import com.talrovel.helpers.RatingHelper;
import com.talrovel.helpers.StringHelper;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.managers.RequestManager;
import com.talrovel.managers.SessionManager;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.FileListItem;
import com.talrovel.models.FilterItem;
import com.talrovel.models.LocalFile;
import com.talrovel.modelsgson.GetDownloadUrl;
import com.talrovel.requestsgson.async.GetUrlDownloadRequest;
import com.talrovel.utils.DatabaseHelper;
import com.talrovel.utils.FileUtil;
import com.talrovel.utils.MemoryUtils;
import com.talrovel.utils.OtherUtils;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.greenrobot.eventbus.EventBus;

@Singleton
public class DownloadS implements DownloadQueue.FileDownloadCallback {

    /**
     * Intent action strings, matched by exact equality in onStartCommand.
     */
    public static final String ACTION_START_DOWNLOAD = "start_download";

    public static final String ACTION_PAUSE_DOWNLOAD = "pause_download";

    public static final String ACTION_PAUSE_DOWNLOAD_SHOW = "action_pause_download_show";

    public static final String ACTION_RESUME_DOWNLOAD = "resume_download";

    public static final String ACTION_DELETE_DOWNLOAD = "delete_download";

    public static final String ACTION_DELETE_DOWNLOAD_SHOW = "action_delete_download_show";

    public static final String ACTION_SHUTDOWN_DOWNLOAD = "action_shutdown_download";

    /**
     * Bundle key for the parcelable list: START_DOWNLOAD reads DownloadListItem entries, every
     * other action reads LocalFile entries.
     */
    public static final String DOWNLOAD_ITEM = "download_item";

    /**
     * Optional boolean extra, read again on every command that has an action and defaulting to
     * false, so one command's toast setting carries over to later callbacks.
     */
    public static final String DOWNLOAD_SHOW_TOASTS = "download_show_toasts";

    /**
     * Stays null when the user was not logged in at construction or the database load failed;
     * startDownload creates it on first use. It is re-sorted by comparator after every state
     * change, and findFile scans it linearly.
     */
    private List<LocalFile> files;

    /**
     * Holds only the most recent URL request, because each new request overwrites it, so onDestroy
     * can cancel only that one.
     */
    private GetUrlDownloadRequest mRequest;

    private DownloadNetworkReceiver mNetworkReceiver;

    /**
     * Replaced in resumeDownload once the queue reports it is stopped, and set to null by
     * onDestroy; onSuccess checks for that null.
     */
    private DownloadQueue mDownloadQueue;

    private boolean showToastMessages = false;

    /**
     * The queue must exist before resumeDownloads runs, because every resume path calls into it.
     * If the user is not logged in, files stays null and resumeDownloads returns at once.
     */
    @Inject
    public DownloadS() {
        if (SessionManager.getInstance().getUserIsLogged()) {
            this.loadFilesList();
        }
        this.mDownloadQueue = new DownloadQueue(this);
        this.resumeDownloads(true);
    }

    /**
     * Uses startForegroundService, so the target service is expected to call startForeground
     * shortly after it starts.
     */
    public static void startService(Context context, Intent intent){
        context.startForegroundService(intent);
    }

    /**
     * A null intent or a null action is ignored. Missing extras are replaced with an empty Bundle,
     * so the toast flag falls back to false. The separate ifs still match at most one action,
     * because the action strings all differ.
     */
    public void onStartCommand(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (action != null) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            showToastMessages = bundle.getBoolean(DOWNLOAD_SHOW_TOASTS, false);

            if(action.equals(ACTION_START_DOWNLOAD)){
                // Only the start action rejects a missing list, throwing IllegalArgumentException;
                // the other actions pass what the bundle returns straight to their handlers.
                ArrayList<DownloadListItem> fileItems = bundle.getParcelableArrayList(DOWNLOAD_ITEM);
                if (fileItems == null) {
                    throw new IllegalArgumentException("Wrong object to download");
                }
                this.startDownload(fileItems);
            }
            if(action.equals(ACTION_PAUSE_DOWNLOAD)){
                ArrayList<LocalFile> localFiles = bundle.getParcelableArrayList(DOWNLOAD_ITEM);
                this.pauseDownload(localFiles);
            }
            if (action.equals(ACTION_PAUSE_DOWNLOAD_SHOW)) {
                this.pauseDownload(bundle.getParcelableArrayList(DOWNLOAD_ITEM));
                this.showDownloadList();
            }
            if(action.equals(ACTION_RESUME_DOWNLOAD)){
                ArrayList<LocalFile> localFiles = bundle.getParcelableArrayList(DOWNLOAD_ITEM);
                this.resumeDownload(localFiles);
            }
            if(action.equals(ACTION_DELETE_DOWNLOAD)){
                ArrayList<LocalFile> localFiles = bundle.getParcelableArrayList(DOWNLOAD_ITEM);
                this.deleteDownload(localFiles);
            }
            if (action.equals(ACTION_DELETE_DOWNLOAD_SHOW)) {
                this.deleteDownload(bundle.getParcelableArrayList(DOWNLOAD_ITEM));
                this.showDownloadList();
            }
            if(action.equals(ACTION_SHUTDOWN_DOWNLOAD)){
                shutdownDownload();
            }
        }
    }

    private void startDownload(ArrayList<DownloadListItem> files) {
        for (DownloadListItem item : files) {
            DownloadS.this.startDownload(item);
        }
    }

    /**
     * New file: the record is saved as Pending and put at the front of the list before the folder
     * checks. A failed check then goes through error() and marks that record Error with code 4 or
     * 5. A null destination returns and leaves the record Pending. Known file: Paused and Error
     * files are resumed; any other state only shows a toast when toasts are on, either
     * "downloaded" for Downloaded or "in progress" otherwise.
     */
    private void startDownload(DownloadListItem item) {
        LocalFile localFile = this.findFile("" + item.getFileId());
        if (localFile == null) {
            if (files == null) {
                files = new ArrayList<>();
            }

            localFile = this.downloadListItemToLocalFile(item);
            localFile.setState(LocalFile.State.Pending);
            files.add(0, localFile);
            localFile.save();

            DocumentFile path = this.findDestinationPath(localFile);
            if (path == null) {
                return;
            }
            if(!path.exists()){
                error("" + localFile.getFileId(), 4, "Destination folder does not exists", null);
                return;
            }
            if (!path.isDirectory()) {
                error("" + localFile.getFileId(), 4, "Destination folder does not folder", null);
                return;
            }
            if(!path.canWrite()){
                error("" + localFile.getFileId(), 5, "Can't write to folder", null);
                return;
            }

            // Passes 1, which is UrlRequestListener.NEXT_START, so a successful reply calls
            // mDownloadQueue.download rather than resume.
            mRequest = new GetUrlDownloadRequest(item.getFileId(), new UrlRequestListener(localFile.getFileId(), 1));
            RequestManager.getInstance().doRequest(mRequest);
        } else {
            if(localFile.getState() == LocalFile.State.Paused) {
                this.resumeDownload(localFile);
            } else if(localFile.getState() == LocalFile.State.Error){
                this.resumeDownload(localFile);
            } else if (showToastMessages) {
                int textId = localFile.getState() == LocalFile.State.Downloaded ? R.string.notification_download_file_downloaded : R.string.notification_download_file_in_progress;
                Application.getInstance().showToast(textId, true);
            }
        }
    }

    /**
     * Error files are always retried. Downloading files, and Pending files when includePending is
     * true, are restarted only if the queue holds no entry with their id, as happens with the new
     * queue built in the constructor.
     */
    public void resumeDownloads(boolean includePending) {
        if (files == null) {
            return;
        }
        for (LocalFile file : files) {
            if (file.getState() == LocalFile.State.Error) {
                this.resumeDownload(file);
            }
            if (file.getState() == LocalFile.State.Downloading) {
                if (!mDownloadQueue.exists("" + file.getFileId())) {
                    this.resumeDownload(file);
                }
            }
            if (includePending && file.getState() == LocalFile.State.Pending) {
                if (!mDownloadQueue.exists("" + file.getFileId())) {
                    this.resumeDownload(file);
                }
            }
        }
    }

    /**
     * Ids with no matching record in files are skipped without error.
     */
    private void resumeDownload(ArrayList<LocalFile> files) {
        for (FileListItem item : files) {
            LocalFile localFile = this.findFile("" + item.getFileId());
            if (localFile == null) {
                continue;
            }
            this.resumeDownload(localFile);
        }
    }

    /**
     * For an Error record, codes 1, 2 and 8 first fetch a new URL and then resume through
     * NEXT_RESUME. A null path means started() never ran, because started() is what sets the path,
     * so the file starts as a fresh download. Any other case resumes with the saved file name and
     * size, on a new queue if the current one is stopped.
     */
    private void resumeDownload(LocalFile localFile) {
        if (localFile.getState() == LocalFile.State.Error) {
            // these errors need a fresh download URL before retrying
            if (localFile.getDownloadError() == 1 ||
                    localFile.getDownloadError() == 2 ||
                    localFile.getDownloadError() == 8) {
                mRequest = new GetUrlDownloadRequest(localFile.getFileId(), new UrlRequestListener(localFile.getFileId(), 2));
                RequestManager.getInstance().doRequest(mRequest);
                return;
            } else if (localFile.getPath() == null) {
                mDownloadQueue.download("" + localFile.getFileId(), localFile.getFileUrl(), this.findDestinationPath(localFile));
                return;
            }
        }

        if (mDownloadQueue.isStopped()) {
            mDownloadQueue = new DownloadQueue(this);
        }

        mDownloadQueue.resume(
                localFile.getFileId() + "",
                localFile.getFileUrl(),
                this.findDestinationPath(localFile),
                localFile.getDownloadFileName(),
                localFile.getFileSizeInBytes());
    }

    /**
     * Only asks the queue to pause; the record's state changes later, in the paused() callback.
     */
    private void pauseDownload(ArrayList<LocalFile> files) {
        for (FileListItem item : files) {
            mDownloadQueue.pause("" + item.getFileId());
        }
    }

    /**
     * Each record is removed from files at once, so later queue callbacks for it find nothing. If
     * cancel returns true, only the record is deleted; otherwise the file on disk and the record
     * are removed on a new thread. notCancelledFiles can hold null for unknown ids, and the worker
     * skips those. For example, with two files where cancel returns true for one and false for the
     * other, the first record is deleted inline, the second file is removed in the background, and
     * one DELETE_FINISHED event is posted at the end.
     */
    public void deleteDownload(ArrayList<LocalFile> files) {
        ArrayList<LocalFile> notCancelledFiles = new ArrayList<>();
        for (LocalFile item : files) {
            DownloadNotification.getInstance().deleteNotification(item.getLocalFileId());
            LocalFile localFile = this.findFile("" + item.getFileId());

            if (localFile != null) {
                this.files.remove(localFile);
            }

            if (mDownloadQueue.cancel("" + item.getFileId())) {
               if (localFile != null){
                   localFile.delete();
               }
            } else {
                notCancelledFiles.add(localFile);
            }
        }

        if (notCancelledFiles.isEmpty()) {
            EventBus.getDefault().post(new DownloadMessage(null, DownloadMessage.Action.DELETE_FINISHED));
        } else {

            new Thread(() -> {
                for (LocalFile item : notCancelledFiles) {
                    // Stops deleting the remaining items once the user is logged out, but
                    // DELETE_FINISHED is still posted after the loop.
                    if (!SessionManager.getInstance().getUserIsLogged()) {
                        break;
                    }
                    if (item == null) {
                        continue;
                    }
                    deleteFileFromDisk(item);
                    item.delete();
                }
                EventBus.getDefault().post(new DownloadMessage(null, DownloadMessage.Action.DELETE_FINISHED));
            }).start();
        }
    }

    /**
     * The stored path is parsed as a URI, and FileUtil.isSAF decides whether it is removed through
     * DocumentFile or through java.io.File.
     */
    private void deleteFileFromDisk(LocalFile localFile) {
        if (localFile == null) {
            return;
        }
        if (localFile.getPath() == null) {
            return;
        }
        Uri uri = Uri.parse(localFile.getPath());
        if (uri == null) {
            return;
        }

        if (FileUtil.isSAF(uri)) {
            deleteFileSAF(localFile);
        } else {
            deleteFileOld(localFile);
        }
    }

    private void deleteFileOld(LocalFile localFile) {
        if (localFile == null) {
            return;
        }
        if (localFile.getPath() == null) {
            return;
        }
        Uri uri = Uri.parse(localFile.getPath());
        if (uri == null) {
            return;
        }

        // Only the URI's path component is used as a filesystem path; the boolean returned by
        // delete is ignored.
        File file = new File(uri.getPath());
        file.delete();
    }

    private void deleteFileSAF(LocalFile localFile) {
        if (localFile == null) {
            return;
        }
        if (localFile.getPath() == null) {
            return;
        }
        Uri uri = Uri.parse(localFile.getPath());
        if (uri == null) {
            return;
        }
        // The stored path is treated as the tree URI of the destination directory, matching what
        // started() and finished() save. The method returns silently if that directory is missing
        // or is not a directory.
        DocumentFile directory = DocumentFile.fromTreeUri(Application.getInstance(), uri);
        if (directory == null) {
            return;
        }
        if (!directory.exists()) {
            return;
        }
        if (!directory.isDirectory()) {
            return;
        }

        // The saved download name is used when present. Otherwise, for example, name "clip" and
        // extension "mp4" give "clip.mp4".
        String fileName = localFile.getDownloadFileName() != null ? localFile.getDownloadFileName() : String.format("%s.%s", localFile.getFileName(), localFile.getFileExtension());

        // When the file was downloaded into a named folder, the search moves into that subfolder,
        // but only if it exists as a directory; otherwise the parent directory is searched.
        if (localFile.isDownloadToFolder()) {
            DocumentFile documentFolder = directory.findFile(localFile.getFolderName());
            if (documentFolder != null && documentFolder.isDirectory()) {
                directory = documentFolder;
            }
        }

        directory.listFiles();
        DocumentFile documentFile = directory.findFile(fileName);
        if (documentFile == null)
            return;
        documentFile.delete();
    }

    private void shutdownDownload() {
        // Stops the current queue; a later resumeDownload sees isStopped() and builds a new queue.
        this.mDownloadQueue.stopAll();
    }

    @Override
    public void progress(String id, float percentage) {
        LocalFile localFile = this.findFile(id);
        if (localFile == null) {
            Log.w(this.getClass().getName(), "Progress error. Probably file was deleted.");
            return;
        }

        localFile.setPercentage((int) (percentage * 100));
        localFile.save();

        EventBus.getDefault().post(new DownloadMessage(localFile, DownloadMessage.Action.DOWNLOAD_PROGRESS));

        DownloadNotification.getInstance().updateProgressNotification(localFile);
    }

    @Override
    public void paused(String id) {
        if (!SessionManager.getInstance().getUserIsLogged()) {
            return;
        }
        LocalFile localFile = this.findFile(id);
        if (localFile == null) {
            Log.w(this.getClass().getName(), "Paused error. Probably file was deleted.");
            return;
        }

        localFile.setState(LocalFile.State.Paused);
        localFile.save();

        orderList(files);

        EventBus.getDefault().post(new DownloadMessage(localFile, DownloadMessage.Action.DOWNLOAD_CHANGE));

        DownloadNotification.getInstance().deleteNotification(localFile.getLocalFileId());

        if (!this.isErrorFiles()) {
            DownloadNotification.getInstance().deleteErrorNotification();
        }
    }

    @Override
    public void started(String id, DocumentFile path, String downloadFileName) {
        if (!SessionManager.getInstance().getUserIsLogged()) {
            return;
        }
        LocalFile localFile = this.findFile(id);
        if (localFile == null) {
            Log.w(this.getClass().getName(), "Started error. Probably file was deleted.");
            return;
        }

        localFile.setState(LocalFile.State.Downloading);
        localFile.setPath(path.getUri().toString());
        localFile.setDownloadFileName(downloadFileName);
        localFile.setStartDownloadDate(System.currentTimeMillis());
        localFile.save();

        orderList(files);

        EventBus.getDefault().post(new DownloadMessage(localFile, DownloadMessage.Action.DOWNLOAD_CHANGE));

        DownloadNotification.getInstance().updateNotification(localFile);

        if (!this.isErrorFiles()) {
            DownloadNotification.getInstance().deleteErrorNotification();
        }
    }

    @Override
    public void error(String id, int errorCode, String errorMessage, DocumentFile path) {
        if(!SessionManager.getInstance().getUserIsLogged()){
            return;
        }

        int downloadError = errorCode;
        LocalFile localFile = this.findFile(id);

        if (localFile == null) {
            Log.w(this.getClass().getName(), "Download error. Probably file was deleted.");
            return;
        }

        // error 8 is retried while the licence is still valid, otherwise reported as error 9
        if (downloadError == 8) {
            if (!OtherUtils.isExpired(localFile.getExpirationDate())) {
                // Finds the same object as localFile, because the list and id are unchanged, so
                // the state and code set next are what resumeDownload sees.
                LocalFile localFile2 = this.findFile(id);
                if (localFile2 != null) {
                    localFile.setState(com.talrovel.models.LocalFile.State.Error);
                    localFile.setDownloadError(downloadError);
                    // The record is not saved here. resumeDownload takes its code-8 branch and
                    // requests a new URL; with an expired licence the file is saved as error 9
                    // instead and not retried.
                    resumeDownload(localFile2);
                }
                return;
            } else {
                downloadError = 9;
            }
        }

        localFile.setState(LocalFile.State.Error);
        localFile.setDownloadError(downloadError);
        localFile.save();

        orderList(files);

        EventBus.getDefault().post(new DownloadMessage(localFile, DownloadMessage.Action.DOWNLOAD_CHANGE));

        // Adds this file to the error summary notification.
        DownloadNotification.getInstance().summaryErrorNotification(localFile.getLocalFileId());

        if (!this.isErrorFiles()) {
            DownloadNotification.getInstance().deleteErrorNotification();
        }
    }

    @Override
    public void finished(String id, DocumentFile path) {
        if (!SessionManager.getInstance().getUserIsLogged()) {
            return;
        }
        LocalFile localFile = this.findFile(id);
        if (localFile == null) {
            Log.w(this.getClass().getName(), "Finished. Probably file was deleted.");
            return;
        }

        localFile.setState(LocalFile.State.Downloaded);
        localFile.setPath(path.getUri().toString());
        localFile.save();

        SessionManager.getInstance().incrementDownloadedFilesCounter();
        RatingHelper.getInstance().incrementDownload();

        orderList(files);

        EventBus.getDefault().post(new DownloadMessage(localFile, DownloadMessage.Action.DOWNLOAD_CHANGE));

        DownloadNotification.getInstance().summarySuccessNotification(localFile.getLocalFileId());

        if (!this.isErrorFiles()) {
            DownloadNotification.getInstance().deleteErrorNotification();
        }

        FileUtil.galleryAddContent(Application.getInstance(), path.getUri());
    }

    /**
     * Default states are every state except Downloaded, so only Downloaded records go through the
     * size and media-type filters.
     */
    public List<LocalFile> getFilesList(MediaType mediaType, FilterItem filterItem) {
        return this.getFilesList(mediaType, new LocalFile.State[]{
                LocalFile.State.Downloading,
                LocalFile.State.Pending,
                LocalFile.State.Error,
                LocalFile.State.Paused,
        }, filterItem);
    }

    /**
     * Records whose state is in states are added whatever their media type or size; contain stops
     * them from being added a second time below. Other records must pass the size bounds, where 0
     * means no bound, and match mediaType. For example, with sizeFrom 1000 and sizeTo 5000, a
     * Paused 800-byte file is listed, a Downloaded 800-byte file is not, and a Downloaded
     * 3000-byte file of the same media type is listed. filterItem must be non-null.
     */
    public List<LocalFile> getFilesList(MediaType mediaType, LocalFile.State[] states, FilterItem filterItem) {
        List<LocalFile> list = new ArrayList<>();
        if (files == null) {
            return list;
        }

        int sizeFrom = filterItem.getSizeFromInBytes();
        int sizeTo = filterItem.getSizeToInBytes();

        for (LocalFile item : files) {
            boolean contain = false;
            for (LocalFile.State state : states) {
                if (item.getState().getState() == state.getState()) {
                    list.add(item);
                    contain = true;
                }
            }
            if (contain) {
                continue;
            }
            if (sizeFrom > 0 && sizeFrom > item.getFileSizeInBytes()) {
                continue;
            }
            if (sizeTo > 0 && sizeTo < item.getFileSizeInBytes()) {
                continue;
            }
            if (item.getMediaType() == mediaType) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Returns an empty list for a null filter. A null or empty extension matches every record;
     * otherwise the match uses exact, case-sensitive String.equals. Size bounds work as in
     * getFilesList.
     */
    public List<LocalFile> getFilesListExtSize(FilterItem filterItem) {
        if (filterItem == null) {
            return new ArrayList<>();
        }

        int sizeFrom = filterItem.getSizeFromInBytes();
        int sizeTo = filterItem.getSizeToInBytes();
        String fileExtension = filterItem.getFileExtension();

        List<LocalFile> list = new ArrayList<>();
        if (files == null) {
            return list;
        }

        for (LocalFile item : files) {
            if (fileExtension != null && !fileExtension.isEmpty()) {
                if (item.getFileExtension() == null) {
                    continue;
                }
                if (!item.getFileExtension().equals(fileExtension)) {
                    continue;
                }
            }
            if (sizeFrom > 0 && sizeFrom > item.getFileSizeInBytes()) {
                continue;
            }
            if (sizeTo > 0 && sizeTo < item.getFileSizeInBytes()) {
                continue;
            }

            list.add(item);
        }

        return list;
    }

    /**
     * Copies only catalogue fields; state, path and download name are left for the caller and for
     * the queue callbacks to set.
     */
    private LocalFile downloadListItemToLocalFile(DownloadListItem item) {
        LocalFile localFile = new LocalFile();
        localFile.setFileName(item.getFileName());
        localFile.setFileExtension(item.getFileExtension());
        localFile.setMediaType(item.getMediaType());
        localFile.setFileSizeInBytes(item.getFileSizeInBytes());
        localFile.setThumbUrl(item.getThumbUrl());
        localFile.setSmallThumbUrl(item.getSmallThumbUrl());
        localFile.setFileId(item.getFileId());
        localFile.setFileUrl(item.getFileUrl());
        localFile.setExpirationDate(item.getExpirationDate());
        localFile.setIconId(item.getIconId());
        localFile.setDownloadToFolder(item.isDownloadToFolder());
        localFile.setFolderName(item.getFolderName());
        return localFile;
    }

    /**
     * Compares against "" + fileId, so callers pass the numeric id as a decimal string; the first
     * match in the list is returned.
     */
    private LocalFile findFile(String fileId) {
        if (fileId == null) {
            return null;
        }
        if (this.files == null) {
            return null;
        }
        for (LocalFile file : this.files) {
            if (fileId.equals("" + file.getFileId())) {
                return file;
            }
        }
        return null;
    }

    /**
     * The folder name is cleaned by StringHelper before it is used to pick the destination
     * document.
     */
    private DocumentFile findDestinationPath(LocalFile localFile) {
        if (!localFile.isDownloadToFolder()) {
            return MemoryUtils.getChosenDownloadTargetDocument();
        } else {
            return MemoryUtils.getChosenDownloadTargetDocument(StringHelper.getCleanFileName(localFile.getFolderName(), false));
        }
    }

    /**
     * Remembers which file a URL request belongs to and whether its reply should start a new
     * download or resume one.
     */
    private class UrlRequestListener implements RequestListener<GetDownloadUrl> {

        public static final int NEXT_START = 1;
        public static final int NEXT_RESUME = 2;

        private long globalFileId;
        private int nextAction;

        UrlRequestListener(long globalFileId, int nextAction) {
            this.globalFileId = globalFileId;
            this.nextAction = nextAction;
        }

        @Override
        public void onError(int errorCode) {
            if (!SessionManager.getInstance().getUserIsLogged()) {
                return;
            }
            LocalFile file = DownloadS.this.findFile("" + globalFileId);
            if (file == null) {
                Log.e(DownloadS.class.getSimpleName(), "onError get url to download. File not exists in database.");
                return;
            }
            file.setState(LocalFile.State.Error);
            file.setDownloadError(errorCode);
            file.save();

            // 605: not enough transfer left on the account
            if (showToastMessages && errorCode == 605) {
                Application.getInstance().showToast(R.string.error_not_enough_transfer, true);
            }

            EventBus.getDefault().post(new DownloadMessage(file, DownloadMessage.Action.DOWNLOAD_CHANGE));
        }

        @Override
        public void onSuccess(GetDownloadUrl result) {
            if (mDownloadQueue == null) {
                return;
            }
            if (!SessionManager.getInstance().getUserIsLogged()) {
                return;
            }
            LocalFile file = DownloadS.this.findFile("" + globalFileId);
            if (file == null) {
                Log.e(DownloadS.class.getSimpleName(), "onSuccess get url to download. File not exists in database.");
                return;
            }
            // Stores the account transfer from the reply even when the reply's code is 605.
            SessionManager.getInstance().setAvailableTransfer(result.accountTransfer);
            if (result.code.intValue() == 605) {
                this.onError(result.code);
                return;
            }
            file.setExpirationDate(result.licenseValidTo);
            file.setFileUrl(result.fileUrl);
            file.save();
            if (nextAction == NEXT_START) {
                mDownloadQueue.download("" + file.getFileId(), file.getFileUrl(), DownloadS.this.findDestinationPath(file));
            }
            if (nextAction == NEXT_RESUME) {
                mDownloadQueue.resume("" + file.getFileId(), file.getFileUrl(), DownloadS.this.findDestinationPath(file), file.getDownloadFileName(), file.getFileSizeInBytes());
            }
        }
    }

    public interface DownloadUIListener {

        void onDownloadChange(LocalFile localFile);

        void onDownloadChangeProgress(LocalFile localFile);

        void onDeleteFinished();

    }

    /**
     * Used by each callback to decide whether the error summary notification can be cleared.
     */
    private boolean isErrorFiles() {
        if (this.files == null) {
            return false;
        }
        for (LocalFile file : files) {
            if (file.getState() == LocalFile.State.Error) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queries by state descending and then local_file_id ascending, then re-sorts by comparator;
     * Collections.sort is stable, so local_file_id order is kept among records of equal rank. On
     * SQLException the download table is recreated and files keeps its previous value.
     */
    private void loadFilesList() {
        try {
            QueryBuilder<LocalFile, ?> queryBuilder = DatabaseHelper.getHelper().getDao(LocalFile.class).queryBuilder();
            queryBuilder.orderBy("state", false);
            queryBuilder.orderBy("local_file_id", true);
            files = queryBuilder.query();
            this.orderList(files);
        } catch (SQLException exception) {
            this.recreateDownloadTable();
            exception.printStackTrace();
        }
    }

    private void recreateDownloadTable() {
        DatabaseHelper.getHelper().recreateDownloadTable();
    }

    /**
     * Sorts in place; callbacks call it only after findFile found a record, so files is non-null
     * there.
     */
    private void orderList(List<LocalFile> list) {
        Collections.sort(list, this.comparator);
    }

    // sorts by state rank, highest first: downloading, paused, error, pending, downloaded
    private Comparator<LocalFile> comparator = new Comparator<LocalFile>() {
        // Ranks run from 10 for Downloading down to 6 for Downloaded, and a higher rank sorts
        // earlier.
        int firstRank = 6;
        int otherRank = 6;

        @Override
        public int compare(LocalFile lhs, LocalFile rhs) {
            if (lhs.getState() == LocalFile.State.Downloading) {
                firstRank = 10;
            }
            if (lhs.getState() == LocalFile.State.Paused) {
                firstRank = 9;
            }
            if (lhs.getState() == LocalFile.State.Error) {
                firstRank = 8;
            }
            if (lhs.getState() == LocalFile.State.Pending) {
                firstRank = 7;
            }
            if (lhs.getState() == LocalFile.State.Downloaded) {
                firstRank = 6;
            }

            if (rhs.getState() == LocalFile.State.Downloading) {
                otherRank = 10;
            }
            if (rhs.getState() == LocalFile.State.Paused) {
                otherRank = 9;
            }
            if (rhs.getState() == LocalFile.State.Error) {
                otherRank = 8;
            }
            if (rhs.getState() == LocalFile.State.Pending) {
                otherRank = 7;
            }
            if (rhs.getState() == LocalFile.State.Downloaded) {
                otherRank = 6;
            }

            // For example, Downloading on the left (10) against Pending on the right (7) returns
            // -1, so the Downloading file comes first.
            if (otherRank == firstRank) {
                return 0;
            } else if (otherRank > firstRank) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    /**
     * Cancels only the last URL request, then stops the queue and sets it to null, so a URL reply
     * that arrives later is dropped by onSuccess.
     */
    public void onDestroy() {
        if (this.mRequest != null) {
            this.mRequest.cancel();
        }
        if (mDownloadQueue != null) {
            this.mDownloadQueue.stop();
            this.mDownloadQueue = null;
        }
    }

    public void showDownloadList() {

    }

    /**
     * Binder that hands clients this same DownloadS instance.
     */
    public class LocalBinder extends Binder {
        public DownloadS getDownloadService() {
            return DownloadS.this;
        }
    }
}
