/*
 * Injects an UploadActivity with two values. The download bridge field inherited from the
 * BaseActivity side is set through BaseActivity_MembersInjector, and then the activity's own
 * uploadBridge field is set. Both providers are queried on every call.
 */
package com.talrovel.activities;

import com.talrovel.z.download.DownloadBridge;
import com.talrovel.z.upload.UploadBridge;
import com.talrovel.z.views.BaseActivity_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

@DaggerGenerated
public final class UploadActivity_MembersInjector implements MembersInjector<UploadActivity> {
  private final Provider<DownloadBridge> downloadBridgeProvider;

  private final Provider<UploadBridge> uploadBridgeProvider;

  public UploadActivity_MembersInjector(Provider<DownloadBridge> downloadBridgeProvider,
      Provider<UploadBridge> uploadBridgeProvider) {
    this.downloadBridgeProvider = downloadBridgeProvider;
    this.uploadBridgeProvider = uploadBridgeProvider;
  }

  public static MembersInjector<UploadActivity> create(
      Provider<DownloadBridge> downloadBridgeProvider, Provider<UploadBridge> uploadBridgeProvider) {
    return new UploadActivity_MembersInjector(downloadBridgeProvider, uploadBridgeProvider);
  }

  @Override
  public void injectMembers(UploadActivity instance) {
    // The inherited field is set before the subclass field, so base-class state is in place before
    // the activity-specific bridge.
    BaseActivity_MembersInjector.injectDownloadBridge(instance, downloadBridgeProvider.get());
    injectUploadBridge(instance, uploadBridgeProvider.get());
  }

  @InjectedFieldSignature("com.talrovel.activities.UploadActivity.uploadBridge")
  public static void injectUploadBridge(UploadActivity instance, UploadBridge uploadBridge) {
    instance.uploadBridge = uploadBridge;
  }
}
