/*
 * Creates HeadersInterceptor objects for injection through its no-argument constructor, and the
 * factory itself is a single shared instance.
 */
package com.talrovel.z.api.interceptors;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class HeadersInterceptor_Factory implements Factory<HeadersInterceptor> {
  @Override
  public HeadersInterceptor get() {
    // Nothing is cached here, so each get() yields a new interceptor unless a scope wraps this
    // factory.
    return newInstance();
  }

  public static HeadersInterceptor_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HeadersInterceptor newInstance() {
    return new HeadersInterceptor();
  }

  private static final class InstanceHolder {
    private static final HeadersInterceptor_Factory INSTANCE = new HeadersInterceptor_Factory();
  }
}
