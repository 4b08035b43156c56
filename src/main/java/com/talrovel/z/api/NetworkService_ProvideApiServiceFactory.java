/*
 * Supplies ApiService instances to Dagger: get() asks the injected provider for an OkHttpClient
 * and passes it to NetworkService.provideApiService, and the static provideApiService lets callers
 * that already hold a client skip the provider.
 */
package com.talrovel.z.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@DaggerGenerated
public final class NetworkService_ProvideApiServiceFactory implements Factory<ApiService> {
  private final Provider<OkHttpClient> httpClientProvider;

  public NetworkService_ProvideApiServiceFactory(Provider<OkHttpClient> httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public ApiService get() {
    return provideApiService(httpClientProvider.get());
  }

  public static NetworkService_ProvideApiServiceFactory create(Provider<OkHttpClient> httpClientProvider) {
    return new NetworkService_ProvideApiServiceFactory(httpClientProvider);
  }

  public static ApiService provideApiService(OkHttpClient httpClient) {
    // checkNotNullFromProvides throws rather than let a null module result reach an injection
    // site.
    return Preconditions.checkNotNullFromProvides(NetworkService.INSTANCE.provideApiService(httpClient));
  }
}
