/*
 * Wraps a subclass's rows in a BaseAdapter that can append one extra loading row at the end of the
 * list. While showLoading is on, the row count and view type count each grow by one and the last
 * position reports VIEW_TYPE_LOADING. getView fires the listener when that row is drawn, then
 * hands every row, the loading row included, to bindView. Subclasses supply getCountInternal and
 * bindView, and may override the two internal type methods.
 */
package com.talrovel.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talrovel.interfaces.OnLoadingItemVisibleListener;

public abstract class AdapterWithLoading extends BaseAdapter {

	public static final int VIEW_TYPE_LOADING = -2;
	public static final int VIEW_TYPE_DEFAULT = -1;

	private OnLoadingItemVisibleListener loadingItemVisibleListener;
	private boolean showLoading = false;

	@Override
	public final int getCount() {
		if (showLoading) {
			return getCountInternal() + 1;
		} else {
			return getCountInternal();
		}
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public final int getItemViewType(final int position) {
		// getCount already includes the extra row, so with 3 data rows and loading on, position 3
		// is the loading row.
		if (showLoading && (getCount() - 1 == position)) {
			return VIEW_TYPE_LOADING;
		} else {
			return getInternalItemViewType(position);
		}
	}
	
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		final int itemViewType = getItemViewType(position);
		View view = null;

		if (itemViewType == VIEW_TYPE_LOADING) {
			// Runs on every bind of the loading row, so scrolling it back into view fires the
			// listener again.
			if (loadingItemVisibleListener != null) {
				loadingItemVisibleListener.loadingViewShown();
			}
		}
		
		view = bindView(position, itemViewType, convertView, parent);
		
		return view;
	}
	
	@Override
	public final int getViewTypeCount() {
		if (showLoading) {
			return getInternalViewTypeCount() + 1;
		} else {
			return getInternalViewTypeCount();
		}
	}

	public void setLoadingItemVisibleListener(OnLoadingItemVisibleListener loadingItemVisibleListener) {
		this.loadingItemVisibleListener = loadingItemVisibleListener;
	}

	public void showLoading(boolean value) {
		showLoading = value;
		// Notifying makes the list re-read the count and view types, which both change with this
		// flag.
		notifyDataSetChanged();
	}

	protected abstract View bindView(final int position, final int viewType, final View convertView,
						final ViewGroup parent);

	public abstract int getCountInternal();

	public int getInternalItemViewType(final int position) {
		return VIEW_TYPE_DEFAULT;
	}

	/**
	 * With loading on, getViewTypeCount then reports 2.
	 */
	public int getInternalViewTypeCount() {
		return 1;
	}

}
