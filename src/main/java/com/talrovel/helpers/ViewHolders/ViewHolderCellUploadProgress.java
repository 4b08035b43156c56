/*
 * Holds no views: the constructor accepts the row view and stores nothing from it.
 */
package com.talrovel.helpers.ViewHolders;

import android.view.View;

public class ViewHolderCellUploadProgress {
    public ViewHolderCellUploadProgress(View convertView) {
    }
}
