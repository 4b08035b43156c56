/*
 * Callback for moving through a tree, carrying the target DownloadListItem and a boolean onRight
 * flag.
 */
package com.talrovel.interfaces;

import com.talrovel.models.DownloadListItem;

public interface OnTreeNavigate {
    void onTreeNavigate(DownloadListItem item, boolean onRight);
}
