/*
 * Hooks DownloadsActivity into Hilt. The constructor registers a listener that calls inject() once
 * a context is available. inject() fetches the component, casts it to
 * DownloadsActivity_GeneratedInjector and injects this activity into it.
 */
package com.talrovel.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

abstract class Hilt_DownloadsActivity extends BaseMediaActivity {
  private boolean injected = false;

  Hilt_DownloadsActivity() {
    super();
    Hilt_DownloadsActivity.this._initHiltInternal();
  }

  private void _initHiltInternal() {
    this.addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        Hilt_DownloadsActivity.this.inject();
      }
    });
  }

  @Override
  protected void inject(){
    // The flag turns any later call into a no-op, so the activity is injected once at most.
    if (!injected) {
      injected = true;
      ((DownloadsActivity_GeneratedInjector) UnsafeCasts.<GeneratedComponentManagerHolder>unsafeCast(this).generatedComponent()).injectDownloadsActivity((DownloadsActivity) UnsafeCasts.<DownloadsActivity>unsafeCast(this));
    }
  }
}
