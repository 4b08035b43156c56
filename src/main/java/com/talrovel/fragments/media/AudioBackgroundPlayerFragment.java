/*
 * Shows one audio file from a playlist passed in the fragment arguments and controls its playback
 * in AudioBackgroundPlayerService. Work begins only while the fragment is both resumed and the
 * selected view pager page: start() then starts and binds the service with the whole playlist, and
 * stop() unbinds it as soon as either condition drops. Play, pause and seek requests reach the
 * service as app-wide broadcasts. The service reports state back through updateUI once the binder
 * has registered this fragment as its UI listener. The seek bar, times and file details live in a
 * MediaOverlayFragment looked up by id.
 */
package com.talrovel.fragments.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.enums.MediaType;
import com.talrovel.models.LocalFile;
import com.talrovel.services.AudioBackgroundPlayerService;
import com.talrovel.utils.FileUtil;
import com.talrovel.utils.GAUtils;

import java.util.ArrayList;

public class AudioBackgroundPlayerFragment extends BaseMediaFragment implements View.OnClickListener,
        ServiceConnection, SeekBar.OnSeekBarChangeListener, AudioBackgroundPlayerService.AudioUIListener {

    private ImageView mImageViewPlay;
    private LinearLayout mLinearLayoutnoPrev;
    private MediaOverlayFragment mOverlayFragment;
    /**
     * True while the icon shows the play image; onClick reads it to decide whether a tap plays or
     * pauses.
     */
    private boolean mShownPlayButton = false;
    /**
     * Set by start() and cleared by stop(), so repeated lifecycle or pager callbacks never start
     * or stop twice.
     */
    private boolean mActive = false;
    /**
     * Mirrors onResume/onPause; start() proceeds only when this and mChosenInViewPager are both
     * true.
     */
    private boolean mResumed = false;
    private boolean mChosenInViewPager = false;

    private AudioBackgroundPlayerService.AudioServiceBinder mServiceBinder; // valid only from when service is connected, until stop() is
                                                                            // called
    private LocalFile mItem;
    /**
     * Position of mItem in the argument playlist; play() sends it as the "song" extra.
     */
    private int mItemIndex;

    /**
     * Matches by file id rather than by reference, so a LocalFile object sent back by the service
     * still counts; false if either side is null.
     */
    private boolean isFromThisFragment(LocalFile item) {
        return item != null && mItem != null && mItem.getFileId() == item.getFileId();
    }

    /**
     * Passing true shows the play image (a tap will play); false shows pause. The flag is kept in
     * step with the image.
     */
    private void showPlayButton(boolean showPlay) {
        if (showPlay) {
            mImageViewPlay.setImageResource(R.drawable.prev_audio_play);
        } else {
            mImageViewPlay.setImageResource(R.drawable.prev_audio_pause);
        }
        mShownPlayButton = showPlay;
    }

    /**
     * Synchronized together with stop(), so checking and setting mActive happen as one step.
     */
    private synchronized void start() {
        if (!mResumed || !mChosenInViewPager || mActive) {
            return; // we are not actually in focus or already active
        }
        // Set before the arguments are read, so the no-preview early return still leaves the
        // fragment active until stop().
        mActive = true;
        ArrayList<Parcelable> parcels = null;
        LocalFile item = null;
        int itemIndex = -1;
        // A missing arguments bundle throws inside the try, is printed, and falls to the
        // no-preview path. Example: playlist ids 4, 7, 9 and item id 7 give itemIndex 1.
        try {
            parcels = getArguments().getParcelableArrayList("download_items_list");
            item = getArguments().getParcelable("download_item");
            if (parcels != null && item != null) {
                for (int i = 0; i < parcels.size(); ++i) {
                    if (((LocalFile) parcels.get(i)).getFileId() == item.getFileId()) {
                        itemIndex = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An item absent from the playlist also leaves itemIndex at -1.
        if (parcels == null || item == null || itemIndex == -1) {
            showNoPreview();
            return;
        }

        hideNoPreview();

        mItem = item;
        mItemIndex = itemIndex;

        // Shows play until the service reports that this file is playing.
        showPlayButton(true);
        mOverlayFragment = (MediaOverlayFragment) getFragmentManager().findFragmentById(R.id.media_overlay);
        updateText(item);
        if (mOverlayFragment != null) {
            mOverlayFragment.showProperTutorial("tutorial_bgaudio");
            // Seek bar and times are zeroed and the slider hidden until updateUI delivers a
            // duration for this file.
            mOverlayFragment.init(MediaType.MUSIC, PreviewMediaMode.LOCAL, 0);
            mOverlayFragment.getSeekBar().setMax(0);
            mOverlayFragment.getSeekBar().setProgress(0);
            mOverlayFragment.setMediaCurrentTime(0);
            mOverlayFragment.setMediaTotalTime(0L);
            mOverlayFragment.setSliderVisibility(View.GONE);
            // stop() clears both listeners again.
            mOverlayFragment.setSeekbarListener(this);
            mOverlayFragment.setOnClickListener(this);
        }
        // Uses the application context so the binding is not tied to the activity. Starting before
        // binding keeps the service running after unbindService.
        Context context = Application.getInstance();
        Intent intent = new Intent(context, AudioBackgroundPlayerService.class);
        intent.putParcelableArrayListExtra("playlist", parcels);
        context.startService(intent);
        // Binding completes asynchronously; onServiceConnected may arrive after stop() has already
        // run.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    private synchronized void stop() {
        if (!mActive) {
            return; // we were not active
        }
        mActive = false;
        // If the connection has not arrived yet, the binder is null and onServiceConnected does
        // the unbind instead, because mActive is false by then.
        if (mServiceBinder != null) {
            mServiceBinder.unregisterUIListener(this);
            mServiceBinder = null;
            Application.getInstance().unbindService(this);
        }
        // Null until onCreateView has run.
        if (mImageViewPlay != null) {
            showPlayButton(true);
        }
        if (mOverlayFragment != null) {
            mOverlayFragment.setSeekbarListener(null);
            mOverlayFragment.setOnClickListener(null);
            mOverlayFragment.setMediaIsPlaying(false);
            mOverlayFragment = null;
        }
    }

    private void updateText(LocalFile item) {
        if (mOverlayFragment == null || item == null) {
            return;
        }
        mOverlayFragment.setMediaData(item.getFileName(), item.getFileExtension(), item.getFileSize(), true);
    }

    /**
     * Hide no preview message
     */
    public void hideNoPreview() {
        // getView() is null before onCreateView and after the view is destroyed.
        if (getView() == null) {
            return;
        }
        ((TextView) getView().findViewById(R.id.text_view_no_preview)).setText(getResources().getString(R.string.info_no_prev_audio));
        mImageViewPlay.setVisibility(View.VISIBLE);
        mLinearLayoutnoPrev.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // A tap on the play icon plays or pauses according to mShownPlayButton; a tap on the click
        // area toggles the overlay controls.
        switch (view.getId()) {
            case R.id.image_view_play_icon:
                if (mShownPlayButton) {
                    play();
                } else {
                    pause();
                }
                break;
            case R.id.frame_layout_video_view_click_area:
                if (mOverlayFragment != null) {
                    mOverlayFragment.toggleControls();
                }
                break;
        }
        // Handled outside the switch; opens the file in another app.
        if (view.getId() == R.id.button_bottom) {
            GAUtils.sendEvent("External preview", "Audio", mItem.getFileFullName());
            Intent actionIntent = new Intent();
            actionIntent.setAction(android.content.Intent.ACTION_VIEW);
            Uri uri = Uri.parse(mItem.getFullPath());
            actionIntent.setDataAndType(uri, "audio/*");

            // SAF URIs go to the share flow instead of ACTION_VIEW.
            if (FileUtil.isSAF(uri)) {
                FileUtil.shareLocalFile(getActivity(), mItem, getString(R.string.bottom_menu_share));
                return;
            }
            if (actionIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                String errorMessage = getResources().getString(R.string.error_no_application);
                Application.getInstance().showToast(errorMessage, true);
            } else {
                startActivity(actionIntent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_audio_background_player, container, false);

        mImageViewPlay = (ImageView) v.findViewById(R.id.image_view_play_icon);
        mLinearLayoutnoPrev = (LinearLayout) v.findViewById(R.id.linear_layout_no_preview);

        mImageViewPlay.setOnClickListener(this);
        v.findViewById(R.id.frame_layout_video_view_click_area).setOnClickListener(this);

        return v;
    }

    @Override
    public void onPause() {
        // Cleared before stop(), so a connection that arrives later is rejected.
        mResumed = false;
        stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before start(), which requires it.
        mResumed = true;
        start();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The bind can complete after the fragment was paused or paged away; it is then unbound at
        // once instead of registering.
        if (!mResumed || !mChosenInViewPager || !mActive) {
            Application.getInstance().unbindService(this);
            return;
        }
        mServiceBinder = (AudioBackgroundPlayerService.AudioServiceBinder) binder;
        mServiceBinder.registerUIListener(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // unused
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Intent intent = new Intent("AudioBackgroundPlayerService.seek");
        // Progress uses the units of the duration that updateUI set as the seek bar's max.
        // Example: with max 180000 and the thumb at the midpoint, seek_to is 90000.
        intent.putExtra("seek_to", mOverlayFragment.getSeekBar().getProgress());
        Application.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * View pager page hidden. Stop UI updates.
     */
    @Override
    public void onViewPagerHidden() {
        // Cleared before stop(), so a late service connection is refused.
        mChosenInViewPager = false;
        stop();
    }

    /**
     * View pager page visible. Start UI updates.
     */
    @Override
    public void onViewPagerVisible() {
        // Set before start(), which requires it.
        mChosenInViewPager = true;
        start();
    }

    /**
     * Pause playing.
     */
    public void pause() {
        Intent intent = new Intent("AudioBackgroundPlayerService.pause");
        Application.getInstance().sendBroadcast(intent);
    }

    /**
     * Start/resume playing.
     */
    public void play() {
        Intent intent = new Intent("AudioBackgroundPlayerService.play");
        // Index into the playlist the service was started with.
        intent.putExtra("song", mItemIndex);
        Application.getInstance().sendBroadcast(intent);
    }

    /**
     * Show no preview message
     */
    public void showNoPreview() {
        if (getView() == null) {
            return;
        }
        ((TextView) getView().findViewById(R.id.text_view_no_preview)).setText(getResources().getString(R.string.info_no_prev_audio));
        mImageViewPlay.setVisibility(View.GONE);
        mLinearLayoutnoPrev.setVisibility(View.VISIBLE);
    }

    /**
     * Update UI with file playback info.
     */
    @Override
    public void updateUI(LocalFile file, boolean playing, int currentPosition, int duration, boolean showNoPrev) {
        // Every call hides the slider and resets the icon to play. Only reports about this
        // fragment's file go on to update the rest.
        boolean needsMediaUIUpdate = file != null && isFromThisFragment(file);
        if (mOverlayFragment != null) {
            mOverlayFragment.setSliderVisibility(View.GONE);
        }
        showPlayButton(true);
        if (!needsMediaUIUpdate) {
            return;
        }
        if (showNoPrev) {
            showNoPreview();
            return;
        }
        hideNoPreview();
        if (mOverlayFragment != null) {
            mOverlayFragment.getSeekBar().setMax(duration);
            mOverlayFragment.getSeekBar().setProgress(currentPosition);
            mOverlayFragment.setMediaTotalTime(duration);
            mOverlayFragment.setMediaCurrentTime(currentPosition);
            mOverlayFragment.setSliderVisibility(View.VISIBLE);
        }
        // Example: playing true gives showPlayButton(false), so the pause image shows and the next
        // tap pauses.
        showPlayButton(!playing);
        updateText(file);
    }
}
