/*
 * Keeps a capped queue of FileToUpload items and runs at most MAX_JOBS of them at once, each in a
 * pool thread through a new UploaderS. UploaderS reports back through the callback methods.
 * Finish, error, pause and cancel remove the item from the active list and call checkQueue again,
 * which is how the next pending item starts. Listener events are posted through a Handler, so they
 * run on the thread that built this object. Code that needs both locks takes queue before
 * uploading.
 */
package com.talrovel.z.upload;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talrovel.upload.FileToUpload;
import com.talrovel.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadQueueS {
    /**
     * Every method here is invoked through handler.post, never directly on the upload thread.
     */
    public interface FileUploadCallback {
        void started(FileToUpload item);

        void paused(FileToUpload item);

        void progress(int progressPercent, int uploadId);

        void finished(FileToUpload item);

        void error(FileToUpload item, int code, String message);

        void cancel(FileToUpload item);
    }

    /**
     * Pending items, polled in their natural ordering. Guarded by synchronizing on this list
     * itself.
     */
    private PriorityQueue<FileToUpload> queue = new PriorityQueue<>();
    /**
     * Items handed to the executor and not yet removed; checkQueue keeps its size at or below
     * MAX_JOBS. Guarded by its own monitor.
     */
    private ArrayList<FileToUpload> uploading = new ArrayList<>();

    private FileUploadCallback listener;

    private Handler handler;

    private int MAX_QUEUE = 1000;
    private int MAX_JOBS = 2;

    private ExecutorService executorService;

    private Context ctx;

    public UploadQueueS(Context ctx) {
        this.ctx = ctx;
        // With MAX_JOBS of 2, the pool has 3 threads.
        executorService = Executors.newFixedThreadPool(MAX_JOBS + 1);
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one.
        handler = new Handler();
    }

    /**
     * The finish callbacks use this path, which leaves the removed item's canceled flag false.
     */
    private boolean removeById(long id) {
        return removeById(id, false);
    }

    // Drops an active upload and marks it with the given canceled flag.
    private boolean removeById(long id, boolean canceled) {
        synchronized (uploading) {
            Iterator<FileToUpload> i = uploading.iterator();
            while (i.hasNext()) {
                FileToUpload fileToUpload = i.next();
                if (fileToUpload.id == id) {
                    fileToUpload.canceled = canceled;
                    i.remove();
                    return true;
                }
            }
            return false;

        }
    }

    /**
     * Touches only pending items and leaves canceled unchanged.
     */
    private boolean removeFromQueueById(long id) {
        synchronized (queue) {
            Iterator<FileToUpload> i = queue.iterator();
            while (i.hasNext()) {
                FileToUpload fileToUpload = i.next();
                if (fileToUpload.id == id) {
                    i.remove();
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Freeing the slot before posting lets the next pending item start before the listener hears
     * of the cancel.
     */
    public void callbackCancel(final FileToUpload item) {
        removeById(item.id);
        checkQueue();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.cancel(item);
            }
        });
    }

    public void callbackError(final FileToUpload item, final int code, final String message) {
        removeById(item.id);
        // Offline, the next item is not started, so pending uploads wait for a later upload or
        // callback.
        if (NetworkUtils.isNetworkAvailable(ctx))
            checkQueue();
        if (listener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.error(item, code, message);
            }
        });
    }

    public void callbackPause(final FileToUpload item) {
        removeById(item.id);
        checkQueue();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.paused(item);
            }
        });
    }

    /**
     * Does not touch either list; it only forwards the percent and id.
     */
    public void callbackProgress(final int percent, final int id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.progress(percent, id);
            }
        });
    }

    public void callbackStart(final FileToUpload item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.started(item);
            }
        });
    }

    public void callbackSuccess(final FileToUpload item) {
        removeById(item.id);
        checkQueue();
        if (listener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.finished(item);
            }
        });
    }

    /**
     * Checks pending items first, then running ones. Both paths set canceled to true. The queue
     * lock is released before the active list is searched, so the two lookups are not one atomic
     * step.
     */
    public boolean cancel(long id) {
        synchronized (queue) {
            Iterator<FileToUpload> i = queue.iterator();
            while (i.hasNext()) {
                FileToUpload fileToUpload = i.next();
                if (fileToUpload.id == id) {
                    fileToUpload.canceled = true;
                    i.remove();
                    return true;
                }
            }
        }
        if (removeById(id, true))
            return true;
        Log.w(UploadQueueS.class.getSimpleName(), "Cancelled item, that was not added to queue");
        return false;
    }

    /**
     * Clears both lists without listener callbacks and without setting canceled on any item.
     */
    public void cancelAll() {
        synchronized (queue) {
            queue.clear();
        }
        synchronized (uploading) {
            uploading.clear();
        }
        // Reported by isStop; the next upload call sets it back to false.
        stop = true;
    }

    /**
     * Starts at most one item per call. For example, with 3 pending and 1 running, one item is
     * polled and uploading grows to 2; a second call then logs that the active list is full and
     * returns.
     */
    public void checkQueue() {
        final FileToUpload next;
        // The size check and the poll share the queue lock, so a second caller can't poll null.
        synchronized (queue) {
            if (queue.size() == 0)
                return;
            // Same lock order as getAllItemsCount; reversing it in either place could deadlock.
            synchronized (uploading) {
                if (uploading.size() >= MAX_JOBS) {
                    Log.w(getClass().getSimpleName(), "checkQueue(). Full uploading queue.");
                    return;
                }
                next = queue.poll();
                uploading.add(next);
            }
        }
        // Submitted after both locks are released; UploaderS gets this queue so it can call the
        // callback methods.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                UploaderS uploaderS = new UploaderS(ctx, UploadQueueS.this);
                uploaderS.doUpload(next);
            }
        });
    }

    /**
     * Matches by id only, across both pending and running items.
     */
    public boolean exists(FileToUpload item) {
        synchronized (queue) {
            for (FileToUpload i : queue)
                if (i.id == item.id)
                    return true;
        }
        synchronized (uploading) {
            for (FileToUpload i : uploading)
                if (i.id == item.id)
                    return true;
        }
        return false;
    }

    /**
     * Holding both locks gives a consistent total of pending plus running items.
     */
    public int getAllItemsCount() {
        synchronized (queue) {
            synchronized (uploading) {
                return queue.size() + uploading.size();
            }
        }
    }

    public boolean isStop() {
        return stop;
    }

    /**
     * If the item is in neither list, nothing happens and no callback fires. When an item is
     * found, callbackPause's own removeById finds nothing left to remove but still calls
     * checkQueue.
     */
    public void pause(final FileToUpload item) {
        if (item == null)
            throw new NullPointerException("Queue pause. File is null.");
        if (removeFromQueueById(item.id)) {
            callbackPause(item);
            return;
        }
        // A paused running item gets the same canceled flag as a cancelled one.
        if (removeById(item.id, true)) {
            callbackPause(item);
            return;
        }
    }

    private boolean stop = false;

    public void setUploadListener(FileUploadCallback listener) {
        this.listener = listener;
    }

    /**
     * Returns false for null or when 1000 items are already pending. An item whose id is already
     * queued is not rejected here.
     */
    public boolean upload(final FileToUpload item) {
        if (item == null)
            return false;
        synchronized (queue) {
            if (queue.size() >= MAX_QUEUE)
                return false;
            queue.add(item);
        }
        // The stop flag is cleared first, so the checkQueue call may start this item at once.
        stop = false;
        checkQueue();
        return true;
    }
}
