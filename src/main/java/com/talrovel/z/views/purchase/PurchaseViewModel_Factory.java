/*
 * Dagger factory for PurchaseViewModel, which takes no dependencies. create returns one shared
 * factory held in InstanceHolder, while get and newInstance build a new view model on every call.
 */
package com.talrovel.z.views.purchase;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class PurchaseViewModel_Factory implements Factory<PurchaseViewModel> {
  @Override
  public PurchaseViewModel get() {
    return newInstance();
  }

  public static PurchaseViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PurchaseViewModel newInstance() {
    return new PurchaseViewModel();
  }

  private static final class InstanceHolder {
    private static final PurchaseViewModel_Factory INSTANCE = new PurchaseViewModel_Factory();
  }
}
