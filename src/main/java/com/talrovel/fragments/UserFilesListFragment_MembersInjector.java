/*
 * Fills the single uploadBridge field of a UserFilesListFragment. injectMembers takes a value from
 * the provider and passes it to the public static setter, which assigns it to the field directly.
 */
package com.talrovel.fragments;

import com.talrovel.z.upload.UploadBridge;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

@DaggerGenerated
public final class UserFilesListFragment_MembersInjector implements MembersInjector<UserFilesListFragment> {
  private final Provider<UploadBridge> uploadBridgeProvider;

  public UserFilesListFragment_MembersInjector(Provider<UploadBridge> uploadBridgeProvider) {
    this.uploadBridgeProvider = uploadBridgeProvider;
  }

  public static MembersInjector<UserFilesListFragment> create(
      Provider<UploadBridge> uploadBridgeProvider) {
    return new UserFilesListFragment_MembersInjector(uploadBridgeProvider);
  }

  @Override
  public void injectMembers(UserFilesListFragment instance) {
    // Queries the provider again on each call, so a repeat injection may swap in a different
    // bridge.
    injectUploadBridge(instance, uploadBridgeProvider.get());
  }

  @InjectedFieldSignature("com.talrovel.fragments.UserFilesListFragment.uploadBridge")
  public static void injectUploadBridge(UserFilesListFragment instance,
      UploadBridge uploadBridge) {
    // Assigns the value with no null check, overwriting any bridge set earlier.
    instance.uploadBridge = uploadBridge;
  }
}
