/*
 * Fills the single downloadBridge field of a DownloadsListFragment. injectMembers takes a value
 * from the provider and passes it to the public static setter, which other injection code can also
 * call directly.
 */
package com.talrovel.fragments;

import com.talrovel.z.download.DownloadBridge;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

@DaggerGenerated
public final class DownloadsListFragment_MembersInjector implements MembersInjector<DownloadsListFragment> {
  private final Provider<DownloadBridge> downloadBridgeProvider;

  public DownloadsListFragment_MembersInjector(Provider<DownloadBridge> downloadBridgeProvider) {
    this.downloadBridgeProvider = downloadBridgeProvider;
  }

  public static MembersInjector<DownloadsListFragment> create(
      Provider<DownloadBridge> downloadBridgeProvider) {
    return new DownloadsListFragment_MembersInjector(downloadBridgeProvider);
  }

  @Override
  public void injectMembers(DownloadsListFragment instance) {
    // The provider is queried on every call, so injecting twice may replace the field with a new
    // object.
    injectDownloadBridge(instance, downloadBridgeProvider.get());
  }

  @InjectedFieldSignature("com.talrovel.fragments.DownloadsListFragment.downloadBridge")
  public static void injectDownloadBridge(DownloadsListFragment instance,
      DownloadBridge downloadBridge) {
    instance.downloadBridge = downloadBridge;
  }
}
