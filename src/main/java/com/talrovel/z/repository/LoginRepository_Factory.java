/*
 * Creates LoginRepository objects for injection from a Context and an ApiService, each drawn from
 * its own provider when get() runs, while newInstance builds one directly from values already at
 * hand.
 */
package com.talrovel.z.repository;

import android.content.Context;

import com.talrovel.z.api.ApiService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class LoginRepository_Factory implements Factory<LoginRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiServiceProvider;

  public LoginRepository_Factory(Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider) {
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public LoginRepository get() {
    // Both providers are queried on every call, Context first, so repositories share instances
    // only if those providers are scoped.
    return newInstance(contextProvider.get(), apiServiceProvider.get());
  }

  public static LoginRepository_Factory create(Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider) {
    return new LoginRepository_Factory(contextProvider, apiServiceProvider);
  }

  public static LoginRepository newInstance(Context context, ApiService apiService) {
    return new LoginRepository(context, apiService);
  }
}
