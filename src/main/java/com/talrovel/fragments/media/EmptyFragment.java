/*
 * A placeholder pager page that inflates an empty layout and hides the shared overlay.
 */
package com.talrovel.fragments.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrovel.R;

public  class EmptyFragment extends BaseMediaFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_empty, container, false);
		// The overlay may be absent, so it is hidden only when found.
		MediaOverlayFragment fragment = (MediaOverlayFragment) getFragmentManager().findFragmentById(R.id.media_overlay);
		if (fragment != null) fragment.setVisible(false);
		return view;
	}

	@Override
	public void onViewPagerVisible() {}

	@Override
	public void onViewPagerHidden() {}
}
