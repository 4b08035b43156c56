/*
 * Declares the entry point that Hilt's activity component implements to inject fields into a
 * BaseActivity.
 */
package com.talrovel.z.views;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = BaseActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface BaseActivity_GeneratedInjector {
  /**
   * Called from Hilt_BaseActivity.inject(), at most once per activity.
   */
  void injectBaseActivity(BaseActivity baseActivity);
}
