/*
 * Fills the single uploadBridge field of an UploadListFragment. injectMembers takes a value from
 * the provider and passes it to the public static setter, which writes the field directly.
 */
package com.talrovel.fragments;

import com.talrovel.z.upload.UploadBridge;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

@DaggerGenerated
public final class UploadListFragment_MembersInjector implements MembersInjector<UploadListFragment> {
  private final Provider<UploadBridge> uploadBridgeProvider;

  public UploadListFragment_MembersInjector(Provider<UploadBridge> uploadBridgeProvider) {
    this.uploadBridgeProvider = uploadBridgeProvider;
  }

  public static MembersInjector<UploadListFragment> create(
      Provider<UploadBridge> uploadBridgeProvider) {
    return new UploadListFragment_MembersInjector(uploadBridgeProvider);
  }

  @Override
  public void injectMembers(UploadListFragment instance) {
    // Queries the provider again on each call, so a repeat injection may swap in a different
    // bridge.
    injectUploadBridge(instance, uploadBridgeProvider.get());
  }

  @InjectedFieldSignature("com.talrovel.fragments.UploadListFragment.uploadBridge")
  public static void injectUploadBridge(UploadListFragment instance, UploadBridge uploadBridge) {
    instance.uploadBridge = uploadBridge;
  }
}
