/*
 * Binds file and folder items into list rows. A normal mode forwards row, long and extra-button
 * clicks to listeners, and edit modes show checkboxes and track a selection. bindView reads each
 * item's type and media type to choose texts, icon, thumbnail and which controls appear. Disabled
 * items are dimmed and get no click handling. Selection lives in CheckedSet as string keys built
 * from file or folder ids, so it does not depend on recycled row views; mode changes, newData,
 * selectAll and unselectAll clear it. Each row carries its item and position as keyed view tags,
 * which the click handlers read back.
 */
package com.talrovel.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.talrovel.R;
import com.talrovel.enums.MediaType;
import com.talrovel.helpers.ViewHolders.ViewHolderCellFilesList;
import com.talrovel.interfaces.ListItemClickListener;
import com.talrovel.interfaces.OnActionModeClickListener;
import com.talrovel.interfaces.OnListItemExtraButtonListener;
import com.talrovel.interfaces.OnLongClickTreeListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.FileListItem;
import com.talrovel.utils.ImageDownloadUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BaseTreeAdapter<T extends FileListItem> extends BasePagingAdapter<T>
		implements View.OnLongClickListener, View.OnClickListener {

	public static final float ACTION_MODE_ALPHA = .6f;

	private ListItemClickListener<T> mClickReceiver;
	private OnLongClickTreeListener<T> longClickTreeListener;
	private OnListItemExtraButtonListener<T> extraButtonListener;

	/**
	 * Matched with customCompare rather than equals; setDisabledItems may set it to null, which
	 * isDisabled treats as empty.
	 */
	private ArrayList<T> disabledItems = new ArrayList<>();
	private CheckedSet checkedItems = new CheckedSet();

	private MODE mode = MODE.NORMAL;
	private OnActionModeClickListener<T> actionModeClickListener;
	private boolean extraButtonVisible = true;
	/**
	 * Width and height in pixels; while null, the icon frame keeps its layout size.
	 */
	private Pair<Integer, Integer> customIconSize;

	public BaseTreeAdapter(AppCompatActivity activity) {
		super(activity, new ArrayList<T>());
	}

	/**
	 * Two items match only if their file ids are equal, two DownloadListItems also have matching
	 * folder ids, and their folder names are equal or both null. A null item on either side gives
	 * false. Example: ids 7 and 7 with names "A" and "A" match; names "A" and null do not.
	 */
	private boolean customCompare(FileListItem item1, FileListItem item2) {
		boolean result = false;

		if (item1 != null && item2 != null) {
			if (item1.getFileId() != item2.getFileId()) {
				return false;
			}

			if ((item1 instanceof DownloadListItem) && (item2 instanceof DownloadListItem)) {
				String folderId1 = ((DownloadListItem) item1).getFolderId();
				String folderId2 = ((DownloadListItem) item2).getFolderId();
				// Two null folder ids count as equal; a null on only one side fails.
				if ((folderId1 == null && folderId2 != null) || (folderId1 != null && !folderId1.equals(folderId2))) {
					return false;
				}
			}

			String name1 = item1.getFolderName();
			String name2 = item2.getFolderName();
			if (name1 == null) {
				if (name2 == null) {
					result = true;
				}
			} else {
				result = name1.equals(name2);
			}
		}

		return result;
	}

	/**
	 * In edit modes only checkbox clicks act, and row clicks are ignored. The set is updated
	 * before the listener runs, so the listener already sees the new selection.
	 */
	private void eventClickEdit(View view) {
		if (actionModeClickListener == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.cell_file_checkbox:
			boolean isChecked = ((CheckBox) view).isChecked();
			// This position tag is set in prepareCheckboxMode.
			int position = (int) view.getTag();
			T item = getItem(position);

			if (isChecked) {
				checkedItems.checkItem(item);
			} else {
				checkedItems.uncheckItem(item);
			}

			actionModeClickListener.onClick(item, position, isChecked);

			break;
		}
	}

	/**
	 * The more button carries only the item tag. Any other view, in practice the row, needs both
	 * the item and index tags from bindView, and nothing happens if either is missing.
	 */
	private void eventClickNormal(View view) {
		switch (view.getId()) {
		case R.id.cell_file_more_button:
			if (extraButtonListener != null) {
				extraButtonListener.onListExtraButtonTapped(view, (T) view.getTag(R.id.tag_list_item));
			}
			break;
		default:
			T clickedItem = (T) view.getTag(R.id.tag_list_item);
			Integer integerObject = (Integer) view.getTag(R.id.tag_list_index);
			if (clickedItem != null && integerObject != null && mClickReceiver != null) {
				mClickReceiver.onItemClick(clickedItem, integerObject);
			}
			break;
		}
	}

	private boolean isDisabled(FileListItem item) {
		if (disabledItems == null || disabledItems.size() == 0) {
			return false;
		}

		for (T disabledItem : disabledItems) {
			if (customCompare(item, disabledItem)) return true;
		}

		return false;
	}

	/**
	 * The checkbox starts hidden and the mode decides whether it shows. EDIT_FILES shows it only
	 * for type 0, EDIT_FOLDERS only for type 3, and type 5 hides it in every mode.
	 */
	private void prepareCheckboxMode(int position, FileListItem item, ViewHolderCellFilesList holder, boolean disabled) {
		holder.checkbox.setVisibility(View.GONE);
		switch (mode) {
		case NORMAL:
			holder.checkbox.setChecked(false);
			break;
		case EDIT_ALL:
			holder.checkbox.setVisibility(View.VISIBLE);
			holder.moreButton.setVisibility(View.INVISIBLE);
			break;
		case EDIT_FILES:
			holder.moreButton.setVisibility(View.INVISIBLE);
			if (item.getItemType() == 0) {
				holder.checkbox.setVisibility(View.VISIBLE);
			} else {
				holder.checkbox.setVisibility(View.INVISIBLE);
			}
			break;
		case EDIT_FOLDERS:
			holder.moreButton.setVisibility(View.INVISIBLE);
			if (item.getItemType() == 3) {
				holder.checkbox.setVisibility(View.VISIBLE);
			} else {
				holder.checkbox.setVisibility(View.INVISIBLE);
			}
			break;
		}

		if (item.getItemType() == 5) {
			holder.checkbox.setVisibility(View.GONE);
		}

		holder.checkbox.setTag(position);

		// The checked state comes from CheckedSet, not the recycled view, so a reused checkbox
		// does not carry another row's tick.
		if (checkedItems.isChecked2(item)) {
			holder.checkbox.setChecked(true);
		} else {
			holder.checkbox.setChecked(false);
		}

		// A disabled row can still show its checkbox, but tapping it does nothing.
		if (disabled) {
			holder.checkbox.setOnClickListener(null);
			holder.checkbox.setClickable(false);
			return;
		}

		holder.checkbox.setOnClickListener(this);
	}

	/**
	 * setClickable and setFocusable run after the listener calls, since setting a click listener
	 * makes a view clickable. Type 5 rows get clicks but no long click.
	 */
	private void prepareListeners(View view, FileListItem item, boolean disabled) {
		boolean enabled = !disabled;
		if (enabled) {
			view.setOnClickListener(this);
			if (item.getItemType() == 5) {
				view.setOnLongClickListener(null);
			} else {
				view.setOnLongClickListener(this);
			}
		}

		view.setClickable(enabled);
		view.setFocusable(enabled);
	}

	@Override
	protected View bindView(final int position, final int viewType, View cellView, final ViewGroup parent) {
		View v = cellView;
		// The list only passes a convertView of the same view type, so a reused footer needs no
		// rebinding.
		if (viewType == AdapterWithLoading.VIEW_TYPE_LOADING) {
			if (v == null) {
				v = LayoutInflater.from(getActivityContext()).inflate(R.layout.view_list_footer, parent, false);
			}
			return v;
		} else {
			// inflate cell layout
			if (v == null) {
				v = LayoutInflater.from(getActivityContext()).inflate(R.layout.cell_files_list, parent, false);
				// The holder is stored as the view's plain tag; the keyed tags set further down
				// are separate and do not replace it.
				ViewHolderCellFilesList viewHolderCellFilesList = new ViewHolderCellFilesList(v);
				v.setTag(viewHolderCellFilesList);
			}
			// get reference to cell's views
			ViewHolderCellFilesList holder = (ViewHolderCellFilesList) v.getTag();

			// get data item for the position
			final T item = getItem(position);
			// Computed once; it drives dimming, listeners, the more button and the checkbox.
			final boolean disabled = isDisabled(item);

			holder.moreButton.setVisibility(View.GONE);
			// The more button appears only for types 0 and 3. When the row is disabled, its tag
			// and listener are cleared so a reused button cannot fire for an earlier item.
			if (item.getItemType() == 0 || item.getItemType() == 3) {
				holder.moreButton.setVisibility(View.VISIBLE);
				if (!disabled) {
					prepareExtraButton(holder.moreButton, item);
				} else {
					holder.moreButton.setTag(R.id.tag_list_item, null);
					holder.moreButton.setOnClickListener(null);
				}
			}

			// hideExtraButtons overrides the type check above for every row.
			if (!extraButtonVisible) {
				holder.moreButton.setVisibility(View.GONE);
			}

			prepareCheckboxMode(position, item, holder, disabled);

			// fill list item with data
			holder.title.setText(item.getFileName());
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.font_color_primary));
			String description = item.getFileSize() + " | " + item.getFileExtension();
			holder.info.setText(description);
			holder.info.setVisibility(View.VISIBLE);
			holder.info.setTextColor(ContextCompat.getColor(getContext(), R.color.font_color_secondary));

			// Icon, background and overlay are reset on each bind because row views are recycled.
			ImageDownloadUtil.showDefaultIcon(holder.icon, item.getIconId(), R.color.files_list_icon);
			holder.icon.setBackgroundResource(R.drawable.bg_imageview_border);
			holder.icon.setVisibility(View.VISIBLE);
			holder.iconOverlay.setVisibility(View.GONE);

			if (customIconSize != null) {
				ViewGroup.LayoutParams layoutParams = holder.iconFrame.getLayoutParams();
				layoutParams.width = customIconSize.first;
				layoutParams.height = customIconSize.second;
				holder.iconFrame.setLayoutParams(layoutParams);
			}

			// Disabled rows are drawn at half opacity.
			float alpha = disabled ? 0.5f : 1f;
			holder.icon.setAlpha(alpha);
			holder.title.setAlpha(alpha);
			holder.info.setAlpha(alpha);

			final int itemType = item.getItemType();
			MediaType mediaType = item.getMediaType();

			// Type 0 images and videos load a thumbnail, preferring the small URL when it is
			// present; videos also show the overlay.
			if (itemType == 0 && (mediaType == MediaType.IMAGE || mediaType == MediaType.VIDEO)) {
				if(mediaType == MediaType.VIDEO){
					holder.iconOverlay.setVisibility(View.VISIBLE);
				}

				String thumbUrl = (item.getSmallThumbUrl() == null) ?
						item.getThumbUrl() : item.getSmallThumbUrl();
				ImageDownloadUtil.loadImage(holder.icon, thumbUrl, item.getIconId(), R.color.files_list_icon, true);
				holder.title.setText(item.getFileName());
				holder.info.setText(description);

			} else if (itemType == 3 || itemType == 4 || itemType == 5) {

				if (itemType == 5) {
					holder.icon.setBackgroundResource(android.R.color.transparent);
				}
				holder.title.setText(item.getFolderName());
				holder.info.setVisibility(View.GONE);
			}

			// Read back by onClick and onLongClick.
			v.setTag(R.id.tag_list_index, position);
			v.setTag(R.id.tag_list_item, item);
			v.setBackgroundResource(R.drawable.selector_scroll_list_row_dark);

			prepareListeners(v, item, disabled);

			// Action mode means any mode other than NORMAL.
			if (isActionMode()) {
				holder.setEnabledAlpha(false);
			} else {
				holder.setEnabledAlpha(true);
			}
		}

		return v;
	}

	protected void deselectItem(T item) {
		if (checkedItems.size() == 0) {
			return;
		}
		checkedItems.uncheckItem(item);
	}

	/**
	 * Walks the adapter data in list order, so the result leaves out checked keys whose items are
	 * no longer in the list. getSelectedSize counts keys instead, so the two can differ.
	 */
	public ArrayList<T> getSelected() {
		ArrayList<T> list = new ArrayList<>();
		for (T item : this.getAdapterData()) {
			if (checkedItems.isChecked2(item)) {
				list.add(item);
			}
		}
		return list;
	}

	public int getSelectedSize() {
		return checkedItems.size();
	}

	public void hideExtraButtons() {
		extraButtonVisible = false;
	}

	public boolean isActionMode() {
		return mode != MODE.NORMAL;
	}

	@Override
	public void newData(List<T> data) {
		// The selection is dropped before the list is replaced, so old keys cannot match new
		// items.
		checkedItems.clear();

		super.newData(data);
	}

	@Override
	public void onClick(View view) {
		if (mode == MODE.NORMAL) {
			eventClickNormal(view);
		}
		// Each mode goes to exactly one handler.
		if (mode == MODE.EDIT_ALL || mode == MODE.EDIT_FILES || mode == MODE.EDIT_FOLDERS) {
			eventClickEdit(view);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Returns true only when a listener handled the press in NORMAL mode; false leaves the
		// event to the view.
		if (mode != MODE.NORMAL) {
			return false;
		}

		if (longClickTreeListener != null) {
			T clickedItem = (T) view.getTag(R.id.tag_list_item);
			Integer integerObject = (Integer) view.getTag(R.id.tag_list_index);

			longClickTreeListener.onLongClick(clickedItem, integerObject);
		} else {
			return false;
		}

		return true;
	}

	public void prepareExtraButton(View btn, T item) {
		btn.setTag(R.id.tag_list_item, item);
		btn.setOnClickListener(this);
	}

	public void selectAll() {
		// Clearing first makes repeated calls give the same set, and rows skipped here lose any
		// earlier tick.
		checkedItems.clear();

		for (T item : this.getAdapterData()) {
			// Type 5, disabled items and items whose checkbox the mode hides are skipped.
			if (item.getItemType() == 5 || isDisabled(item)
					|| (mode == MODE.EDIT_FILES && item.getItemType() != 0)
					|| (mode == MODE.EDIT_FOLDERS && item.getItemType() != 3)) {
				continue;
			}
			checkedItems.checkItem(item);
		}
		notifyDataSetChanged();
	}

	public void setActionModeListener(OnActionModeClickListener<T> actionModeClickListener) {
		this.actionModeClickListener = actionModeClickListener;
	}

	public void setCustomIconSize(int widthResourceId, int heightResourceId) {
		Resources r = getActivityContext().getResources();

		// Resource ids are converted to pixels once here, not on each bind.
		customIconSize = new Pair<>(r.getDimensionPixelSize(widthResourceId), r.getDimensionPixelSize(heightResourceId));
	}

	public void setDisabledItems(ArrayList<T> disabledItems) {
		// The list reference is stored as given and read on every bind.
		this.disabledItems = disabledItems;
	}

	public void setExtraButtonListener(OnListItemExtraButtonListener<T> listener) {
		this.extraButtonListener = listener;
	}

	public void setItemClickListener(ListItemClickListener<T> listener) {
		mClickReceiver = listener;
	}

	public void setMode(MODE mode) {
		this.setMode(mode, null);
	}

	/**
	 * With hasConnection false the selection is kept; neither variant notifies.
	 */
	public void setNewData(List<T> data, boolean hasConnection){
		if(hasConnection) {
			checkedItems.clear();
		}
		super.setNewData(data);
	}

	public void setOnLongClickListener(OnLongClickTreeListener<T> listener) {
		this.longClickTreeListener = listener;
	}

	public void showExtraButtons() {
		extraButtonVisible = true;
	}

	public void unselectAll() {
		checkedItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * Any mode change, even to the same mode, drops the earlier selection. A non-null checkedItem
	 * is then the only selected item.
	 */
	public void setMode(MODE newMode, T checkedItem) {
		mode = newMode;
		notifyDataSetChanged();
		checkedItems.clear();
		if(checkedItem != null){
			checkedItems.checkItem(checkedItem);
		}
	}

	public enum MODE {
		NORMAL, EDIT_ALL, EDIT_FILES, EDIT_FOLDERS
	}

	/**
	 * Keys are "file" plus the file id for files, and "folder" plus the folder id for
	 * DownloadListItem folders, so a file and a folder sharing an id number stay distinct.
	 */
	private class CheckedSet {
		private HashSet<String> itemsChecked = new HashSet<>();

		private String getUniqueId(FileListItem item) {
			String uniqueId;

			if (item.isFile()) {
				uniqueId = "file" + item.getFileId();
			} else if (item instanceof DownloadListItem) {
				uniqueId = "folder" + ((DownloadListItem) item).getFolderId();
			} else {
				// Any other non-file item makes check, uncheck and lookup throw, including the
				// lookup bindView makes for each row.
				throw new RuntimeException("Unsupported item mediaType " + item.toString());
			}
			return uniqueId;
		}

		void checkItem(FileListItem item) {
			String uniqueId = getUniqueId(item);
			itemsChecked.add(uniqueId);
		}

		void clear() {
			itemsChecked.clear();
		}

		boolean isChecked2(FileListItem item) {
			return itemsChecked.contains(getUniqueId(item));
		}

		/**
		 * Removing a key that was never added leaves the set unchanged.
		 */
		void uncheckItem(FileListItem item) {
			itemsChecked.remove(getUniqueId(item));
		}

		int size() {
			return itemsChecked.size();
		}
	}
}
