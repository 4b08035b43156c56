/*
 * Listens for connectivity changes on behalf of the download service that registered it, and asks
 * that service to resume downloads whenever a change leaves a network available.
 */
package com.talrovel.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrovel.utils.Logs;
import com.talrovel.utils.NetworkUtils;

/**
 * Registered by DownloadService for CONNECTIVITY_ACTION. When the network comes back, the downloads
 * that stopped on an error or that the queue no longer runs are resumed.
 */
public class DownloadNetworkReceiver extends BroadcastReceiver {

    /**
     * The registering service; this receiver only calls it and never stops or unregisters it.
     */
    private final DownloadService mService;

    public DownloadNetworkReceiver(DownloadService service) {
        mService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered at registration is no change of network; onCreate has
        // already resumed everything then.
        if (isInitialStickyBroadcast())
            return;

        // A change that leaves no network does nothing here.
        if (NetworkUtils.isNetworkAvailable(context)) {
            Logs.d("Network available, resuming downloads");
            mService.resumeDownloads(false);
        }
    }
}
