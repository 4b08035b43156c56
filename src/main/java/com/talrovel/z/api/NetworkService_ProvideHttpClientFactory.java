/*
 * Builds the OkHttpClient for injection from four inputs: a Context, a logging interceptor, a
 * headers interceptor and a Cache. Each get() resolves all four providers and hands the values to
 * NetworkService.provideHttpClient, which assembles the client, and the result is checked for null
 * before it is returned. The static create and provideHttpClient methods offer the same path to
 * callers holding either providers or ready values.
 */
package com.talrovel.z.api;

import android.content.Context;

import com.talrovel.z.api.interceptors.HeadersInterceptor;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@DaggerGenerated
public final class NetworkService_ProvideHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<Context> contextProvider;

  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  private final Provider<HeadersInterceptor> headersInterceptorProvider;

  private final Provider<Cache> cacheProvider;

  public NetworkService_ProvideHttpClientFactory(Provider<Context> contextProvider,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<HeadersInterceptor> headersInterceptorProvider, Provider<Cache> cacheProvider) {
    this.contextProvider = contextProvider;
    this.loggingInterceptorProvider = loggingInterceptorProvider;
    this.headersInterceptorProvider = headersInterceptorProvider;
    this.cacheProvider = cacheProvider;
  }

  @Override
  public OkHttpClient get() {
    // Providers are resolved in constructor parameter order on every call, so whether instances
    // are shared depends on how each provider is scoped.
    return provideHttpClient(contextProvider.get(), loggingInterceptorProvider.get(), headersInterceptorProvider.get(), cacheProvider.get());
  }

  public static NetworkService_ProvideHttpClientFactory create(Provider<Context> contextProvider,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<HeadersInterceptor> headersInterceptorProvider, Provider<Cache> cacheProvider) {
    return new NetworkService_ProvideHttpClientFactory(contextProvider, loggingInterceptorProvider, headersInterceptorProvider, cacheProvider);
  }

  public static OkHttpClient provideHttpClient(Context context,
      HttpLoggingInterceptor loggingInterceptor, HeadersInterceptor headersInterceptor,
      Cache cache) {
    // Null from the module method throws here instead of handing out a missing client.
    return Preconditions.checkNotNullFromProvides(NetworkService.INSTANCE.provideHttpClient(context, loggingInterceptor, headersInterceptor, cache));
  }
}
