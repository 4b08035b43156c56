/*
 * Supplies MyWorkerFactory objects from four providers: upload and download bridges plus upload
 * and download services. create stores the providers; get resolves all four and passes them to
 * newInstance, which calls the constructor in the order uploadBridge, downloadBridge, uploadS,
 * downloadS. Keep that order in line with the MyWorkerFactory constructor if its parameters
 * change.
 */
package com.talrovel.z.upload;

import com.talrovel.z.download.DownloadBridge;
import com.talrovel.z.download.DownloadS;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class MyWorkerFactory_Factory implements Factory<MyWorkerFactory> {
  private final Provider<UploadBridge> uploadBridgeProvider;

  private final Provider<DownloadBridge> downloadBridgeProvider;

  private final Provider<UploadS> uploadSProvider;

  private final Provider<DownloadS> downloadSProvider;

  public MyWorkerFactory_Factory(Provider<UploadBridge> uploadBridgeProvider,
      Provider<DownloadBridge> downloadBridgeProvider, Provider<UploadS> uploadSProvider,
      Provider<DownloadS> downloadSProvider) {
    this.uploadBridgeProvider = uploadBridgeProvider;
    this.downloadBridgeProvider = downloadBridgeProvider;
    this.uploadSProvider = uploadSProvider;
    this.downloadSProvider = downloadSProvider;
  }

  @Override
  public MyWorkerFactory get() {
    // A new MyWorkerFactory is built on each get, and each provider is asked for a value every
    // time.
    return newInstance(uploadBridgeProvider.get(), downloadBridgeProvider.get(), uploadSProvider.get(), downloadSProvider.get());
  }

  public static MyWorkerFactory_Factory create(Provider<UploadBridge> uploadBridgeProvider,
      Provider<DownloadBridge> downloadBridgeProvider, Provider<UploadS> uploadSProvider,
      Provider<DownloadS> downloadSProvider) {
    return new MyWorkerFactory_Factory(uploadBridgeProvider, downloadBridgeProvider, uploadSProvider, downloadSProvider);
  }

  public static MyWorkerFactory newInstance(UploadBridge uploadBridge,
      DownloadBridge downloadBridge, UploadS uploadS, DownloadS downloadS) {
    return new MyWorkerFactory(uploadBridge, downloadBridge, uploadS, downloadS);
  }
}
