/*
 * Pager adapter that turns each FileListItem into a media preview fragment chosen by its media
 * type. Every fragment receives the item and the preview mode as arguments. Live fragments are
 * tracked by position in mFragments: instantiateItem adds them and destroyItem removes them.
 * setPrimaryItem uses that map to tell each live fragment whether it is now hidden or visible,
 * which requires every fragment to implement ViewPagerFragmentListener. getCount reads mData, so
 * the adapter needs the constructor that supplies the list.
 */
package com.talrovel.adapters;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.talrovel.enums.MediaType;
import com.talrovel.fragments.media.AudioBackgroundPlayerFragment;
import com.talrovel.fragments.media.AudioFragment;
import com.talrovel.fragments.media.BaseMediaFragment;
import com.talrovel.fragments.media.GalleryFragment;
import com.talrovel.fragments.media.GifFragment;
import com.talrovel.fragments.media.VideoFragment;
import com.talrovel.interfaces.ViewPagerFragmentListener;
import com.talrovel.models.FileListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaFragmentAdapter extends FragmentPagerAdapter {
	private ArrayList<FileListItem> mData;
	private BaseMediaFragment.PreviewMediaMode mMediaMode;
	public MediaFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public MediaFragmentAdapter(FragmentManager fm, ArrayList<FileListItem> data, BaseMediaFragment.PreviewMediaMode mode) {
		this(fm);
		mData = data;
		mMediaMode = mode;
	}

	/**
	 * Returns a new list of only the items whose media type matches, in their original order.
	 */
	private ArrayList<FileListItem> filterByType(ArrayList<FileListItem> list, MediaType type){
		ArrayList<FileListItem> result = new ArrayList<FileListItem>();
		for (FileListItem item : list) {
			if(item.getMediaType() == type)
				result.add(item);
		}
		return result;
	}


	/**
	 * Dropping the fragment from the map keeps the hidden/visible callbacks limited to fragments
	 * the pager still holds.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if(mFragments.containsKey(position))
			mFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	/**
	 * Video, image, GIF and music items get their matching fragment. In LOCAL mode, music also
	 * receives every music item in the list, so the background player has the whole set. Any other
	 * media type, or an exception from newInstance, returns null.
	 */
	@Override
	public Fragment getItem(int position) {
		FileListItem fileListItem = mData.get(position);
		Bundle args = new Bundle();
		args.putParcelable("download_item", fileListItem);
		args.putSerializable("player_type",mMediaMode);
		BaseMediaFragment fragment = null;
		try {
			switch (fileListItem.getMediaType()) {
                case VIDEO:
                    fragment = VideoFragment.class.newInstance();
                    fragment.setArguments(args);
                    break;

                case IMAGE:
                    fragment = GalleryFragment.class.newInstance();
                    fragment.setArguments(args);
                    break;

                case ANIMATED_GIF:
                    fragment = GifFragment.class.newInstance();
                    fragment.setArguments(args);
                    break;


                case MUSIC:
                    if (mMediaMode == BaseMediaFragment.PreviewMediaMode.LOCAL) {
                        ArrayList<FileListItem> downloadItemsList = filterByType(mData, MediaType.MUSIC);
                        args.putParcelableArrayList("download_items_list", downloadItemsList);
                        fragment = AudioBackgroundPlayerFragment.class.newInstance();
                        fragment.setArguments(args);
                    } else {
                        fragment = AudioFragment.class.newInstance();
                        fragment.setArguments(args);
                    }
                    break;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fragment;
	}

	/**
	 * Maps page position to the fragment instantiated for it.
	 */
	private HashMap<Integer, Fragment> mFragments = new HashMap<Integer, Fragment>();

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mFragments.put(position, fragment);
		return fragment;
	}

	/**
	 * Starts at -1 so the first setPrimaryItem always dispatches. Later calls for the page already
	 * marked visible return early, so fragments are not notified again.
	 */
	private int mLastPositionVisible = -1;

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (mLastPositionVisible == position) {
			return;
		}
		mLastPositionVisible = position;
		ViewPagerFragmentListener visibleFragment = null;
		// Every fragment not at the primary position is told it is hidden during the loop. The
		// primary one is told it is visible only after the loop, so hiding always happens before
		// showing.
		for (Map.Entry<Integer, Fragment> entry : mFragments.entrySet()) {
			Integer pos = entry.getKey();
			ViewPagerFragmentListener fragment = (ViewPagerFragmentListener) entry.getValue();
			if (pos != position) {
				fragment.onViewPagerHidden();
			} else {
				visibleFragment = fragment;
			}
		}
		if (visibleFragment != null) {
			visibleFragment.onViewPagerVisible();
		}
	}
}
