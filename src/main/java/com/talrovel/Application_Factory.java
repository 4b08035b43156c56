/*
 * Builds a fully wired Application for Dagger. get() creates a bare instance through
 * newInstance(), then passes one value from each of the three providers to the static setters on
 * Application_MembersInjector. The worker factory, upload bridge and download bridge fields are
 * filled before the instance is returned. create() is the static way to build this factory and
 * does exactly what the constructor does.
 */
package com.talrovel;

import com.talrovel.z.download.DownloadBridge;
import com.talrovel.z.upload.MyWorkerFactory;
import com.talrovel.z.upload.UploadBridge;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class Application_Factory implements Factory<Application> {
  private final Provider<MyWorkerFactory> myWorkerFactoryProvider;

  private final Provider<UploadBridge> uploadBridgeProvider;

  private final Provider<DownloadBridge> downloadBridgeProvider;

  public Application_Factory(Provider<MyWorkerFactory> myWorkerFactoryProvider,
      Provider<UploadBridge> uploadBridgeProvider, Provider<DownloadBridge> downloadBridgeProvider) {
    this.myWorkerFactoryProvider = myWorkerFactoryProvider;
    this.uploadBridgeProvider = uploadBridgeProvider;
    this.downloadBridgeProvider = downloadBridgeProvider;
  }

  @Override
  public Application get() {
    // Construction comes first and field injection second; newInstance() alone sets none of the
    // three fields, so callers that skip get() receive an unwired object.
    Application instance = newInstance();
    Application_MembersInjector.injectMyWorkerFactory(instance, myWorkerFactoryProvider.get());
    Application_MembersInjector.injectUploadBridge(instance, uploadBridgeProvider.get());
    Application_MembersInjector.injectDownloadBridge(instance, downloadBridgeProvider.get());
    return instance;
  }

  public static Application_Factory create(Provider<MyWorkerFactory> myWorkerFactoryProvider,
      Provider<UploadBridge> uploadBridgeProvider, Provider<DownloadBridge> downloadBridgeProvider) {
    return new Application_Factory(myWorkerFactoryProvider, uploadBridgeProvider, downloadBridgeProvider);
  }

  public static Application newInstance() {
    return new Application();
  }
}
