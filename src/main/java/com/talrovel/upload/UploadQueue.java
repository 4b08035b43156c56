/*
 * Schedules uploads. Files wait in a priority queue ordered by priorityQueue, and at most MAX_JOBS
 * of them sit in the uploading list at once, each run by an Uploader on a fixed thread pool. The
 * callback methods, which an Uploader can reach through the queue it is given, drop the file from
 * the uploading list, call checkQueue to start the next file, and post the listener call to the
 * handler's thread. The queue and the list are each guarded by their own monitor, and wherever
 * both are held, queue is locked first.
 */
package com.talrovel.upload;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talrovel.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadQueue {

    /**
     * These methods are called only through handler.post, so they run on the handler's thread and
     * never on the upload threads.
     */
    public interface FileUploadCallback {

        void cancel(FileToUpload file);

        void error(FileToUpload file, int code, String message);

        void finished(FileToUpload file);

        void paused(FileToUpload file);

        void progress(int percent, int size);

        void started(FileToUpload file);
    }

    private PriorityQueue<FileToUpload> queue = new PriorityQueue<>();
    private ArrayList<FileToUpload> uploading = new ArrayList<>();
    private FileUploadCallback listener;
    private Handler handler;
    private Context ctx;
    /**
     * Upper limit on waiting files; upload returns false once it is reached. Running files are not
     * counted.
     */
    private int MAX_QUEUE = 1000;
    private ExecutorService executorService;
    private boolean stop = false;
    /**
     * The number of concurrent uploads. The pool has one more thread than this.
     */
    private int MAX_JOBS = 2;

    public UploadQueue(Context ctx) {
        this.ctx = ctx;
        executorService = Executors.newFixedThreadPool(MAX_JOBS + 1);
        // The no-argument Handler binds to the Looper of the thread that constructs this queue.
        // That thread must have a Looper, and listener calls arrive on it.
        handler = new Handler();
    }

    private boolean removeById(long id) {
        return removeById(id, false);
    }

    /**
     * Removes the first running file with this id and sets canceled on that list entry, which may
     * be a different object than the caller's. Returns false if no running file matches.
     */
    private boolean removeById(long id, boolean canceled) {
        synchronized (uploading) {
            Iterator iterator = uploading.iterator();
            while (iterator.hasNext()) {
                FileToUpload item = (FileToUpload) iterator.next();
                if (item.id == id) {
                    item.canceled = canceled;
                    iterator.remove();
                    return true;
                }
            }
        }
        return false;
    }

    private boolean removeFromQueueById(long id) {
        synchronized (queue) {
            Iterator iterator = queue.iterator();
            while (iterator.hasNext()) {
                FileToUpload item = (FileToUpload) iterator.next();
                if (item.id == id) {
                    iterator.remove();
                    return true;
                }
            }
        }
        return false;
    }

    public void callbackCancel(final FileToUpload upload) {
        removeById(upload.id);
        checkQueue();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.cancel(upload);
            }
        });
    }

    /**
     * The slot is freed in every case, but the next file starts only while a network is available.
     * Otherwise queued files wait for a later call to checkQueue.
     */
    public void callbackError(final FileToUpload upload, final int code, final String message) {
        removeById(upload.id);

        if (NetworkUtils.isNetworkAvailable(ctx)) {
            checkQueue();
        }

        if (listener == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.error(upload, code, message);
            }
        });
    }

    public void callbackPause(final FileToUpload upload) {
        removeById(upload.id);
        checkQueue();

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.paused(upload);
            }
        });
    }

    public void callbackProgress(final int percent, final int size) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.progress(percent, size);
            }
        });
    }

    public void callbackStart(final FileToUpload upload) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.started(upload);
            }
        });
    }

    public void callbackSuccess(final FileToUpload upload) {
        removeById(upload.id);
        checkQueue();

        if (listener == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.finished(upload);
            }
        });
    }

    /**
     * A waiting file is flagged canceled and dropped from the queue. Otherwise a running file is
     * removed from uploading with canceled set. Neither path calls the listener or checkQueue.
     */
    public boolean cancel(long id) {
        synchronized (queue) {
            Iterator iterator = queue.iterator();
            while (iterator.hasNext()) {
                FileToUpload item = (FileToUpload) iterator.next();
                if (item.id == id) {
                    item.canceled = true;
                    iterator.remove();
                    return true;
                }
            }
        }

        if (removeById(id, true)) {
            return true;
        }

        Log.w(UploadQueue.class.getSimpleName(), "Cancelled item, that was not added to queue");
        return false;
    }

    /**
     * Empties both collections and sets stop, which isStop exposes and the next upload call
     * clears.
     */
    public void cancelAll() {
        synchronized (queue) {
            queue.clear();
        }
        synchronized (uploading) {
            uploading.clear();
        }

        stop = true;
    }

    /**
     * Moves at most one file per call from queue to uploading and runs it on the pool. For
     * example, with two files running and MAX_JOBS at 2, it logs and returns without polling. When
     * a callback frees a slot, it calls this again and the file with the highest priorityQueue is
     * taken.
     */
    public void checkQueue() {
        final FileToUpload upload;
        // The size check and the poll share the queue lock, so a second caller can't poll null.
        synchronized (queue) {
            if (queue.size() == 0) {
                return;
            }
            synchronized (uploading) {
                if (uploading.size() >= MAX_JOBS) {
                    Log.w(getClass().getSimpleName(), "checkQueue(). Full uploading queue.");
                    return;
                }
                upload = queue.poll();
                // The file joins uploading before its task is submitted, so from this point exists
                // and getAllItemsCount count it.
                uploading.add(upload);
            }
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                new Uploader(ctx, UploadQueue.this).doUpload(upload);
            }
        });
    }

    /**
     * Matches by id across both waiting and running files.
     */
    public boolean exists(FileToUpload file) {
        synchronized (queue) {
            for (FileToUpload f : queue) {
                if (f.id == file.id) {
                    return true;
                }
            }
        }

        synchronized (uploading) {
            for (FileToUpload f : uploading) {
                if (f.id == file.id) {
                    return true;
                }
            }
        }

        return false;
    }

    public int getAllItemsCount() {
        int allItems = 0;
        synchronized (queue) {
            synchronized (uploading) {
                allItems = queue.size() + uploading.size();
            }
        }

        return allItems;
    }

    public boolean isStop() {
        return stop;
    }

    /**
     * A waiting file is dropped from the queue and reported as paused. A running file is removed
     * with canceled set on its list entry and then reported as paused. A file in neither gets no
     * callback. callbackPause also calls checkQueue, so pausing frees a slot for the next file.
     */
    public void pause(FileToUpload file) {
        if (file == null) {
            throw new NullPointerException("Queue pause. File is null.");
        }

        if (removeFromQueueById(file.id)) {
            callbackPause(file);
            return;
        }

        if (removeById(file.id, true)) {
            callbackPause(file);
        }
    }

    public void setUploadListener(FileUploadCallback fileUploadListener) {
        this.listener = fileUploadListener;
    }

    /**
     * Returns false when MAX_QUEUE files are already waiting. Adding does not check for an id
     * already present, so the same id can be queued twice unless the caller checks exists first.
     */
    public boolean upload(FileToUpload file) {
        if (file == null) {
            throw new IllegalArgumentException("File to upload is null");
        }

        synchronized (queue) {
            if (queue.size() >= MAX_QUEUE) {
                return false;
            }
            queue.add(file);
        }

        stop = false;
        checkQueue();
        return true;
    }
}
