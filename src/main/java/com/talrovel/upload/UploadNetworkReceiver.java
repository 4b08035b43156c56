/*
 * Reacts to connectivity broadcasts by asking the UploadService it was built with to resume
 * uploads. It skips the sticky broadcast that arrives when it is registered and any broadcast that
 * comes while no network is available.
 */
package com.talrovel.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrovel.utils.Logs;
import com.talrovel.utils.NetworkUtils;

/**
 * Registered by UploadService for CONNECTIVITY_ACTION. When the network comes back, the uploads
 * that stopped on an error or that the queue no longer runs are resumed.
 */
public class UploadNetworkReceiver extends BroadcastReceiver {

    private final UploadService mService;

    public UploadNetworkReceiver(UploadService service) {
        mService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered at registration is no change of network; onCreate has
        // already resumed everything then.
        if (isInitialStickyBroadcast())
            return;

        if (NetworkUtils.isNetworkAvailable(context)) {
            Logs.d("Network available, resuming uploads");
            // Every broadcast that finds a network runs this, so repeated broadcasts call it
            // repeatedly.
            mService.resumeNetworkDownloads(false);
        }
    }
}
