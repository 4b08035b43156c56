/*
 * Dagger factory for UploadWorker. It holds providers for the UploadBridge and UploadS
 * dependencies. get combines the Context and WorkerParameters supplied at run time with values
 * drawn from those providers.
 */
package com.talrovel.z.upload;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.DaggerGenerated;

import javax.inject.Provider;

@DaggerGenerated
public final class UploadWorker_Factory {
  private final Provider<UploadBridge> uploadBridgeProvider;

  private final Provider<UploadS> uploadSProvider;

  public UploadWorker_Factory(Provider<UploadBridge> uploadBridgeProvider,
      Provider<UploadS> uploadSProvider) {
    this.uploadBridgeProvider = uploadBridgeProvider;
    this.uploadSProvider = uploadSProvider;
  }

  /**
   * Each call draws its dependencies from the providers again. Whether they are shared between
   * workers depends on the bindings behind those providers.
   */
  public UploadWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, uploadBridgeProvider.get(), uploadSProvider.get());
  }

  public static UploadWorker_Factory create(Provider<UploadBridge> uploadBridgeProvider,
      Provider<UploadS> uploadSProvider) {
    return new UploadWorker_Factory(uploadBridgeProvider, uploadSProvider);
  }

  public static UploadWorker newInstance(Context context, WorkerParameters params,
      UploadBridge uploadBridge, UploadS uploadS) {
    return new UploadWorker(context, params, uploadBridge, uploadS);
  }
}
