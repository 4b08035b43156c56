/*
 * Builds DownloadWorker objects, taking the context and worker parameters when each worker is made
 * and pulling DownloadBridge and DownloadS from the providers stored by create. newInstance calls
 * the constructor directly with objects the caller already has, bypassing the providers.
 */
package com.talrovel.z.download;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

@DaggerGenerated
public final class DownloadWorker_Factory {
  private final Provider<DownloadBridge> downloadBridgeProvider;

  private final Provider<DownloadS> downloadSProvider;

  public DownloadWorker_Factory(Provider<DownloadBridge> downloadBridgeProvider,
      Provider<DownloadS> downloadSProvider) {
    this.downloadBridgeProvider = downloadBridgeProvider;
    this.downloadSProvider = downloadSProvider;
  }

  public static DownloadWorker_Factory create(Provider<DownloadBridge> downloadBridgeProvider,
      Provider<DownloadS> downloadSProvider) {
    return new DownloadWorker_Factory(downloadBridgeProvider, downloadSProvider);
  }

  public static DownloadWorker newInstance(Context context, WorkerParameters workerParams,
      DownloadBridge downloadBridge, DownloadS downloadS) {
    return new DownloadWorker(context, workerParams, downloadBridge, downloadS);
  }

  /**
   * Both providers are queried again on every call, so whether workers share a bridge or service
   * depends on how those providers were bound.
   */
  public DownloadWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, downloadBridgeProvider.get(), downloadSProvider.get());
  }
}
