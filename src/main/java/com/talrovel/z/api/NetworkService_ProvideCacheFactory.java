/*
 * Supplies the OkHttp Cache for injection by taking a Context from its provider on each get() and
 * delegating to NetworkService.provideCache.
 */
package com.talrovel.z.api;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;

@DaggerGenerated
public final class NetworkService_ProvideCacheFactory implements Factory<Cache> {
  private final Provider<Context> contextProvider;

  public NetworkService_ProvideCacheFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Cache get() {
    return provideCache(contextProvider.get());
  }

  public static NetworkService_ProvideCacheFactory create(Provider<Context> contextProvider) {
    return new NetworkService_ProvideCacheFactory(contextProvider);
  }

  public static Cache provideCache(Context context) {
    // A null Cache from the module fails here with an exception rather than surfacing later inside
    // the HTTP client that uses it.
    return Preconditions.checkNotNullFromProvides(NetworkService.INSTANCE.provideCache(context));
  }
}
