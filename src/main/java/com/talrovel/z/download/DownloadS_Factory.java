/*
 * Dagger-generated factory for DownloadS. Each get() calls the no-argument constructor, while
 * create() returns one shared factory held in a lazily loaded holder class.
 */
package com.talrovel.z.download;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class DownloadS_Factory implements Factory<DownloadS> {
  @Override
  public DownloadS get() {
    return newInstance();
  }

  public static DownloadS_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DownloadS newInstance() {
    return new DownloadS();
  }

  private static final class InstanceHolder {
    private static final DownloadS_Factory INSTANCE = new DownloadS_Factory();
  }
}
