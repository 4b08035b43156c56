/*
 * Hooks UploadActivity into Hilt. The constructor registers a listener that calls inject() once a
 * context is available. inject() fetches the component, casts it to
 * UploadActivity_GeneratedInjector and injects this activity.
 */
package com.talrovel.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

abstract class Hilt_UploadActivity extends BaseMediaActivity {
  private boolean injected = false;

  Hilt_UploadActivity() {
    super();
    Hilt_UploadActivity.this._initHiltInternal();
  }

  private void _initHiltInternal() {
    this.addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        Hilt_UploadActivity.this.inject();
      }
    });
  }

  @Override
  protected void inject(){
    // The flag turns any later call into a no-op, so injection runs once at most.
    if (!injected) {
      injected = true;
      ((UploadActivity_GeneratedInjector) UnsafeCasts.<GeneratedComponentManagerHolder>unsafeCast(this).generatedComponent()).injectUploadActivity((UploadActivity) UnsafeCasts.<UploadActivity>unsafeCast(this));
    }
  }
}
