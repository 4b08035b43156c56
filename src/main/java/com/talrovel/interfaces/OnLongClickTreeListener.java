package com.talrovel.interfaces;

import com.talrovel.models.FileListItem;

/**
 * Interface definition for a callback to be invoked when a list item was long-pressed.
 */
public interface OnLongClickTreeListener<TListItem extends FileListItem> {
    /**
     * Gets the long-pressed item and its position, typed to the list's item class.
     */
    void onLongClick(TListItem item, int position);
}
