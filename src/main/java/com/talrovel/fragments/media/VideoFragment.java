/*
 * Shows a video preview page that plays either a remote stream or a local file in a VideoView,
 * while an overlay fragment found in the fragment manager supplies the seek bar, time labels and
 * controls. onStart reads the mode and item from the arguments and loads the thumbnail. Tapping
 * the play icon calls preparePlayer, which sets the URI and starts playback. onPrepared then sizes
 * the seek bar in whole seconds and starts a one-second ticker that pushes the position to the
 * overlay. Nearly every overlay call is guarded by mIsFragmentVisible, which onViewPagerVisible
 * and onViewPagerHidden toggle.
 */
package com.talrovel.fragments.media;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.enums.MediaType;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.LocalFile;
import com.talrovel.utils.FileUtil;
import com.talrovel.utils.GAUtils;
import com.talrovel.utils.Gemius;
import com.talrovel.utils.ImageDownloadUtil;
import com.talrovel.utils.ScreenUtils;

import java.util.Calendar;

public class VideoFragment extends BaseMediaFragment implements View.OnClickListener,
		MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	private final String TAG = VideoFragment.class.getSimpleName();

	private VideoView		mVideoview;
	private ImageView 		mButtonPlay;
	private ImageView		mButtonLoadPlay;
	private ImageView		mImagePreview;
	private ImageView		mImageReload;

	private LinearLayout 	mLayoutPlayIcon;
	private LinearLayout	mLayoutNoPreview;
	private RelativeLayout	mLayoutLoadVideo;
	private LinearLayout	mLayoutIndicator;

	private TextView        mNoPrevText;

	private Drawable		mPlayIco;
	private Drawable 		mPauseIco;

	private DownloadListItem mItemPreview;
	private LocalFile		mItemLocal;

	/**
	 * Video duration in whole seconds, used as the seek bar maximum; it is only computed in
	 * onPrepared while the page is visible, otherwise it stays 0.
	 */
	private int				mMaxProgress;
	/**
	 * Last seek bar value in seconds, whether set by the user or by code; onStopTrackingTouch
	 * seeks to it.
	 */
	private int				mSliderProgress;
	private int				mCurrentPosition;
	/**
	 * Buffered part of the video in seconds, on the same scale as mMaxProgress.
	 */
	private int				mCurrentBufferedProgress;
	/**
	 * Wall-clock millis when the ticker last saw the position move, or when playback was last
	 * started.
	 */
	private long			mLastProgressChanged;

	/**
	 * Play state kept by this fragment itself; playPause decides between pause and start from this
	 * flag rather than asking the VideoView.
	 */
	private boolean			mIsVideoPlaying;
	private boolean			mIsError;
	/**
	 * True between onViewPagerVisible and onViewPagerHidden; overlay updates and listener setup
	 * are skipped while it is false.
	 */
	private boolean			mIsFragmentVisible;

	private FrameLayout		mFrameLayoutClickarea;
	private MediaOverlayFragment mOverlayFragment;
	private MediaPlayer			mMediaPlayer;

	private Handler 		mHandler;
	
	/**
	 * Ticker that mirrors the playback position onto the overlay seek bar once per second.
	 */
	private Runnable        mRunnable = new Runnable()
	{
		public void run()
		{				
			if(mVideoview != null)
			{
				// Integer division truncates to whole seconds, e.g. 65 400 ms becomes 65.
				int currentPosition = mVideoview.getCurrentPosition() / 1000;
				long currentTime = Calendar.getInstance().getTimeInMillis();
				if(mVideoview.isPlaying())	
				{
					// Compares against the previous tick's value, so this must run before
					// mCurrentPosition is refreshed below.
					if(currentPosition != mCurrentPosition)
					{
						mLastProgressChanged = currentTime;
					}
					
					if(mIsFragmentVisible && mOverlayFragment != null)
					{
						mCurrentPosition = mVideoview.getCurrentPosition()/1000;
						mOverlayFragment.getSeekBar().setProgress(mCurrentPosition);
						mOverlayFragment.setMediaCurrentTime(mVideoview.getCurrentPosition());
					}
				}
			} 
			
			// Reposts itself unconditionally, even when nothing is playing, so once started the
			// loop runs until a removeCallbacks call in onPrepared or onDestroy.
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_video, container, false);
		mHandler = new Handler();
		// The overlay is looked up rather than owned by this fragment and may be null, so each use
		// checks it.
		mOverlayFragment = (MediaOverlayFragment) getFragmentManager().findFragmentById(R.id.media_overlay);

		mLayoutPlayIcon = (LinearLayout) rootView.findViewById(R.id.linear_layout_play);
		mLayoutNoPreview = (LinearLayout) rootView.findViewById(R.id.linear_layout_no_prev);
		mLayoutLoadVideo = (RelativeLayout) rootView.findViewById(R.id.linear_layout_preview_and_play);
		mLayoutIndicator = (LinearLayout) rootView.findViewById(R.id.linear_layout_loading_indicator);

		mImagePreview = (ImageView) rootView.findViewById(R.id.image_preview);
		mButtonLoadPlay = (ImageView) rootView.findViewById(R.id.image_view_play_icon);
		mFrameLayoutClickarea = (FrameLayout) rootView.findViewById(R.id.frame_layout_video_view_click_area);
		mNoPrevText = (TextView) rootView.findViewById(R.id.text_view_no_preview);

		mPauseIco = getResources().getDrawable(R.drawable.prev_video_pause);
		mButtonPlay = (ImageView) rootView.findViewById(R.id.image_view_play);
		mPlayIco = getResources().getDrawable(R.drawable.prev_video_play);
        mImageReload = (ImageView) rootView.findViewById(R.id.image_reload);
		mVideoview = (VideoView) rootView.findViewById(R.id.video_view);

		// The page starts on the thumbnail with the load-and-play icon.
		showProperLayout(mLayoutLoadVideo);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Bundle bundle = getArguments();

		String thumbUrl = null;
		// Both modes read the item from the same "download_item" key; only the mode decides
		// whether it is cast to DownloadListItem or LocalFile, and only that one field is set.
		previewMode = (PreviewMediaMode) bundle.getSerializable("player_type");
		switch (previewMode) {

            case REMOTE:
                    mItemPreview = (DownloadListItem) bundle.getParcelable("download_item");
					thumbUrl = mItemPreview.getThumbUrl();
				break;
            case LOCAL:
                    mItemLocal = (LocalFile) bundle.getParcelable("download_item");
					thumbUrl = mItemLocal.getThumbUrl();
                break;
		}
        ImageDownloadUtil.loadImage(mImagePreview, thumbUrl, true);

		if (mIsFragmentVisible && mOverlayFragment != null) {
			// Overlay controls are shown only if isVideoAvailable holds at this moment.
			mOverlayFragment.init(MediaType.VIDEO, previewMode, isVideoAvailable() ? View.VISIBLE : View.GONE);
			mOverlayFragment.updateShowModalVisibility(mItemPreview);
		}

		addListeners();
		updateText();
	}

	/**
	 * Uses canPause as the sign that a video is loaded and can be controlled.
	 */
	private boolean isVideoAvailable()
	{
		return (mVideoview != null && mVideoview.canPause());
	}

	@Override
	public void onPause() {
		super.onPause();

		// Goes through playPause so that the flag, button icon and overlay state are updated along
		// with the pause.
		if(mVideoview.isPlaying())
		{
			playPause();
		}
	}

	private void hideNoPreview()
	{
		mLayoutNoPreview.setVisibility(View.GONE);
		if(mIsFragmentVisible && mOverlayFragment != null)
		{
			mOverlayFragment.setVisible(true);
		}
	}

	private void showNoPreview()
	{
		mVideoview.setVisibility(View.INVISIBLE);
		mIsVideoPlaying = false;
		showProperLayout(mLayoutNoPreview);
		mNoPrevText.setText(getResources().getString(R.string.info_no_prev_support));
		if(mIsFragmentVisible && mOverlayFragment != null)
		{
			mOverlayFragment.setVisible(false);
			mOverlayFragment.setFooterVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides all four layouts, then shows the requested one and brings it in front of the video, so
	 * only one of them is visible at a time.
	 */
	private void showProperLayout(View viewToShow)
	{
		mLayoutLoadVideo.setVisibility(View.GONE);
		mLayoutNoPreview.setVisibility(View.GONE);
		mLayoutPlayIcon.setVisibility(View.GONE);
		mLayoutIndicator.setVisibility(View.GONE);

		viewToShow.setVisibility(View.VISIBLE);
		viewToShow.bringToFront();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_view_play_icon:
		{
			// The loading indicator stays up until onPrepared swaps it for the play icon layout.
			showProperLayout(mLayoutIndicator);
			preparePlayer();
		}
		break;
		case R.id.image_view_play:
		{
			playPause();
		}
		break;

		case R.id.image_reload:
			// A non-null player means a video was prepared or failed, so the video view is
			// restored and stopped before retrying.
			if(mMediaPlayer != null)
			{
				mVideoview.setVisibility(View.VISIBLE);
				mVideoview.stopPlayback();
				hideNoPreview();
			}
			// onStart is called directly to reread the arguments, reload the thumbnail, reattach
			// listeners and refresh the overlay text before preparing again.
			onStart();
			preparePlayer();
			break;
			
		case R.id.frame_layout_video_view_click_area:
			if(mIsFragmentVisible && mOverlayFragment != null)
			{
				mOverlayFragment.toggleControls();
			}
			break;
			
		// REMOTE items are downloaded; LOCAL items are opened in an external viewer, or shared
		// when the URI is a SAF URI.
		case R.id.button_bottom:
		{
			if(previewMode == PreviewMediaMode.REMOTE)
			{
				download(mItemPreview);
			} else if (previewMode == PreviewMediaMode.LOCAL) {
				GAUtils.sendEvent("External preview", "Video", mItemLocal.getFileFullName());
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri fullPathUri = Uri.parse(mItemLocal.getFullPath());
				i.setDataAndType(fullPathUri, "video/*");
				if (FileUtil.isSAF(fullPathUri)) {
					FileUtil.shareLocalFile(getActivity(), mItemLocal, getString(R.string.bottom_menu_share));
					return;
				}
				// Without a matching activity, startActivity would throw, so a toast is shown
				// instead.
				if (i.resolveActivity(getActivity().getPackageManager()) == null) {
					String info = getResources().getString(R.string.error_no_application);
					Application.getInstance().showToast(info, true);
				} else {
					startActivity(i);
				}
			}

			break;
		}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic changes are overwritten with the real playback position, so the bar never
		// shows a value the player is not at.
		mSliderProgress = progress;
		if(!fromUser && mVideoview != null && mIsFragmentVisible && mOverlayFragment != null)
		{
			mOverlayFragment.getSeekBar().setProgress(mVideoview.getCurrentPosition()/1000);
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(mVideoview == null)
		{
			return;
		}
		// Remote seeks past the buffered end are refused and the bar snaps back. For example, with
		// 200 s and 40 % buffered, mCurrentBufferedProgress is 80, so releasing at 120 snaps back.
		// Local files always seek.
		if(mSliderProgress > mCurrentBufferedProgress && (previewMode == PreviewMediaMode.REMOTE))
		{
			if(mIsFragmentVisible && mOverlayFragment != null)
			{
				mOverlayFragment.getSeekBar().setProgress(mVideoview.getCurrentPosition()/1000);
			}
		}
		else
		{
			// Seeks one second before the chosen second: a slider value of 60 gives 59 000 ms, and
			// a value of 0 gives -1000.
			mVideoview.seekTo((mSliderProgress*1000)-1000);
			mCurrentPosition = mVideoview.getCurrentPosition()/1000;
		}

		if(mIsFragmentVisible && mOverlayFragment != null)
		{
			mOverlayFragment.setMediaCurrentTime(mVideoview.getCurrentPosition());
			mOverlayFragment.hideControlsWithDelay();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Keeping the player lets the reload button tell that a video was already prepared.
		mMediaPlayer = mp;
		mFrameLayoutClickarea.setVisibility(View.VISIBLE);
		mFrameLayoutClickarea.bringToFront();
		mCurrentBufferedProgress = 0;
		mp.setOnBufferingUpdateListener(
				new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
						// buffered percentage mapped onto the seek bar's range (seconds)
						mCurrentBufferedProgress = (percent * mMaxProgress) / 100;
						if(mIsFragmentVisible && mOverlayFragment != null)
						{
							mOverlayFragment.getSeekBar().setSecondaryProgress(mCurrentBufferedProgress);
						}
					}
				}
		);
		long duration = mVideoview.getDuration();
		if(mIsFragmentVisible && mOverlayFragment != null)
		{
			mOverlayFragment.setMediaTotalTime(duration);
			mMaxProgress = mVideoview.getDuration()/1000;
			mOverlayFragment.getSeekBar().setSecondaryProgress(mCurrentBufferedProgress);
			mOverlayFragment.getSeekBar().setMax(mMaxProgress);
			mOverlayFragment.hideControlsWithDelay();
			mOverlayFragment.setSliderVisibility(View.VISIBLE);
		}
		// Preparation is finished, so the loading indicator is replaced by the play icon layout.
		showProperLayout(mLayoutPlayIcon);
		if(previewMode == PreviewMediaMode.LOCAL) {
			openedLocalFile(mItemLocal);
		}
		// Removing pending callbacks before running the ticker keeps a repeated prepare, such as a
		// reload, from starting a second one-second loop.
		mHandler.removeCallbacks(mRunnable);
		mRunnable.run();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mButtonPlay.setImageDrawable(mPlayIco);
		// Rewinds and resets the overlay and flag, so the next play press restarts from the
		// beginning.
		mVideoview.seekTo(0);
		if(mIsFragmentVisible && mOverlayFragment != null)
		{
			mOverlayFragment.getSeekBar().setProgress(0);
			mOverlayFragment.setMediaIsPlaying(false);
			mOverlayFragment.setMediaCurrentTime(0);
		}
		mIsVideoPlaying = false;
		Gemius.playerStopEvent();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion and VideoView shows no error dialog of its own.
		Log.d(TAG, "OnError - Error code: " + what + " Extra code: " + extra + "MediaPlayer mp: " + mp);
		// every error except -38 is treated as fatal
		boolean isFatalError = true;
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Log.d(TAG, "FATAL MEDIA_ERROR_SERVER_DIED");
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				Log.d(TAG, "FATAL MEDIA_ERROR_UNKNOWN");
				break;
			case -38:
				Log.d(TAG, "NON FATAL -38");
				isFatalError = false;
				break;
		}
		if(isFatalError){
			Log.d(TAG, "isFatalError");
			showNoPreview();
		}

		mMediaPlayer = mp;
		return true;
	}


	/**
	 * LOCAL files always pass true as the last argument; remote items pass their isFreeTransfer
	 * value.
	 */
	private void updateText()
	{
		if(mIsFragmentVisible && mOverlayFragment != null)
		{
			if (previewMode == PreviewMediaMode.LOCAL) {
				mOverlayFragment.setMediaData(mItemLocal.getFileName(), mItemLocal.getFileExtension(),
						mItemLocal.getFileSize(), true);
			} else {
				mOverlayFragment.setMediaData(mItemPreview.getFileName(), mItemPreview.getFileExtension(),
						mItemPreview.getFileSize(), mItemPreview.isFreeTransfer());
			}
		}
	}
	/**
	 * Takes the stream URL for REMOTE mode or the file path for LOCAL mode. playPause right after
	 * setVideoURI calls start before preparation, which VideoView carries out once prepared. This
	 * relies on mIsVideoPlaying being false here, otherwise it would pause instead.
	 */
	private void preparePlayer()
	{
		String path;
		if (previewMode == PreviewMediaMode.REMOTE) {
			path = mItemPreview.getStreamUrl();
		} else {
			path = mItemLocal.getFullPath();
		}
		boolean isPathEmpty = (path == null || path.isEmpty());
		if(!isPathEmpty)
		{
			Uri uri = Uri.parse(path);
			mVideoview.setVideoURI(uri);
			if (mIsFragmentVisible && mOverlayFragment != null) {
				mOverlayFragment.setPlayIconView(mButtonPlay);
			}
			playPause();
		}
		else
		{
			mIsError = true;
			showNoPreview();
		}
	}

	/**
	 * Only runs while visible; since onStart and onViewPagerVisible both call it, a page started
	 * off-screen gets its listeners when it is shown.
	 */
	private void addListeners()
	{
		if (mIsFragmentVisible && mButtonPlay != null) {
			mButtonPlay.setOnClickListener(this);
			mImageReload.setOnClickListener(this);
			mButtonLoadPlay.setOnClickListener(this);
			mVideoview.setOnPreparedListener(this);
			mVideoview.setOnCompletionListener(this);
			mVideoview.setOnErrorListener(this);
			mFrameLayoutClickarea.setOnClickListener(this);
			if (mOverlayFragment != null) {
				mOverlayFragment.setSeekbarListener(this);
				mOverlayFragment.setOnClickListener(this);
			}
		}
	}

	/**
	 * Toggles on mIsVideoPlaying. The play analytics event needs mItemPreview, which is set only
	 * in REMOTE mode, while the stop event is sent in either mode.
	 */
	private void playPause() {
		if(mIsFragmentVisible && mOverlayFragment != null)
		{
			mOverlayFragment.setMediaCurrentTime(mVideoview.getCurrentPosition());
		}
		if (mIsVideoPlaying) {
			mVideoview.pause();
			mButtonPlay.setImageDrawable(mPlayIco);
			if(mIsFragmentVisible && mOverlayFragment != null)
			{
				mOverlayFragment.setMediaIsPlaying(false);
			}
			mIsVideoPlaying = false;
			Gemius.playerStopEvent();
		} else {
			mVideoview.start();
			mButtonPlay.setImageDrawable(mPauseIco);
			if(mIsFragmentVisible && mOverlayFragment != null)
			{
				mOverlayFragment.setMediaIsPlaying(true);
				mOverlayFragment.hideControlsWithDelay();
			}
			mIsVideoPlaying = true;
			mLastProgressChanged = Calendar.getInstance().getTimeInMillis();
			if(mItemPreview != null) {
				Gemius.playerPlayEvent(mItemPreview.getFileName());
			}
		}
	}

    /**
     * Restores the overlay from this page's cached state: seek bar range, position, buffer, play
     * icon and times.
     */
    @Override
	public void onViewPagerVisible() {
		mIsFragmentVisible = true;
		if (mOverlayFragment != null) {
			mOverlayFragment.init(MediaType.VIDEO, previewMode, isVideoAvailable() ? View.VISIBLE : View.GONE);
			mOverlayFragment.getSeekBar().setMax(mMaxProgress);
			mOverlayFragment.getSeekBar().setProgress(mCurrentPosition);
			mOverlayFragment.getSeekBar().setSecondaryProgress(mCurrentBufferedProgress);
			mOverlayFragment.setPlayIconView(mButtonPlay);
			mOverlayFragment.updateShowModalVisibility(mItemPreview);

			if(mVideoview != null)
			{
				// Converts cached seconds back to milliseconds, e.g. 65 becomes 65 000, so any
				// sub-second part is lost.
				mOverlayFragment.setMediaCurrentTime(mCurrentPosition*1000);
				mOverlayFragment.setMediaTotalTime(mVideoview.getDuration());
			}
		}
		addListeners();
		updateText();
	}

	/**
	 * Pauses directly instead of through playPause, so no stop analytics event is sent, and
	 * updates the overlay without the visibility check.
	 */
	@Override
	public void onViewPagerHidden() {
		mIsFragmentVisible = false;

		if(mIsVideoPlaying)
		{
			mVideoview.pause();
			mButtonPlay.setImageDrawable(mPlayIco);
			if(mOverlayFragment != null){
				mOverlayFragment.setMediaIsPlaying(false);
			}
			mIsVideoPlaying = false;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the self-reposting ticker, which would otherwise keep running after the fragment
		// is gone.
		mHandler.removeCallbacks(mRunnable);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On phones turned to portrait, the overlay footer goes back to automatic visibility and
		// is shown.
		if(mOverlayFragment != null && mIsFragmentVisible &&
			newConfig.orientation == Configuration.ORIENTATION_PORTRAIT &&
				ScreenUtils.isPhone()) {

			mOverlayFragment.lockFooterVisibility(MediaOverlayFragment.Visibility.AUTO);
			mOverlayFragment.setFooterVisibility(View.VISIBLE);
		}
	}
}
