/*
 * Caches the views of one download-progress row, looked up once from the inflated row, and dims or
 * restores them together. setEnabledAlpha fades the text views and the progress bar through
 * whole-view alpha. It fades the icon and the two image buttons through drawable alpha, so their
 * backgrounds keep full opacity.
 */
package com.talrovel.helpers.ViewHolders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrovel.R;

public class ViewHolderCellDownloadProgress {
    public ProgressBar progressPause;
    public ImageView ivIcon;
    public TextView tvFileName, tvDownloadStatus, tvFileExpirationDate, tvDownloadSize, tvDownloadPercentage;
    public ImageButton buttonPauseRetry, buttonCancel;
    public ImageView iconOverlay;
    /**
     * Drawable alpha for the disabled state, on a 0–255 scale. -1 means unset and becomes 153,
     * which is 60% of 255 (153 / 255 = 0.6), matching the 0.6f used for the text views. A caller
     * may store another value first to change the dimmed icon level.
     */
    public int imgAlpha = -1;

    /**
     * setEnabledAlpha dereferences every view looked up here except iconOverlay, so the row layout
     * must contain those ids; a missing id leaves the field null.
     */
    public ViewHolderCellDownloadProgress(View convertView) {
        tvDownloadPercentage = (TextView) convertView.findViewById(R.id.tvDownloadPercentage);
        buttonPauseRetry = (ImageButton) convertView.findViewById(R.id.buttonPauseRetry);
        tvDownloadStatus = (TextView) convertView.findViewById(R.id.tvDownloadStatus);
        tvDownloadSize = (TextView) convertView.findViewById(R.id.tvDownloadSize);
        buttonCancel = (ImageButton) convertView.findViewById(R.id.buttonCancel);
        iconOverlay = (ImageView) convertView.findViewById(R.id.iconOverlay);
        tvFileName = (TextView) convertView.findViewById(R.id.adapter_filename);
        tvFileExpirationDate = (TextView) convertView.findViewById(R.id.tvFileExpirationDate);
        ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
        progressPause = (ProgressBar) convertView.findViewById(R.id.buttonPauseRetryProgress);
    }

    public void setEnabledAlpha(boolean enabled) {
        if (imgAlpha == -1) {
            imgAlpha = 153;
        }
        if (enabled) {
            tvDownloadPercentage.setAlpha(1.0f);
            tvDownloadSize.setAlpha(1.0f);
            tvDownloadStatus.setAlpha(1.0f);
            tvFileExpirationDate.setAlpha(1.0f);
            tvFileName.setAlpha(1.0f);
            buttonCancel.setImageAlpha(255);
            buttonPauseRetry.setImageAlpha(255);
            ivIcon.setImageAlpha(255);
            progressPause.setAlpha(1.0f);

        } else {
            tvDownloadPercentage.setAlpha(0.6f);
            tvDownloadSize.setAlpha(0.6f);
            tvDownloadStatus.setAlpha(0.6f);
            tvFileExpirationDate.setAlpha(0.6f);
            tvFileName.setAlpha(0.6f);
            buttonCancel.setImageAlpha(imgAlpha);
            buttonPauseRetry.setImageAlpha(imgAlpha);
            ivIcon.setImageAlpha(imgAlpha);
            progressPause.setAlpha(0.6f);
        }
    }
}
