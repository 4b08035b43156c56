/*
 * Builds one app-wide Volley request queue whose HTTP stack adds a session key (when logged in), a
 * user agent and a signature token to every outgoing request, then sends requests through it
 * either asynchronously or by blocking the caller. getInstance creates the instance lazily, and
 * its constructor resolves a cache directory before starting the queue. doSyncRequest wraps the
 * request's listener so the reply stores its result on the request and wakes the waiting thread,
 * which then reads that stored result.
 */
package com.talrovel.managers;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.talrovel.Application;
import com.talrovel.encryption.MD5Encryption;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.talrovel.utils.CustomDiskBasedCache;
import com.talrovel.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpResponse;

@SuppressWarnings("unused")
public class RequestManager {

    private static RequestManager sInstance;
    /**
     * Holds the application context rather than the caller's context, so the static field does not
     * keep a screen alive.
     */
    private static Context mContext;
    private RequestQueue mRequestQueue;

    private RequestManager(Context context) {

        VolleyLog.DEBUG = false;
        mContext = context.getApplicationContext();
        prepareRequestQueue();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and one queue.
     */
    public static synchronized RequestManager getInstance() {
        if (sInstance == null) {
            sInstance = new RequestManager(Application.getInstance().getBaseContext());
        }

        return sInstance;
    }

    private RequestQueue makeNewRequestQueue(File cacheDir) {

        HurlStack hurlStack = new HurlStack() {

            @Override
            public HttpResponse performRequest(final Request<?> request, final Map<String, String> additionalHeaders)
                    throws IOException, AuthFailureError {

                if (SessionManager.getInstance().getUserIsLogged()) {
                    additionalHeaders.put("Api-Key", SessionManager.getInstance().getSessionKey());
                }
                additionalHeaders.put("User-Agent", HttpUtils.getUserAgent());
                // The token is recomputed on every attempt from that request's own URL and body.
                additionalHeaders.put("Token", signRequest(request));
                return super.performRequest(request, additionalHeaders);
            }
        };
        BasicNetwork network = new BasicNetwork(hurlStack);

        RequestQueue result;
        if (cacheDir != null) {
            // The limit is 60 × 1024 × 1024 = 62,914,560 bytes of cached responses.
            CustomDiskBasedCache cache = new CustomDiskBasedCache(cacheDir, 60 * 1024 * 1024);
            result = new RequestQueue(cache, network);
        } else {
            result = new RequestQueue(new NoCache(), network);
        }
        // Starting the queue here launches its dispatcher threads, so requests added later run
        // without a further call.
        result.start();

        return result;
    }

    private void prepareRequestQueue() {

        File mCacheDir;

        // Falls back to internal storage when external storage is unavailable.
        File externalCacheDir = mContext.getExternalCacheDir();
        if (externalCacheDir != null) {
            mCacheDir = externalCacheDir;
        } else {
            Log.w("VolleyManager", "Can't find External Cache Dir, " + "switching to application specific cache directory");
            mCacheDir = mContext.getCacheDir();
        }

        mCacheDir = new File(mCacheDir, "photos");

        // mkdirs returns false when the directory already exists, so the log line appears only
        // when it is first created.
        if (mCacheDir.mkdirs()) {
            Log.d("VolleyManager", "Created cacheDirectory: " + mCacheDir.getAbsolutePath());
        }

        // Passing null selects the NoCache branch, so responses are not stored on disk.
        mRequestQueue = makeNewRequestQueue(null);
    }

    private String signRequest(Request<?> request) {

        String path = "";
        String requestBodyString = "";
        try {
            URL url = new URL(request.getUrl());
            path = url.getPath();
            if (url.getQuery() != null) {
                path += "?" + url.getQuery();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            byte[] requestBody = request.getBody();
            if (requestBody != null) {
                requestBodyString = new String(requestBody, Charset.forName("UTF-8"));
            }
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }

        String signStr = path + requestBodyString + HttpUtils.SECRET_KEY;

        return MD5Encryption.md5(signStr.substring(1));
    }

    /**
     * Returns at once; the outcome reaches the request's own listener on the queue's delivery
     * thread.
     */
    public void doRequest(BaseGsonRequest request) {
        mRequestQueue.add(request);
    }

    public <T> T doSyncRequest(final BaseGsonRequest<T> request) {

        // This only logs and still blocks, so calling it on the main thread freezes the UI until
        // the reply.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(RequestManager.class.getName(), "Sync request run in main thread.");
        }

        final RequestListener<T> originalListener = request.getListener();

        try {
            request.setListener(new RequestListener<T>() {
                @Override
                public void onError(int errorCode) {
                    request.setResultError(errorCode);
                    if (originalListener != null) {
                        originalListener.onError(errorCode);
                    }
                    // notifyAll must be called while holding the request's monitor, or it throws
                    // IllegalMonitorStateException.
                    synchronized (request) {
                        request.notifyAll();
                    }
                }

                @Override
                public void onSuccess(T responseModel) {
                    request.setResultObject(responseModel);
                    if (originalListener != null) {
                        originalListener.onSuccess(responseModel);
                    }
                    synchronized (request) {
                        request.notifyAll();
                    }
                }
            });
            // Added under the lock that the listener notifies on, so a reply cannot notify
            // before this thread waits.
            synchronized (request) {
                mRequestQueue.add(request);
                // wait releases the monitor, which lets the listener callback take it and notify.
                request.wait();
            }
        } catch (InterruptedException e) {
            // On interruption, the method stops waiting and returns whatever result has been
            // stored so far.
            e.printStackTrace();
        }

        return request.getResultObject();
    }
}
