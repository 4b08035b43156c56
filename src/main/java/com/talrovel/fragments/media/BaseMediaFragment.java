/*
 * Base for the view-pager media pages: it holds the argument keys and the preview mode, and
 * provides download and opened-file helpers.
 */
package com.talrovel.fragments.media;

import com.talrovel.interfaces.ViewPagerFragmentListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.LocalFile;
import com.talrovel.utils.DatabaseHelper;
import com.talrovel.utils.FragmentsManager;
import com.talrovel.z.views.BaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * BaseMediaFragment should be extended by any fragments which are used in media player view pager.
 */
public abstract class BaseMediaFragment extends FragmentsManager.BkFragment implements ViewPagerFragmentListener
{

	// param names used in bundle
	public static final String	BUNDLE_PLAYER_MODE				= "player_type";
	public static final String	BUNDLE_ITEM_INDEX				= "index";
	public static final String	BUNDLE_DOWNLOAD_LIST_ITEM		= "download_item";
	public static final String	BUNDLE_DOWNLOAD_LIST_ITEMS_LIST	= "download_items_list";

	public enum PreviewMediaMode {
		REMOTE, LOCAL;
	}

	protected PreviewMediaMode		previewMode;

	/**
	 * Wraps the single item in a list for the hosting activity, which must be a BaseActivity or
	 * the cast fails.
	 */
	public void download(DownloadListItem item)
	{
		ArrayList<DownloadListItem> items = new ArrayList<DownloadListItem>();
		items.add(item);

		((BaseActivity) getActivity()).download(items, true);
	}

	public void openedLocalFile(LocalFile file)
	{
		// The database is written only the first time, while the file's in-memory flag is still
		// false.
		if (!file.wasOpened()) {

			try {
				Dao localFileDao = DatabaseHelper.getHelper().getDao(LocalFile.class);

				UpdateBuilder updateBuilder = localFileDao.updateBuilder();

				// Sets were_opened to true on the rows whose file_id matches this file.
				updateBuilder.updateColumnValue("were_opened", true);
				Where where = updateBuilder.where();

				where.eq("file_id", file.getFileId());

				updateBuilder.update();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}

			// Set even when the update threw, so a failed write is not tried again for this
			// object.
			file.setWasOpened(true);
		}

	}

}
