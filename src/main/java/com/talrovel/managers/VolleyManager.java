/*
 * Holds one process-wide Volley RequestQueue, built eagerly when the class is loaded. The queue
 * uses a 60 MB disk cache in a "photos" folder under the external cache directory, falling back to
 * the internal one, and an HTTP stack that adds headers to each request. Since construction runs
 * in the static initializer, Application.getInstance must already return the application before
 * this class is first touched.
 */
package com.talrovel.managers;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.talrovel.Application;
import com.talrovel.utils.CustomDiskBasedCache;
import com.talrovel.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

public class VolleyManager {
  
    private static final VolleyManager sInstance;
    static {
        sInstance = new VolleyManager();
    }
 
    private RequestQueue mRequestQueue;
  
    /**
     * Returns an eighth of the maximum heap in KiB, e.g. a 256 MiB heap is 262144 KiB, giving
     * 32768.
     */
    private int getDefaultLruCacheSize() {
        final int ChunkSize = 8;
        final long availableMemorySize = Runtime.getRuntime().maxMemory() / 1024;
        return (int) availableMemorySize / ChunkSize;
    }

    public static VolleyManager getInstance() {
        return sInstance;
    }

    private VolleyManager() {
        VolleyLog.DEBUG = false;
        prepareRequestQueue();
    }
 
    private void prepareRequestQueue() {
        Context context = Application.getInstance().getApplicationContext();
        File cacheDirectory = context.getExternalCacheDir();

        if(cacheDirectory == null){
            Log.w(VolleyManager.class.getSimpleName(), "Can't find External Cache Dir, switching to application specific cache directory");
            cacheDirectory = context.getCacheDir();
        }

        // mkdirs returns false when the folder already exists, so the message is logged only on
        // first creation.
        cacheDirectory = new File(cacheDirectory, "photos");
        if(cacheDirectory.mkdirs()) Log.d(VolleyManager.class.getSimpleName(), "Creted cacheDirectory: "+cacheDirectory.getAbsolutePath());
        HurlStack stack = new HurlStack(){
            @Override
            public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
                    throws IOException, AuthFailureError {
                // Session state is read on each request, so logging in or out takes effect without
                // rebuilding the queue.
                if(SessionManager.getInstance().getUserIsLogged()){
                    additionalHeaders.put("Api-Key", SessionManager.getInstance().getSessionKey());
                }
                additionalHeaders.put("User-Agent", HttpUtils.getUserAgent());

                return super.performRequest(request, additionalHeaders);
            }
        };
        BasicNetwork network = new BasicNetwork(stack);


        final int MEGABYTE = 1024 * 1024;
        CustomDiskBasedCache cache = new CustomDiskBasedCache(cacheDirectory, 60 * MEGABYTE);

        // start launches the cache and network dispatcher threads, after which requests added to
        // the queue are processed.
        mRequestQueue = new RequestQueue(cache,network);
        mRequestQueue.start();
    }
 
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

}
