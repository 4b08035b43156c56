/*
 * Supplies the HTTP logging interceptor, which needs no dependencies, by delegating to
 * NetworkService.provideLoggingInterceptor and rejecting a null result.
 */
package com.talrovel.z.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.logging.HttpLoggingInterceptor;

@DaggerGenerated
public final class NetworkService_ProvideLoggingInterceptorFactory implements Factory<HttpLoggingInterceptor> {
  @Override
  public HttpLoggingInterceptor get() {
    return provideLoggingInterceptor();
  }

  public static NetworkService_ProvideLoggingInterceptorFactory create() {
    // Every create() returns the one shared factory in InstanceHolder, since a factory without
    // providers holds no state.
    return InstanceHolder.INSTANCE;
  }

  public static HttpLoggingInterceptor provideLoggingInterceptor() {
    return Preconditions.checkNotNullFromProvides(NetworkService.INSTANCE.provideLoggingInterceptor());
  }

  private static final class InstanceHolder {
    /**
     * Class loading creates this lazily and once, without locks.
     */
    private static final NetworkService_ProvideLoggingInterceptorFactory INSTANCE = new NetworkService_ProvideLoggingInterceptorFactory();
  }
}
