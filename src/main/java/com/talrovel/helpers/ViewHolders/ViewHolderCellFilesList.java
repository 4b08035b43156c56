/*
 * Caches the views of one file-list row and sets how faded the row looks. In setEnabledAlpha a
 * visible checkbox overrides the enabled flag, so a row in selection mode is always drawn at full
 * opacity.
 */
package com.talrovel.helpers.ViewHolders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovel.R;

public class ViewHolderCellFilesList {
    public ImageView icon, iconOverlay;
    public TextView title, info;
    public View moreButton;
    public CheckBox checkbox;
    public ViewGroup iconFrame;
    /**
     * Disabled icon alpha on a 0–255 scale; -1 marks it unset, and the first setEnabledAlpha call
     * replaces it with 153, i.e. 0.6 × 255.
     */
    public int imgAlpha = -1;

    public ViewHolderCellFilesList(View convertView) {
        checkbox = (CheckBox) convertView.findViewById(R.id.cell_file_checkbox);
        icon = (ImageView) convertView.findViewById(R.id.cell_file_icon);
        iconOverlay = (ImageView) convertView.findViewById(R.id.cell_file_icon_overlay);
        title = (TextView) convertView.findViewById(R.id.cell_file_name);
        info = (TextView) convertView.findViewById(R.id.cell_file_size);
        moreButton = convertView.findViewById(R.id.cell_file_more_button);
        iconFrame = (ViewGroup) convertView.findViewById(R.id.cell_file_icon_frame);
    }

    public void setEnabledAlpha(boolean enabled) {
        if (imgAlpha == -1) {
            imgAlpha = 153;
        }
        // Only title, info and icon change in this method; iconOverlay, moreButton, checkbox and
        // iconFrame keep whatever alpha they had.
        if (checkbox.getVisibility() == View.VISIBLE) {
            //checkbox is checked (or unchecked) = prevent modify alpha
            title.setAlpha(1.0f);
            info.setAlpha(1.0f);
            icon.setImageAlpha(255);
        } else if (enabled) {
            title.setAlpha(1.0f);
            info.setAlpha(1.0f);
            icon.setImageAlpha(255);
        } else {
            icon.setImageAlpha(imgAlpha);
            title.setAlpha(0.6f);
            info.setAlpha(0.6f);
        }
    }
}
