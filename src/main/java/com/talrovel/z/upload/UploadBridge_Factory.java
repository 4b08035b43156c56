/*
 * Creates UploadBridge objects with the no-argument constructor; create hands back one shared
 * factory from a holder class the JVM initialises on first use, while get builds a new bridge per
 * call.
 */
package com.talrovel.z.upload;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class UploadBridge_Factory implements Factory<UploadBridge> {
  @Override
  public UploadBridge get() {
    return newInstance();
  }

  public static UploadBridge_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UploadBridge newInstance() {
    return new UploadBridge();
  }

  private static final class InstanceHolder {
    private static final UploadBridge_Factory INSTANCE = new UploadBridge_Factory();
  }
}
