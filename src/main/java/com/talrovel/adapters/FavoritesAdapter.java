/*
 * Binds Friend items to list rows that show the friend's name and an avatar loaded from avatarUrl,
 * with the account drawable as the fallback image. Rows of view type -2 are a list footer with no
 * item data bound. An existing footer view is returned unchanged.
 */
package com.talrovel.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovel.R;
import com.talrovel.helpers.ViewHolders.ViewHolderCellSearchAccounts;
import com.talrovel.modelsgson.Friend;
import com.talrovel.utils.ImageDownloadUtil;

import java.util.ArrayList;

public class FavoritesAdapter extends BasePagingAdapter<Friend> {
	
	public FavoritesAdapter(AppCompatActivity activity, ArrayList<Friend> objects) {
		super(activity, objects);
	}

	@Override
	protected View bindView(int position, int viewType, View convertView, ViewGroup parent) {
		if (viewType == -2) {
			return convertView == null ? LayoutInflater.from(getActivityContext()).inflate(R.layout.view_list_footer, parent, false) : convertView;
		}
		ViewHolderCellSearchAccounts holder;
		// Each row's holder is created once, when the row is inflated, and kept in its tag.
		// Recycled rows only rebind the name and avatar.
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivityContext()).inflate(R.layout.cell_friend, parent, false);
			holder = new ViewHolderCellSearchAccounts(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderCellSearchAccounts) convertView.getTag();
		}

		Friend friend = getItem(position);
		holder.name.setText(friend.name);
		ImageDownloadUtil.loadImage(holder.avatar, friend.avatarUrl, R.drawable.files_list_account, R.color.files_list_icon, false);
		return convertView;
	}
}
