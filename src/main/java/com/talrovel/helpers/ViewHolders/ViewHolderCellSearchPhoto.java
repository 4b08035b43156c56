/*
 * Holds the image, loading progress bar and more button of one photo cell in search results, each
 * found once in the given cell view; moreButton is kept as a plain View.
 */
package com.talrovel.helpers.ViewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talrovel.R;

public class ViewHolderCellSearchPhoto {
    public ImageView image;
    public ProgressBar progress;
    public View moreButton;

    public ViewHolderCellSearchPhoto(View convertView) {
        image = (ImageView) convertView.findViewById(R.id.search_cell_image_icon);
        progress = (ProgressBar) convertView.findViewById(R.id.search_cell_image_progress);
        moreButton = convertView.findViewById(R.id.search_cell_image_more_button);
    }
}
