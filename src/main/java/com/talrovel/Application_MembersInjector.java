/*
 * Fills the three injectable fields of an Application that already exists. injectMembers takes one
 * value from each provider and hands it to the matching static setter. The setters are public so
 * Application_Factory can reuse them without building an injector. Each setter writes straight to
 * a field of Application from another class in the same package, so those fields cannot be
 * private.
 */
package com.talrovel;

import com.talrovel.z.download.DownloadBridge;
import com.talrovel.z.upload.MyWorkerFactory;
import com.talrovel.z.upload.UploadBridge;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

@DaggerGenerated
public final class Application_MembersInjector implements MembersInjector<Application> {
  private final Provider<MyWorkerFactory> myWorkerFactoryProvider;

  private final Provider<UploadBridge> uploadBridgeProvider;

  private final Provider<DownloadBridge> downloadBridgeProvider;

  public Application_MembersInjector(Provider<MyWorkerFactory> myWorkerFactoryProvider,
      Provider<UploadBridge> uploadBridgeProvider, Provider<DownloadBridge> downloadBridgeProvider) {
    this.myWorkerFactoryProvider = myWorkerFactoryProvider;
    this.uploadBridgeProvider = uploadBridgeProvider;
    this.downloadBridgeProvider = downloadBridgeProvider;
  }

  public static MembersInjector<Application> create(
      Provider<MyWorkerFactory> myWorkerFactoryProvider,
      Provider<UploadBridge> uploadBridgeProvider, Provider<DownloadBridge> downloadBridgeProvider) {
    return new Application_MembersInjector(myWorkerFactoryProvider, uploadBridgeProvider, downloadBridgeProvider);
  }

  @Override
  public void injectMembers(Application instance) {
    // Every call queries each provider again, in this fixed order of worker factory, upload
    // bridge, then download bridge; whether the same object comes back each time depends on how
    // the binding is scoped.
    injectMyWorkerFactory(instance, myWorkerFactoryProvider.get());
    injectUploadBridge(instance, uploadBridgeProvider.get());
    injectDownloadBridge(instance, downloadBridgeProvider.get());
  }

  @InjectedFieldSignature("com.talrovel.Application.myWorkerFactory")
  public static void injectMyWorkerFactory(Application instance, MyWorkerFactory myWorkerFactory) {
    instance.myWorkerFactory = myWorkerFactory;
  }

  @InjectedFieldSignature("com.talrovel.Application.uploadBridge")
  public static void injectUploadBridge(Application instance, UploadBridge uploadBridge) {
    instance.uploadBridge = uploadBridge;
  }

  @InjectedFieldSignature("com.talrovel.Application.downloadBridge")
  public static void injectDownloadBridge(Application instance, DownloadBridge downloadBridge) {
    instance.downloadBridge = downloadBridge;
  }
}
