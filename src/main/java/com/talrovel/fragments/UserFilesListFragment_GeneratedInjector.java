/*
 * Declares the one hook through which the fragment-level Hilt component injects a
 * UserFilesListFragment; the fragment's injection code casts its component to this interface.
 */
package com.talrovel.fragments;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = UserFilesListFragment.class
)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface UserFilesListFragment_GeneratedInjector {
  void injectUserFilesListFragment(UserFilesListFragment userFilesListFragment);
}
