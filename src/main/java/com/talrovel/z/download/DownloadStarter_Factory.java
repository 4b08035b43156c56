/*
 * Creates DownloadStarter objects for injection, passing each one a Context taken from the
 * provider when it is built.
 */
package com.talrovel.z.download;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class DownloadStarter_Factory implements Factory<DownloadStarter> {
  private final Provider<Context> contextProvider;

  public DownloadStarter_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DownloadStarter get() {
    // The Context is fetched per call, so each DownloadStarter receives whatever that provider
    // returns at that moment.
    return newInstance(contextProvider.get());
  }

  public static DownloadStarter_Factory create(Provider<Context> contextProvider) {
    return new DownloadStarter_Factory(contextProvider);
  }

  public static DownloadStarter newInstance(Context context) {
    return new DownloadStarter(context);
  }
}
