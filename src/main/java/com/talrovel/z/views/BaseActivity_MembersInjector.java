/*
 * Sets the downloadBridge field of a BaseActivity through Dagger's MembersInjector contract. The
 * provider passed at construction is kept, and each injectMembers call draws one DownloadBridge
 * from it and hands that bridge to the static setter.
 */
package com.talrovel.z.views;

import com.talrovel.z.download.DownloadBridge;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

@DaggerGenerated
public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<DownloadBridge> downloadBridgeProvider;

  public BaseActivity_MembersInjector(Provider<DownloadBridge> downloadBridgeProvider) {
    this.downloadBridgeProvider = downloadBridgeProvider;
  }

  public static MembersInjector<BaseActivity> create(
      Provider<DownloadBridge> downloadBridgeProvider) {
    return new BaseActivity_MembersInjector(downloadBridgeProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // Calls get() on every injection, so whether activities share one bridge depends on the
    // provider's scope.
    injectDownloadBridge(instance, downloadBridgeProvider.get());
  }

  @InjectedFieldSignature("com.talrovel.z.views.BaseActivity.downloadBridge")
  public static void injectDownloadBridge(BaseActivity instance, DownloadBridge downloadBridge) {
    instance.downloadBridge = downloadBridge;
  }
}
