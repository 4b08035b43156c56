/*
 * Injects a DownloadsActivity in two layers. The download bridge field on the BaseActivity side is
 * set through BaseActivity_MembersInjector, and then the activity's own downloadBridge field is
 * set from a second provider.
 */
package com.talrovel.activities;

import com.talrovel.z.download.DownloadBridge;
import com.talrovel.z.views.BaseActivity_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

@DaggerGenerated
public final class DownloadsActivity_MembersInjector implements MembersInjector<DownloadsActivity> {
  private final Provider<DownloadBridge> downloadBridgeProvider;

  /**
   * A separate provider of the same type, so each of the two fields gets its own source.
   */
  private final Provider<DownloadBridge> downloadBridgeProvider2;

  public DownloadsActivity_MembersInjector(Provider<DownloadBridge> downloadBridgeProvider,
      Provider<DownloadBridge> downloadBridgeProvider2) {
    this.downloadBridgeProvider = downloadBridgeProvider;
    this.downloadBridgeProvider2 = downloadBridgeProvider2;
  }

  public static MembersInjector<DownloadsActivity> create(
      Provider<DownloadBridge> downloadBridgeProvider,
      Provider<DownloadBridge> downloadBridgeProvider2) {
    return new DownloadsActivity_MembersInjector(downloadBridgeProvider, downloadBridgeProvider2);
  }

  @Override
  public void injectMembers(DownloadsActivity instance) {
    // The inherited field is filled before the subclass field; because two providers are queried,
    // the two fields may hold different objects unless the binding is scoped.
    BaseActivity_MembersInjector.injectDownloadBridge(instance, downloadBridgeProvider.get());
    injectDownloadBridge(instance, downloadBridgeProvider2.get());
  }

  @InjectedFieldSignature("com.talrovel.activities.DownloadsActivity.downloadBridge")
  public static void injectDownloadBridge(DownloadsActivity instance,
      DownloadBridge downloadBridge) {
    instance.downloadBridge = downloadBridge;
  }
}
