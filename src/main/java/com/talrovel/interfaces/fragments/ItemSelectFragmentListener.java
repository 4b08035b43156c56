/*
 * Reports a selection either as one FileListItem or as a whole list plus the index of the selected
 * entry.
 */
package com.talrovel.interfaces.fragments;

import com.talrovel.models.FileListItem;

import java.util.ArrayList;

public interface ItemSelectFragmentListener {

    void onItemSelect(FileListItem file);

    void onItemSelect(ArrayList<FileListItem> list, int selectedPos);
}
