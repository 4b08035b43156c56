/*
 * Streams an audio preview for one download item inside a view-pager page and mirrors its state on
 * a shared overlay with a seek bar. No player exists until playPause is first called:
 * prepareAudioPlayer then starts an asynchronous prepare, and onPrepared sets the duration, starts
 * a once-per-second position loop and starts playing if the page is visible. The view-pager
 * callbacks set mIsFragmentVisible, and every overlay update checks it, so a hidden page never
 * touches the overlay. onStop releases the player, so the next play builds it and prepares it
 * again from the start.
 */
package com.talrovel.fragments.media;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrovel.R;
import com.talrovel.enums.MediaType;
import com.talrovel.models.DownloadListItem;
import com.talrovel.utils.Gemius;
import com.talrovel.utils.ScreenUtils;

public class AudioFragment extends BaseMediaFragment
	implements
		View.OnClickListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener,
		SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnCompletionListener
{

	private final String TAG = AudioFragment.class.getSimpleName();

	private MediaOverlayFragment	mOverlayFragment;
	private MediaPlayer				mMediaPlayer;
	private DownloadListItem		mItemPreview;
	private FrameLayout				mFrameLayoutClickarea;

	/**
	 * Set only by onViewPagerVisible and onViewPagerHidden. The overlay is found through the
	 * fragment manager and EmptyFragment also changes it, so this flag keeps a hidden page from
	 * writing to it.
	 */
	private boolean					mIsFragmentVisible;

	private ImageView				mImageViewPlay, mImageViewReload;
	private LinearLayout			mLinearLayoutLoadinIndicatior, mLinearLayoutPlayIcoHolder, mLinearLayoutnoPrev;

	/***************** slider handler *******************/
	private Handler					mHandler;
	/**
	 * Duration in seconds. Only onPrepared sets it.
	 */
	private int						mMaxProgress;
	/**
	 * Playback position in whole seconds, matching the seek bar scale set in onPrepared.
	 */
	private int						mCurrentPosition;
	/**
	 * Buffered end in seconds, derived from the buffering percent; seeking beyond it is refused.
	 */
	private int						mCurrentBufferedProgress;
	/**
	 * Last seek bar value seen by onProgressChanged, used when the user releases the thumb.
	 */
	private int						mSliderProgress;

	/**
	 * Polls the player once a second and converts milliseconds to seconds, e.g. 65400 ms gives
	 * progress 65.
	 */
	private Runnable				mRunnable	= new Runnable()
												{
													@Override
													public void run()
													{
														if (mMediaPlayer != null) {
															mCurrentPosition = mMediaPlayer.getCurrentPosition() / 1000;

															if (mIsFragmentVisible && mOverlayFragment != null) {
																mOverlayFragment.getSeekBar().setProgress(mCurrentPosition);
																mOverlayFragment.setMediaCurrentTime(mMediaPlayer.getCurrentPosition());
															}
														}

														// Reschedules even when the player is null, so the
														// loop keeps running after onStop until onDestroy
														// removes it.
														mHandler.postDelayed(this, 1000);
													}
												};

	private Bundle					mBundle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_audio, container, false);

		mBundle = getArguments();

		// Must run after mBundle is assigned, because it reads the item from the arguments.
		prepareFragment(view);

		updateText();

		return view;
	}

	private void prepareFragment(View view)
	{
		mHandler = new Handler();

		// Can be null when no overlay is in the layout; every use below checks for that.
		mOverlayFragment = (MediaOverlayFragment) getFragmentManager().findFragmentById(R.id.media_overlay);

		mLinearLayoutLoadinIndicatior = (LinearLayout) view.findViewById(R.id.linear_layout_loading_indicator);
		mLinearLayoutPlayIcoHolder = (LinearLayout) view.findViewById(R.id.linear_layout_play_icon);
		mLinearLayoutnoPrev = (LinearLayout) view.findViewById(R.id.linear_layout_no_preview);
		mImageViewPlay = (ImageView) view.findViewById(R.id.image_view_play_icon);
		mImageViewReload = (ImageView) view.findViewById(R.id.image_reload);
		mFrameLayoutClickarea = (FrameLayout) view.findViewById(R.id.frame_layout_video_view_click_area);

		mItemPreview = mBundle.getParcelable(BUNDLE_DOWNLOAD_LIST_ITEM);
	}

	private void updateText()
	{
		if (mIsFragmentVisible && mOverlayFragment != null) {
			mOverlayFragment.setMediaData(mItemPreview.getFileName(), mItemPreview.getFileExtension(), mItemPreview.getFileSize(), mItemPreview.isFreeTransfer());
		}
	}

	/**
	 * Called from both onStart and onViewPagerVisible, so a page created while hidden gets its
	 * listeners once it is shown.
	 */
	private void addListeners()
	{
		View view = getView();
		

		if (mOverlayFragment != null && mIsFragmentVisible && mImageViewPlay != null) {
			mImageViewPlay.setOnClickListener(this);
			mFrameLayoutClickarea.setOnClickListener(this);
			mOverlayFragment.setSeekbarListener(this);
			mOverlayFragment.setOnClickListener(this);
		}
	}

	/**
	 * The result arrives in onPrepared or onError. Any exception thrown while setting up, such as
	 * from setDataSource, shows the no-preview layout instead.
	 */
	private void prepareAudioPlayer()
	{
		showIndicator();

		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}

			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			String url = mItemPreview.getStreamUrl();

			mMediaPlayer.setDataSource(url);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			// Set here so the reload button works after a failed prepare.
			mImageViewReload.setOnClickListener(this);
			mMediaPlayer.prepareAsync();

		}
		catch (Exception e) {
			e.printStackTrace();
			showNoPreview();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mLinearLayoutnoPrev.setVisibility(View.INVISIBLE);

		if (mIsFragmentVisible && mOverlayFragment != null) {
			// The slider is shown only once a player exists, which is never the case on a first
			// start.
			mOverlayFragment.init(MediaType.MUSIC, PreviewMediaMode.REMOTE, isAudioAvailable() ? View.VISIBLE : View.GONE);
			mOverlayFragment.updateShowModalVisibility(mItemPreview);
		}

		addListeners();
	}

	private boolean isAudioAvailable()
	{
		return mMediaPlayer != null;
	}
	

	@Override
	public void onStop()
	{
		super.onStop();

		// Releasing and nulling makes the next playPause create a new player and prepare it again,
		// so playback restarts from zero.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				Gemius.playerStopEvent();
			}
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Goes through playPause so the icon, the overlay state and the stop event stay
		// consistent.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			playPause();
		}

	}

	/**
	 * With no player this only starts preparing, and playback begins in onPrepared if the page is
	 * visible. Otherwise it toggles between pause and start.
	 */
	public void playPause()
	{
		if (mMediaPlayer == null) {
			prepareAudioPlayer();
		} else {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mImageViewPlay.setImageResource(R.drawable.prev_audio_play);
				mOverlayFragment.setMediaIsPlaying(false);
				Gemius.playerStopEvent();
			} else {
				mMediaPlayer.start();
				mImageViewPlay.setImageResource(R.drawable.prev_audio_pause);
				mOverlayFragment.setMediaIsPlaying(true);
				if (mItemPreview != null) {
					Gemius.playerPlayEvent(mItemPreview.getFileName());
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// callback from the handler always restarts itself, when fragment closes
		// we need to manually stop the loop
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
	}

	@Override
	public void onViewPagerVisible()
	{
		mIsFragmentVisible = true;

		if (mOverlayFragment != null) {
			mOverlayFragment.init(MediaType.MUSIC, PreviewMediaMode.REMOTE, isAudioAvailable() ? View.VISIBLE : View.GONE);

			// The overlay is shared, so the cached values of this page are written back each time
			// it is shown.
			mOverlayFragment.getSeekBar().setMax(mMaxProgress);
			mOverlayFragment.getSeekBar().setProgress(mCurrentPosition);
			mOverlayFragment.getSeekBar().setSecondaryProgress(mCurrentBufferedProgress);

			mOverlayFragment.updateShowModalVisibility(mItemPreview);

			if (mMediaPlayer != null) {
				// The position is cached in seconds, so the time shown is rounded down, e.g. 65
				// becomes 65000 ms.
				mOverlayFragment.setMediaCurrentTime(mCurrentPosition * 1000);
				mOverlayFragment.setMediaTotalTime(mMediaPlayer.getDuration());
			}
		}

		addListeners();
		updateText();
	}

	@Override
	public void onViewPagerHidden()
	{
		mIsFragmentVisible = false;

		// Pauses directly instead of calling playPause, so no stop event is reported here.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mImageViewPlay.setImageResource(R.drawable.prev_audio_play);
			if (mOverlayFragment != null) {
				mOverlayFragment.setMediaIsPlaying(false);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();

		if (viewId == R.id.button_bottom) {
			download(mItemPreview);
		} else if (viewId == R.id.image_reload) {
			// reset returns the player to the idle state, which setDataSource in
			// prepareAudioPlayer requires.
			mMediaPlayer.reset();
			hideNoPreview();
			showIndicator();
			// Runs the start logic again to hide the no-preview layout, set up the overlay again
			// and attach listeners before preparing.
			onStart();
			prepareAudioPlayer();
		} else if (viewId == R.id.frame_layout_video_view_click_area) {
			if (mIsFragmentVisible && mOverlayFragment != null) {
				mOverlayFragment.toggleControls();
			}
		} else if (viewId == R.id.image_view_play_icon) {
			playPause();
		}

	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Duration in milliseconds, used for the total time label and for the zero check below.
		long time = mMediaPlayer.getDuration();
		View view = getView();
		
		mCurrentBufferedProgress = 0;

		// player OnBufferListener
		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
		{

			// Converts percent to seconds on the seek bar scale, e.g. a 200 s track at 45 percent
			// gives 90. It reads mMaxProgress at call time, after it has been set below.
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent)
			{
				mCurrentBufferedProgress = mMaxProgress * percent / 100;
				if (mIsFragmentVisible && mOverlayFragment != null) {
					mOverlayFragment.getSeekBar().setSecondaryProgress(mCurrentBufferedProgress);
				}
			}
		});

		mMaxProgress = mMediaPlayer.getDuration() / 1000;

		if (mIsFragmentVisible && mOverlayFragment != null) {
			mOverlayFragment.setMediaTotalTime(time);
			mOverlayFragment.getSeekBar().setMax(mMaxProgress);
			mOverlayFragment.setSliderVisibility(View.VISIBLE);
			mOverlayFragment.getSeekBar().setSecondaryProgress(mCurrentBufferedProgress);
		}

		
		// A zero duration is treated as unplayable and shows the no-preview layout.
		if (time == 0) {
			showNoPreview();
		}
		else {
			// Playback starts automatically only on the visible page. A hidden page stays prepared
			// and paused.
			if (mIsFragmentVisible) {
				playPause();
			}
			hideIndicator();
	
			// Removing any pending run first keeps a single loop. Calling run directly updates the
			// overlay at once and schedules the next tick.
			mHandler.removeCallbacks(mRunnable);
			mRunnable.run();
		}

	}

	private void showIndicator()
	{
		mLinearLayoutPlayIcoHolder.setVisibility(View.GONE);
		mLinearLayoutLoadinIndicatior.setVisibility(View.VISIBLE);
	}

	private void hideIndicator()
	{
		mLinearLayoutLoadinIndicatior.setVisibility(View.GONE);
		mLinearLayoutPlayIcoHolder.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing once the view is gone, for example when an error arrives after the view has
	 * been destroyed.
	 */
	public void showNoPreview()
	{
		View view = getView();

		if (view != null) {
			((TextView) view.findViewById(R.id.text_view_no_preview)).setText(getResources().getString(R.string.info_no_prev_audio));
			mImageViewPlay.setImageResource(R.drawable.prev_audio_play);
			mLinearLayoutnoPrev.setVisibility(View.VISIBLE);
			if (mIsFragmentVisible && mOverlayFragment != null) {
				mOverlayFragment.setVisible(false);
				mOverlayFragment.setSliderVisibility(View.GONE);
				mOverlayFragment.setFooterVisibility(View.VISIBLE);
			}
			mLinearLayoutPlayIcoHolder.setVisibility(View.INVISIBLE);
			mLinearLayoutLoadinIndicatior.setVisibility(View.GONE);
		}
	}

	public void hideNoPreview()
	{
		View view = getView();

		if (view != null) {
			view.findViewById(R.id.linear_layout_no_preview).setVisibility(View.INVISIBLE);
			if (mIsFragmentVisible && mOverlayFragment != null) {
				mOverlayFragment.setVisible(true);
			}
			mLinearLayoutPlayIcoHolder.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Returning true marks the error as handled, so the player does not go on to call
	 * onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.d(TAG, "OnError - Error code: " + what + " Extra code: " + extra + "MediaPlayer mp: " + mp);

		boolean isFatalError = true;

		switch (what) {
			// Error code -38 is logged and treated as non-fatal, so the preview stays visible.
			case -38:
				Log.d(TAG, "NON FATAL -38");
				isFatalError = false;

				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				Log.d(TAG, "FATAL MEDIA_ERROR_UNKNOWN");
				break;

			case MediaPlayer.MEDIA_ERROR_IO:
				Log.d(TAG, "FATAL MEDIA_ERROR_IO");
				break;

		}

		// Every code except -38, including ones not listed, is treated as fatal.
		if (isFatalError) {
			showNoPreview();
		}

		mMediaPlayer = mp;

		return true;
	}

	/**
	 * Rewinds to zero so the next start plays from the beginning, and resets the overlay to match.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Gemius.playerStopEvent();

		mImageViewPlay.setImageResource(R.drawable.prev_audio_play);
		mMediaPlayer.seekTo(0);

		if (mIsFragmentVisible && mOverlayFragment != null) {
			mOverlayFragment.getSeekBar().setProgress(0);
			mOverlayFragment.setMediaIsPlaying(false);
			mOverlayFragment.setMediaCurrentTime(0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (mOverlayFragment != null && mIsFragmentVisible) {
			// Only portrait on a phone releases the footer lock back to automatic and shows the
			// footer.
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && ScreenUtils.isPhone()) {
				mOverlayFragment.lockFooterVisibility(MediaOverlayFragment.Visibility.AUTO);
				mOverlayFragment.setFooterVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		mSliderProgress = progress;

		// Changes that do not come from the user are replaced by the player's real position in
		// seconds.
		if (!fromUser && mIsFragmentVisible && mOverlayFragment != null) {
			mOverlayFragment.getSeekBar().setProgress(mMediaPlayer.getCurrentPosition() / 1000);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	/**
	 * Seeks only inside the buffered range. Past it, the thumb snaps back to the current position.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (mMediaPlayer == null) {
			return;
		}

		if (mSliderProgress > mCurrentBufferedProgress) {
			if (mIsFragmentVisible && mOverlayFragment != null) {
				mOverlayFragment.getSeekBar().setProgress(mMediaPlayer.getCurrentPosition() / 1000);
			}
		} else {
			// Converts the slider seconds to milliseconds, minus 100, e.g. slider 30 seeks to
			// 29900 ms.
			int time = mSliderProgress * 1000 - 100;
			mMediaPlayer.seekTo(time);
			mCurrentPosition = mMediaPlayer.getCurrentPosition() / 1000;
		}
	}
}
