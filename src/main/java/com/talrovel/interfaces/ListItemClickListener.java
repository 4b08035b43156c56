package com.talrovel.interfaces;

import com.talrovel.models.FileListItem;

/**
 * Interface definition for a callback to be invoked when a list item was touched.
 */
public interface ListItemClickListener<TListItem extends FileListItem> {
    /**
     * Typed by item, so listeners get their own FileListItem subclass without casting.
     */
    void onItemClick(TListItem item, int position);
}
