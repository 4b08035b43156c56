/*
 * Dagger factory that builds UploadS through its no-argument constructor. create returns one
 * shared factory instance, held in a nested holder class.
 */
package com.talrovel.z.upload;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class UploadS_Factory implements Factory<UploadS> {
  @Override
  public UploadS get() {
    return newInstance();
  }

  public static UploadS_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UploadS newInstance() {
    return new UploadS();
  }

  private static final class InstanceHolder {
    private static final UploadS_Factory INSTANCE = new UploadS_Factory();
  }
}
