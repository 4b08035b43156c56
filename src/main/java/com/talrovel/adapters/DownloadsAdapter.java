/*
 * Renders the download list of LocalFile items. Rows not yet in the Downloaded state get a
 * progress cell, and every other row goes through the base tree adapter's own binding. Each
 * progress cell shows the name, size, extension, an icon, a percentage, an expiration note and a
 * status line, all reread from the item on every bind. The adapter is also the click listener for
 * each cell's pause/retry and cancel buttons. It stores the row's position, item and pause spinner
 * on those buttons as tags, so onClick can forward the action to the DownloadsListFragment without
 * looking the row up again.
 */
package com.talrovel.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovel.R;
import com.talrovel.enums.MediaType;
import com.talrovel.fragments.DownloadsListFragment;
import com.talrovel.helpers.ViewHolders.ViewHolderCellDownloadProgress;
import com.talrovel.models.LocalFile;
import com.talrovel.utils.ImageDownloadUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DownloadsAdapter extends BaseTreeAdapter<LocalFile> {
	
	/**
	 * View type for progress rows. It pairs with the -1 that getInternalItemViewType returns for
	 * downloaded rows, so getInternalViewTypeCount reports 2.
	 */
	private static int TYPE_DOWNLOADING = 1;
	private DownloadsListFragment downloadsListFragment;
	
	public DownloadsAdapter(DownloadsListFragment downloadsListFragment, AppCompatActivity activity) {
		super(activity);
		this.downloadsListFragment = downloadsListFragment;
	}
	
	@Override
	protected View bindView(int position, int viewType, View convertView, ViewGroup parent) {
		if (viewType == TYPE_DOWNLOADING) {
			return getDownloadingView(position, convertView, parent);
		}
		return super.bindView(position, viewType, convertView, parent);
	}
	
	private View getDownloadingView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolderCellDownloadProgress holder;
		// A recycled row is reused only if it already holds a progress holder. A row that was
		// inflated for a downloaded item fails the instanceof test and gets a fresh
		// cell_download_in_progress layout instead.
		if ((convertView != null) && (convertView.getTag() != null) && (convertView.getTag() instanceof ViewHolderCellDownloadProgress)) {
			holder = (ViewHolderCellDownloadProgress) convertView.getTag();
		} else {
			v = LayoutInflater.from(getActivityContext()).inflate(R.layout.cell_download_in_progress, parent, false);
			holder = new ViewHolderCellDownloadProgress(v);
			v.setTag(holder);
		}
		LocalFile downloadItem = getItem(position);
		holder.tvFileName.setText(downloadItem.getFileName());

		// Listeners and tags are set again on every bind because a recycled row still carries the
		// previous item's position and item. onClick reads these tags to know what was pressed.
		holder.buttonPauseRetry.setOnClickListener(this);
		holder.buttonPauseRetry.setTag(R.id.tag_list_index, position);
		holder.buttonPauseRetry.setTag(R.id.tag_list_item, downloadItem);
		holder.buttonPauseRetry.setTag(R.id.tag_list_pause_progress, holder.progressPause);

		holder.buttonCancel.setOnClickListener(this);
		holder.buttonCancel.setTag(R.id.tag_list_index, position);
		holder.buttonCancel.setTag(R.id.tag_list_item, downloadItem);

		holder.tvDownloadSize.setText(downloadItem.getFileSize() + " | " + downloadItem.getFileExtension());

		//load icon image
		ImageDownloadUtil.showDefaultIcon(holder.ivIcon, downloadItem.getIconId(), R.color.files_list_icon);
		// The default icon is applied first so rows of other media types keep it. Images then load
		// their thumbnail over it, and videos swap to the fixed video drawable.
		if (downloadItem.getMediaType() == MediaType.IMAGE) {
			ImageDownloadUtil.loadImage(holder.ivIcon, downloadItem.getThumbUrl(), downloadItem.getIconId(), R.color.files_list_icon, true);
		}
		if (downloadItem.getMediaType() == MediaType.VIDEO) {
			holder.ivIcon.setImageResource(R.drawable.files_list_video);
		}

		// While action mode is active, each progress cell is dimmed through
		// setEnabledAlpha(false).
		if (isActionMode()) {
			holder.setEnabledAlpha(false);
		} else {
			holder.setEnabledAlpha(true);
		}

		setupState(holder, downloadItem);
		return v;
	}

	@Override
	public int getInternalItemViewType(int position) {
		// Downloaded items return -1, which bindView passes to the base class. Every other state
		// selects the progress cell.
		if (getItem(position).getState() == LocalFile.State.Downloaded) {
			return -1;
		}
		return TYPE_DOWNLOADING;
	}

	@Override
	public int getInternalViewTypeCount() {
		return 2;
	}

	/**
	 * Colours and visibilities are reset first because a recycled row may still show a previous
	 * state's red status, error overlay, hidden button or pause spinner. Each case then overrides
	 * only what differs: Error turns the status red and shows the error overlay, and Pending hides
	 * the pause/retry button. A state outside these four cases keeps the reset defaults.
	 */
	private void setupState(ViewHolderCellDownloadProgress holder, LocalFile downloadItem) {
		Resources resources = getContext().getResources();
		holder.tvDownloadPercentage.setTextColor(resources.getColor(R.color.font_color_secondary));
		holder.tvDownloadStatus.setTextColor(resources.getColor(R.color.font_color_secondary));
		holder.buttonPauseRetry.setVisibility(View.VISIBLE);
		holder.iconOverlay.setVisibility(View.INVISIBLE);
		holder.progressPause.setVisibility(View.INVISIBLE);
		switch (downloadItem.getState()) {
			case Downloading:
				holder.buttonPauseRetry.setImageResource(R.drawable.selector_icon_download_pause);
				holder.tvDownloadPercentage.setText(getPercentageStringForItem(downloadItem));
				setFileExpirationDate(downloadItem, true, holder.tvFileExpirationDate);
				holder.tvDownloadStatus.setText(getContext().getString(R.string.downloaded_inprogress_msg));
				break;
			case Paused:
				holder.tvDownloadPercentage.setText(getPercentageStringForItem(downloadItem));
				holder.tvDownloadStatus.setText(resources.getString(R.string.download_paused));
				setFileExpirationDate(downloadItem, true, holder.tvFileExpirationDate);
				holder.buttonPauseRetry.setImageResource(R.drawable.selector_icon_download_resume);
				break;
			case Error:
				holder.tvDownloadPercentage.setText(getPercentageStringForItem(downloadItem));
				setFileExpirationDate(downloadItem, true, holder.tvFileExpirationDate);
				holder.tvDownloadStatus.setTextColor(Color.RED);
				holder.tvDownloadStatus.setText(resources.getString(R.string.downloaded_error));
				holder.buttonPauseRetry.setImageResource(R.drawable.selector_icon_download_reload);
				holder.iconOverlay.setImageResource(R.drawable.icon_notification_error);
				holder.iconOverlay.setVisibility(View.VISIBLE);
				break;
			case Pending:
				holder.tvDownloadStatus.setText(resources.getString(R.string.download_pending));
				setFileExpirationDate(downloadItem, true, holder.tvFileExpirationDate);
				holder.tvDownloadPercentage.setText(getPercentageStringForItem(downloadItem));
				holder.buttonPauseRetry.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * A future expiration date shows the transfer info string followed by the date, and a past or
	 * current date shows the retransfer string. With a null date the message stays empty, and the
	 * text view is neither changed nor made visible.
	 */
	private void setFileExpirationDate(LocalFile downloadedFileItem, boolean isDownloadsListContainer, TextView textView) {
		String messageToDisplay = "";
		Date expirationDate = downloadedFileItem.getExpirationDate();
		Date currentDate = new Date();
		if (expirationDate != null && expirationDate.after(currentDate)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM HH:mm");
			// Formatting in UTC means the time shown is UTC, not the device's local time, for
			// example "05-03 14:30".
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			messageToDisplay = getContext().getString(R.string.download_transfer_info)
					+ " " + dateFormat.format(downloadedFileItem.getExpirationDate());
		} else if (expirationDate != null){
			messageToDisplay = getContext().getString(R.string.download_transfer_info_retransfer);
		}
		if (!messageToDisplay.equals("") && isDownloadsListContainer) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(messageToDisplay);
		}
	}
	
	/**
	 * Returns an empty string when progress is "0%" or the item is Pending. Otherwise the
	 * percentage, such as "25%", is inserted into the downloaded_progress format string.
	 */
	private String getPercentageStringForItem(LocalFile downloadItem) {
		String percentageString = getPercentageForItem(downloadItem);
		if (percentageString.equals("0%") || downloadItem.getState() == LocalFile.State.Pending) {
			percentageString = "";
		} else {
			percentageString = getContext().getResources().getString(R.string.downloaded_progress, percentageString);
		}
		return percentageString;
	}
	
	/**
	 * Uses the item's own percentage when it is above zero. Otherwise the percentage is derived
	 * from the bytes already on disk: 250 of 1000 bytes gives (250*100)/1000 = 25%. Multiplying
	 * before dividing keeps integer precision, and a missing or empty file leaves "0%".
	 */
	private String getPercentageForItem(LocalFile downloadItem) {
		String percentageString = "0%";
		if (downloadItem.getPercentage() > 0) {
			percentageString = downloadItem.getPercentage() + "%";
		} else {
			File file = downloadItem.getFile();
			if (file != null && file.exists() && file.length() != 0) {
				percentageString = (int) ((file.length() * 100) / downloadItem.getFileSizeInBytes()) + "%";
			}
		}
		return percentageString;
	}
	
	/**
	 * A pause/retry press pauses a Downloading item. A Paused or Error item opens the transfer
	 * confirmation if its URL has expired, and resumes otherwise. Cancel deletes the file through
	 * the fragment, and any other view goes to the base class.
	 */
	@Override
	public void onClick(View view) {
		LocalFile downloadItem = (LocalFile) view.getTag(R.id.tag_list_item);
		
		if (downloadItem != null && view.getId() == R.id.buttonPauseRetry) {
			switch (downloadItem.getState()) {
				case Downloading:
					downloadsListFragment.pauseDownload(downloadItem);
					break;
				case Paused:
					if (downloadItem.hasUrlExpired()) {
						downloadsListFragment.openTransferConfirmation(downloadItem);
					} else {
						downloadsListFragment.resumeDownloadFromUserClick(downloadItem);
					}
					break;
				case Error:
					if (downloadItem.hasUrlExpired()) {
						downloadsListFragment.openTransferConfirmation(downloadItem);
					} else {
						downloadsListFragment.resumeDownloadFromUserClick(downloadItem);
					}
					break;
			}
			// After any pause/retry press, the button is hidden and the spinner stored in its tag
			// is shown. They stay that way until setupState resets them on the next bind.
			view.setVisibility(View.INVISIBLE);
			((View)view.getTag(R.id.tag_list_pause_progress)).setVisibility(View.VISIBLE);
		} else if (downloadItem != null && view.getId() == R.id.buttonCancel) {
			downloadsListFragment.deleteFile(downloadItem);
		} else {
			super.onClick(view);
		}
	}
	
	/**
	 * Removes the item from the adapter's data and redraws the list so the row disappears.
	 */
	public void removeItem(LocalFile downloadItem) {
		getAdapterData().remove(downloadItem);
		notifyDataSetChanged();
	}
	
}
