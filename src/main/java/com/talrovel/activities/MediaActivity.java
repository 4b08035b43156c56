/*
 * Full-screen pager that steps through the files passed in its launch extras, one media fragment
 * per file, in local or remote mode. Each page selection after onStart is counted, and onStop
 * sends the count as a pagination event labelled by the mode. On phones the orientation follows
 * the sensor, and the action bar is hidden.
 */
package com.talrovel.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.talrovel.R;
import com.talrovel.adapters.MediaFragmentAdapter;
import com.talrovel.fragments.NavigationLeftFragment;
import com.talrovel.fragments.media.BaseMediaFragment;
import com.talrovel.models.FileListItem;
import com.talrovel.utils.GAUtils;
import com.talrovel.utils.Gemius;
import com.talrovel.utils.ScreenUtils;

import java.util.ArrayList;

public class MediaActivity extends BaseMediaActivity implements ViewPager.OnPageChangeListener {

    private BaseMediaFragment.PreviewMediaMode mMediaMode;

    @Override
    public NavigationLeftFragment.MenuPosition getMenuPosition() {
        return NavigationLeftFragment.MenuPosition.NONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gemius.partialPageEvent("page_media");

        if (ScreenUtils.isPhone())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        getToolbarManager().hideActionBar();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The pager is built on every create. The extras must hold the "download_item" list,
        // "player_type" and optionally "index", which defaults to 0.
        ArrayList<FileListItem> files = extras.getParcelableArrayList("download_item");
        // getSerializable returns null when the extra is absent, and onStop then labels the
        // session as local.
        mMediaMode = (BaseMediaFragment.PreviewMediaMode) extras.getSerializable("player_type");
        int position = extras.getInt("index", 0);
        MediaFragmentAdapter adapter = new MediaFragmentAdapter(getSupportFragmentManager(), files, mMediaMode);
        // For example, a list of three files sets the flag to true and a single file sets it to
        // false.
        if (files.size() > 1) {
            mIsMultiFileDownloaded = true;
        } else {
            mIsMultiFileDownloaded = false;
        }
        ViewPager viewPager = findViewById(R.id.view_pager_media);
        // Keeps two pages on each side of the current one alive, so neighbouring media stays
        // loaded while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        // Only on a fresh start, because after recreation the pager restores its own current page.
        if (savedInstanceState == null)
            viewPager.setCurrentItem(position);
        // Registered after setCurrentItem, so the jump to the start index is not counted as a page
        // selection.
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_media;
    }

    /**
     * Page selections since the last onStart; for example, swiping forward twice and back once
     * reports 3.
     */
    private int mPageScrolled;

    @Override
    public void onPageSelected(int i) {
        mPageScrolled++;
        Gemius.partialPageEvent("page_media");
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onStart() {
        super.onStart();
        mPageScrolled = 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only REMOTE gets the remote label; LOCAL or a missing mode both count as local.
        String mediaMode = mMediaMode == BaseMediaFragment.PreviewMediaMode.REMOTE ? "MediaGallery Remote" : "MediaGallery Local";
        GAUtils.sendEvent(mediaMode, "Pagination", "" + mPageScrolled);

    }
}
