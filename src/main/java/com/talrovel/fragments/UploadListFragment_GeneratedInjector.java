/*
 * Declares the one hook through which the fragment-level Hilt component injects an
 * UploadListFragment; the fragment's injection code casts its component to this interface.
 */
package com.talrovel.fragments;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = UploadListFragment.class
)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface UploadListFragment_GeneratedInjector {
  void injectUploadListFragment(UploadListFragment uploadListFragment);
}
