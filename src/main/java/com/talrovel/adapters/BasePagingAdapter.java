/*
 * Holds the item list behind the loading-aware adapter, reports its size as the internal row
 * count, and appends to it or replaces it, with change notifications.
 */
package com.talrovel.adapters;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePagingAdapter<T> extends AdapterWithLoading {
	private AppCompatActivity activity;
	private ArrayList<T> data;

	public BasePagingAdapter(AppCompatActivity activity, ArrayList<T> data) {
		this.activity = activity;
		this.data = data;
	}

	/**
	 * If the current list is null, it is replaced by a copy of newData; otherwise the items are
	 * appended in place. A null newData throws in either branch.
	 */
	public void addData(ArrayList<T> newData) {
		if (data == null) {
			data = new ArrayList<>(newData);
		} else {
			data.addAll(newData);
		}
		notifyDataSetChanged();
	}

	public AppCompatActivity getActivityContext() {
		return activity;
	}

	public ArrayList<T> getAdapterData() {
		return data;
	}

	public Context getContext() {
		Context returnContext = activity.getApplicationContext();
		return returnContext;
	}

	@Override
	public int getCountInternal() {
		int returnCount = 0;
		if (data != null) {
			returnCount = data.size();
		}
		return returnCount;
	}

	@Override
	public T getItem(final int position) {
		// Returns null only when the list itself is null; a position past its size throws.
		T returnItem = null;
		if (this.data != null) {
			returnItem = this.data.get(position);
		}
		return returnItem;
	}

	public void newData(List<T> data) {
		setNewData(data);
		notifyDataSetChanged();
	}

	/**
	 * Copies the list but does not notify, so callers must redraw themselves; newData does both.
	 */
	public void setNewData(List<T> data) {
		this.data = new ArrayList<>(data);
	}
}
