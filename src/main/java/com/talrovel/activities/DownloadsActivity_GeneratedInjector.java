/*
 * Declares the one hook through which the activity-level Hilt component injects a
 * DownloadsActivity; Hilt_DownloadsActivity casts its component to this interface and calls it.
 */
package com.talrovel.activities;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = DownloadsActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface DownloadsActivity_GeneratedInjector {
  void injectDownloadsActivity(DownloadsActivity downloadsActivity);
}
