/*
 * Declares the one hook through which the fragment-level Hilt component injects a
 * DownloadsListFragment; the fragment's injection code casts its component to this interface.
 */
package com.talrovel.fragments;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = DownloadsListFragment.class
)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface DownloadsListFragment_GeneratedInjector {
  void injectDownloadsListFragment(DownloadsListFragment downloadsListFragment);
}
