package com.talrovel.interfaces;

import android.view.View;

import com.talrovel.models.FileListItem;

/**
 * Interface definition for a callback to be invoked when the extra button of a
 * list item was tapped.
 */
public interface OnListItemExtraButtonListener<TListItem extends FileListItem> {

    /**
     * v is the tapped button, passed with the item it belongs to.
     */
    void onListExtraButtonTapped(View v, TListItem item);
}
