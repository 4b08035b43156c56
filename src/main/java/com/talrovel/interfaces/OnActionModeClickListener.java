package com.talrovel.interfaces;

import com.talrovel.models.FileListItem;

/**
 * Interface definition for a callback to be invoked when a list item was touched
 * in action mode.
 */
public interface OnActionModeClickListener<TListItem extends FileListItem> {

    /**
     * isSelected carries the item's selection state along with the touch.
     */
    void onClick(TListItem item, int position, boolean isSelected);
}
