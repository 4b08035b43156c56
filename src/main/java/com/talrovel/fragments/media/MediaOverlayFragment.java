/*
 * Drives the overlay drawn over a media preview: current and total time, a seek bar, file name and
 * size, a footer button, an optional more-options icon and a play icon supplied from outside.
 * Callers first call init with a media type and preview mode, then push playback state through
 * setMediaIsPlaying, setMediaCurrentTime and setMediaTotalTime. Showing and hiding go through
 * showViewAnimated and hideViewAnimated, which fade views and record running animations in a map
 * so that init can cancel them. toggleControls, orientation changes and a Handler runnable that
 * fires five seconds after hideControlsWithDelay all drive these fades. The lock methods store a
 * Visibility per element: AUTO leaves the element to the fades, and other values pin it. Clicks
 * other than the tutorial OK button go to the listener from setOnClickListener, and one-time
 * tutorials are inflated over the container and recorded in the default SharedPreferences.
 */
package com.talrovel.fragments.media;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.activities.OtherFilesActivity;
import com.talrovel.activities.SavedFilesActivity;
import com.talrovel.activities.SearchActivity;
import com.talrovel.activities.UserFilesActivity;
import com.talrovel.enums.MediaType;
import com.talrovel.models.DownloadListItem;
import com.talrovel.utils.Logs;
import com.talrovel.utils.ScreenUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Displays standard overlay data as time/duration, filename, options etc
 */
public class MediaOverlayFragment extends BaseMediaFragment implements View.OnClickListener {
    /**
     * Delay in milliseconds (5 seconds) between hideControlsWithDelay and the hide runnable
     * running.
     */
    public static final long TIME_TO_HIDE_CONTROLS = 5000;
    /**
     * These names are both the tutorial selectors for showProperTutorial and the preference keys
     * under which a true flag is stored once the tutorial has been shown.
     */
    public static final String TUTORIAL_BGAUDIO = "tutorial_bgaudio";
    public static final String TUTORIAL_MORE_OPTIONS = "tutorial_more_options";
    //Elements of view
    private RelativeLayout mSeekAndTimeRL;
    private TextView mTvCurrentTime;
    private TextView mTvTotalTime;
    private TextView mTvFileSize;
    private TextView mTvFileDescription;
    private TextView mButtonBottom;
    private SeekBar mSlider;
    private LinearLayout mLLFooter;
    private LinearLayout mfileInfoLL;
    //Logic variables
    private Handler mHandler;
    /**
     * The hide runnable, the orientation handlers and toggleControls (for the play icon) only hide
     * controls while this is true; init resets it to false.
     */
    private boolean mIsMediaPlaying;
    /**
     * Whether the controls count as shown. onCreateView sets it true, and it flips when a fade
     * starts rather than when it ends. toggleControls, the orientation handlers and
     * setSliderVisibility read it.
     */
    private boolean mIsMenuVisible;
    /**
     * Records whether the seek-and-time bar was last set to VISIBLE, so the show paths only bring
     * the bar back for media that has one.
     */
    private boolean mIsSliderVisible;
    private ImageView mImageViewShowModal;
    private View.OnClickListener mFragmentClickListener;
    private View mPlayIcoHolder;
    /**
     * Running fades, keyed by "show" or "hide" plus the view id, so each view and direction has at
     * most one entry. Entries are removed on end, and cancelAllAnimations walks them.
     */
    private HashMap<String, Animation> mAnimations = new HashMap<>();
    private LayoutInflater mInflater;
    private RelativeLayout mRLcontainer;
    private View mViewTutorial;
    private ViewGroup mViewGroup;
    private MediaType mMediaType;
    private PreviewMediaMode mPreviewMode;
    /**
     * Overlay lock: only AUTO lets the fades run. Any other value makes showViewAnimated and
     * hideViewAnimated return at once. onCreate sets it to AUTO.
     */
    private Visibility mIsOverlayVisible;
    /**
     * Footer lock. Only the show paths check it; the hide paths fade the footer out regardless.
     */
    private Visibility mIsFooterVisible;
    /**
     * Play icon lock. Both the show and hide paths skip the icon unless this is AUTO.
     */
    private Visibility mIsPlayIconVisible;

    /**
     * Runs when the auto-hide delay elapses and hides the controls only while media is playing.
     * The seek bar is faded only for VIDEO and MUSIC.
     */
    private Runnable mHideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if(mIsMediaPlaying) {
                if (mPlayIcoHolder != null && mIsPlayIconVisible == Visibility.AUTO) {
                    hideViewAnimated(mPlayIcoHolder);
                }
                if (mMediaType == MediaType.VIDEO || mMediaType == MediaType.MUSIC) {
                    hideViewAnimated(mSeekAndTimeRL);
                }
                hideViewAnimated(mfileInfoLL);
                hideViewAnimated(mLLFooter);
                // Drops any copy still queued, so the same hide is not run again later.
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * @return Sliderbar component
     */
    public SeekBar getSeekBar() {
        return mSlider;
    }

    /**
     * Method controlling will hiding menu after 5 seconds
     */
    public void hideControlsWithDelay() {
        // Removing the runnable first makes repeated calls restart the countdown instead of
        // queueing several hides. For example, calls at 0 s and 3 s give a single hide at 8 s.
        mHandler.removeCallbacks(mHideControlsRunnable);
        mHandler.postDelayed(mHideControlsRunnable, TIME_TO_HIDE_CONTROLS);
    }

    /**
     * Actions on fragment created using @method onCreateView
     */
    private void addListeners() {
        // Both the footer button and the more-options icon go through onClick, which forwards them
        // to mFragmentClickListener. The icon lookup is null-checked.
        mButtonBottom.setOnClickListener(this);
        if (mImageViewShowModal != null) {
            mImageViewShowModal.setOnClickListener(this);
        }
    }

    /**
     * Cancel all running animations
     */
    private void cancelAllAnimations() {
        for (Map.Entry<String, Animation> animationEntry : mAnimations.entrySet()) {
            final String key = animationEntry.getKey();
            final Animation animation = animationEntry.getValue();
            Logs.d("Cancel animation: " + key);
            // Animation.cancel ends a started animation and fires onAnimationEnd. Removing the
            // listener first keeps that callback from changing visibility and from removing
            // entries from mAnimations while this loop iterates it.
            animation.setAnimationListener(null);
            animation.cancel();
        }
    }

    /**
     * Helper method to check if tutorial already was set
     *
     * @param tutorialName specify name of {@link SharedPreferences}
     * @return false if tutorial was never opened. True if it was
     */
    private boolean checkSharedPreferencesForTutorialAndMarkAsOpened(final String tutorialName) {
        // Reads the flag before writing it, so the first call for a name returns false and every
        // later call returns true.
        final boolean isTutorialAlreadyOpened = PreferenceManager.getDefaultSharedPreferences(getActivity()).
            getBoolean(tutorialName, false);
        if (!isTutorialAlreadyOpened) {
            SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(Application.getInstance().getBaseContext()).edit();
            editor.putBoolean(tutorialName, true);
            // commit writes synchronously, so the flag is stored before the tutorial is inflated.
            editor.commit();
        }
        return isTutorialAlreadyOpened;
    }

    /**
     * Format milliseconds to string HH:mm:ss
     *
     * @return millis formatted to string
     */
    private String getDate(long millis) {
        // Negative input is clamped to 1 ms, which formats as 00:00:00.
        if (millis < 0) {
            millis = 1;
        }

        // Each field subtracts the larger units already counted. For 3,725,000 ms: hours = 1;
        // minutes = 62 - 60 = 2; seconds = 3725 - 3720 = 5, giving "01:02:05". Hours are not
        // wrapped at 24.
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
            TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
            TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * Hides view using fade animation
     */
    private void hideViewAnimated(final View view) {
        // Views that are already GONE or INVISIBLE need no fade, and a locked overlay blocks all
        // fades.
        if (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE || mIsOverlayVisible != Visibility.AUTO) {
            return;
        }

        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_video_buttons);
        if (animation == null) {
            return;
        }

        // The view id in the key keeps fades of different views apart in mAnimations.
        final String key = "hide" + view.getId();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Cleared at the start of the fade, so toggleControls treats the menu as hidden
                // while the fade is still running.
                mIsMenuVisible = false;
                Logs.d("MediaOverlayTag", "hideViewAnimated onAnimationStart");
                mAnimations.put(key, animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final int viewId = view.getId();
                view.setVisibility(View.GONE);
                // The three overlay layouts end GONE and give up their space. Any other view, such
                // as the play icon, ends INVISIBLE and keeps its layout slot.
                if (!(viewId == R.id.linear_layout_file_info ||
                    viewId == R.id.relative_layout_seek_and_time ||
                    viewId == R.id.linear_layout_footer)) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }

                if (mAnimations.containsKey(key)) {
                    mAnimations.remove(key);
                }

                Logs.d("MediaOverlayTag", "hideViewAnimated onAnimationEnd");
                view.invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Actions on tablets devices on orientation changes
     *
     * @param newConfig new configuration
     */
    private void onConfigurationChangedForTablet(Configuration newConfig) {
        // Window flags need the host activity, so a detached fragment returns without touching
        // anything.
        if (this.getActivity() == null) {
            return;
        }

        // Landscape goes full screen and fades the controls out if they are shown and media is
        // playing. Portrait leaves full screen and fades the controls back in if they are hidden.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (mIsMenuVisible && mIsMediaPlaying) {
                hideViewAnimated(mLLFooter);
                hideViewAnimated(mfileInfoLL);
                hideViewAnimated(mSeekAndTimeRL);

                if (mPlayIcoHolder != null && mIsPlayIconVisible == Visibility.AUTO) {
                    hideViewAnimated(mPlayIcoHolder);
                }
            }
        } else {
            this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (!mIsMenuVisible) {
                if (mIsFooterVisible == Visibility.AUTO) {
                    showViewAnimated(mLLFooter);
                }
                showViewAnimated(mfileInfoLL);
                if (mIsSliderVisible) {
                    showViewAnimated(mSeekAndTimeRL);
                }

                if (mPlayIcoHolder != null && mIsPlayIconVisible == Visibility.AUTO) {
                    showViewAnimated(mPlayIcoHolder);
                }
            }
        }

        // In both orientations the auto-hide countdown restarts.
        hideControlsWithDelay();
    }

    /**
     * Shows view using fade animation
     */
    private void showViewAnimated(final View view) {
        if (view.getVisibility() == View.VISIBLE || mIsOverlayVisible != Visibility.AUTO) {
            Logs.d("Element is visible");
            return;
        }

        // A GONE view is not drawn, so it is made INVISIBLE first to give the fade-in something to
        // draw. onAnimationEnd then sets it to VISIBLE.
        view.setVisibility(View.INVISIBLE);
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_video_buttons);
        if (animation == null) {
            return;
        }

        final String key = "show" + view.getId();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Set when the fade starts, so a toggle during the fade-in treats the controls as
                // shown and hides them.
                mIsMenuVisible = true;
                mAnimations.put(key, animation);
                Logs.d("MediaOverlayTag", "showViewAnimated onAnimationStart: " + key);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);

                Logs.d("MediaOverlayTag", "showViewAnimated onAnimationEnd: " + key);

                if (mAnimations.containsKey(key)) {
                    mAnimations.remove(key);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
        // Also registered right after starting, so cancelAllAnimations can reach it before the
        // first frame. The key matches the one used in onAnimationStart, so the map keeps a single
        // entry.
        mAnimations.put("show" + view.getId(), animation);
    }

    /**
     * @param sliderVisibility should be set to visible or not
     * @param previewMode      mode of init
     */
    public void init(MediaType type, PreviewMediaMode previewMode, int sliderVisibility) {
        // Applied after the two-argument init, which forces the slider GONE. Without force the bar
        // itself only changes while the controls are shown, but mIsSliderVisible is stored either
        // way.
        init(type, previewMode);
        setSliderVisibility(sliderVisibility);
    }

    /**
     * Allows fragment to display Footer always, and in not hide at runtime
     *
     * @param newVisibility {@link Visibility#VISIBLE} -> view VISIBLE,
     *                      {@link Visibility#INVISIBLE} -> view GONE,
     *                      {@link Visibility#AUTO} for leave its default visibility
     */
    public void lockFooterVisibility(final Visibility newVisibility) {
        // A non-AUTO value pins the footer immediately, with INVISIBLE mapped to GONE. AUTO keeps
        // the current state and lets the show paths fade the footer again.
        if (mLLFooter != null && newVisibility != Visibility.AUTO) {
            mLLFooter.setVisibility(newVisibility == Visibility.VISIBLE ? View.VISIBLE : View.GONE);
        }
        mIsFooterVisible = newVisibility;
    }

    /**
     * {@link Visibility#VISIBLE} -> VISIBLE,
     * {@link Visibility#INVISIBLE} -> GONE,
     * {@link Visibility#AUTO} for leave its default visibility
     */
    public void lockOverlayVisibility(Visibility visibility) {
        // A non-AUTO value shows or hides every overlay part at once through setVisible. The
        // footer null check means nothing is touched before onCreateView has run. Storing a
        // non-AUTO value disables all fades until AUTO is set again.
        if (mLLFooter != null && visibility != Visibility.AUTO) {
            setVisible(visibility == Visibility.VISIBLE);
        }
        mIsOverlayVisible = visibility;
    }

    /**
     * Same pattern for the play icon: a non-AUTO value pins it and stops both fade directions from
     * touching it.
     */
    public void lockPlayIconVisibility(Visibility visibility) {
        if (mPlayIcoHolder != null && visibility != Visibility.AUTO) {
            mPlayIcoHolder.setVisibility(visibility == Visibility.VISIBLE ? View.VISIBLE : View.GONE);
        }

        mIsPlayIconVisible = visibility;
    }

    @Override
    public void onClick(View v) {
        // The tutorial OK button only dismisses the tutorial and is not forwarded to the outer
        // listener.
        if (v.getId() == R.id.button_ok) {
            mViewTutorial.setVisibility(View.GONE);
            return;
        }
        if (mFragmentClickListener != null) {
            mFragmentClickListener.onClick(v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablets take a separate path. On phones, landscape also hides an unlocked footer
        // immediately, without a fade.
        if (ScreenUtils.isTablet()) {
            onConfigurationChangedForTablet(newConfig);
            return;
        }

        // With no view yet, the view fields are unset, so nothing is changed.
        if (this.getView() == null) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (mIsFooterVisible == Visibility.AUTO) {
                mLLFooter.setVisibility(View.GONE);
            }
            if (mIsMenuVisible && mIsMediaPlaying) {
                hideViewAnimated(mLLFooter);
                hideViewAnimated(mfileInfoLL);
                hideViewAnimated(mSeekAndTimeRL);
                if (mPlayIcoHolder != null && mIsPlayIconVisible == Visibility.AUTO) {
                    hideViewAnimated(mPlayIcoHolder);
                }
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // When the controls are shown, an unlocked footer that was hidden on entering
            // landscape is restored directly.
            if (mIsMenuVisible) {
                if (mIsFooterVisible == Visibility.AUTO) {
                    mLLFooter.setVisibility(View.VISIBLE);
                }
            }

            // When the controls are hidden, they fade back in. The seek bar returns only if
            // mIsSliderVisible is set, and the play icon only if it is unlocked.
            if (!mIsMenuVisible) {
                if (mIsFooterVisible == Visibility.AUTO) {
                    showViewAnimated(mLLFooter);
                }
                showViewAnimated(mfileInfoLL);

                if (mIsSliderVisible) {
                    showViewAnimated(mSeekAndTimeRL);
                }

                if (mPlayIcoHolder != null && mIsPlayIconVisible == Visibility.AUTO) {
                    showViewAnimated(mPlayIcoHolder);
                }
            }
        }

        hideControlsWithDelay();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay starts unlocked, so fades work before any call to lockOverlayVisibility.
        mIsOverlayVisible = Visibility.AUTO;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View V = inflater.inflate(R.layout.fragment_overlay, container, false);

        // Handler() binds to the looper of the calling thread, so the hide runnable runs on the
        // thread that created the views.
        mHandler = new Handler();
        // The controls start as shown; init and toggleControls rely on this.
        mIsMenuVisible = true;

        mSeekAndTimeRL = (RelativeLayout) V.findViewById(R.id.relative_layout_seek_and_time);
        mTvFileDescription = (TextView) V.findViewById(R.id.info_file_description);
        mfileInfoLL = (LinearLayout) V.findViewById(R.id.linear_layout_file_info);
        mTvCurrentTime = (TextView) V.findViewById(R.id.text_view_time_current);
        mLLFooter = (LinearLayout) V.findViewById(R.id.linear_layout_footer);
        mTvTotalTime = (TextView) V.findViewById(R.id.text_view_time_total);
        mRLcontainer = (RelativeLayout) V.findViewById(R.id.container);
        mTvFileSize = (TextView) V.findViewById(R.id.info_file_size);
        mButtonBottom = (TextView) V.findViewById(R.id.button_bottom);
        mSlider = (SeekBar) V.findViewById(R.id.seek_bar_slider);
        mImageViewShowModal = (ImageView) V.findViewById(R.id.imageview_more_options);
        mInflater = inflater;
        // The inflater and container are kept so showProperTutorial can inflate tutorial layouts
        // later.
        mViewGroup = container;

        addListeners();

        return V;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes a pending hide so it does not fire while the fragment is stopped.
        mHandler.removeCallbacks(mHideControlsRunnable);
    }

    /**
     * Set if view is visible or not
     *
     * @param newVisibility {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}
     */
    public void setFileInfoVisibility(final int newVisibility) {
        if (mfileInfoLL != null) {
            mfileInfoLL.setVisibility(newVisibility);
        }
    }

    /**
     * Set if view is visible or not
     *
     * @param newVisibility {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}
     */
    public void setFooterVisibility(final int newVisibility) {
        if (mLLFooter != null) {
            mLLFooter.setVisibility(newVisibility);
        }
    }

    /**
     * @param time in millis
     */
    public void setMediaCurrentTime(int time) {
        // The int of milliseconds is widened to long for getDate.
        mTvCurrentTime.setText(getDate(time));
    }

    public void setMediaData(String fileName, String fileExtension, String fileSize, boolean isFreeTransfer) {
        // Builds a line such as "2 MB | mp4". When isFreeTransfer is false, a third part from a
        // string resource is appended.
        String finalString = fileSize + " | " + fileExtension;
        if (!isFreeTransfer) {
            finalString += (" | " + getResources().getString(R.string.download_is_from_other_account));
        }
        mTvFileSize.setText(finalString);

        mTvFileDescription.setText(fileName);
    }

    /**
     * @param isMediaPlaying is media playing
     */
    public void setMediaIsPlaying(boolean isMediaPlaying) {
        mIsMediaPlaying = isMediaPlaying;
    }

    /**
     * @param totalTime the total duration of media to be set
     */
    public void setMediaTotalTime(long totalTime) {
        mTvTotalTime.setText(getDate(totalTime));
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mFragmentClickListener = listener;
    }

    /**
     * Set holder for play icon element
     *
     * @param playIcon view play icon
     */
    public void setPlayIconView(View playIcon) {
        // The icon is made visible when it is attached. After that, the play icon lock and the
        // fade paths decide its state.
        playIcon.setVisibility(View.VISIBLE);
        mPlayIcoHolder = playIcon;
    }

    /**
     * Set if bar with seek and time is visible or not
     *
     * @param newVisibility {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}
     */
    public void setSeekAndTimeVisibility(final int newVisibility) {
        if (mSeekAndTimeRL != null) {
            mSeekAndTimeRL.setVisibility(newVisibility);
        }
    }

    /**
     * Sets listener for manage actions on seekBar as onProgressChanged, onStopTracktOperation
     */
    public void setSeekbarListener(SeekBar.OnSeekBarChangeListener listener) {
        if (mSlider != null) {
            mSlider.setOnSeekBarChangeListener(listener);
        }
    }

    /**
     * Shows or hides modal
     *
     * @param newVisibility {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}
     */
    public void setShowModalVisibility(final int newVisibility) {
        if (mImageViewShowModal != null) {
            mImageViewShowModal.setVisibility(newVisibility);
        }
    }

    /**
     * Set if bar with slider is visible or not
     *
     * @param newVisibility {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}
     */
    public void setSliderVisibility(final int newVisibility) {
        setSliderVisibility(newVisibility, false);
    }

    /**
     * Set IsVisible on menu item
     */
    public void setVisible(boolean newVisibility) {
        // Sets visibility directly, with no fades and no lock checks except for the play icon. The
        // seek bar is shown only when mIsSliderVisible is set, but it is always hidden.
        if (newVisibility) {
            if (mIsSliderVisible) {
                setSeekAndTimeVisibility(View.VISIBLE);
            }
            setFooterVisibility(View.VISIBLE);
            setFileInfoVisibility(View.VISIBLE);
        } else {
            setSeekAndTimeVisibility(View.GONE);
            setFooterVisibility(View.GONE);
            setFileInfoVisibility(View.GONE);
        }

        if (mPlayIcoHolder != null && mIsPlayIconVisible == Visibility.AUTO) {
            mPlayIcoHolder.setVisibility(newVisibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @param tutorialName get as parameter tutorial name
     *                     <ul>
     *                     <li>tutorial_bgaudio</li>
     *                     <li>tutorial_more_options</li>
     *                     </ul>
     */
    public void showProperTutorial(String tutorialName) {
        // Returns as soon as the tutorial has been shown before. On the first call the flag is
        // written before the layout is inflated.
        if (checkSharedPreferencesForTutorialAndMarkAsOpened(tutorialName)) {
            return;
        }

        switch (tutorialName) {
            case TUTORIAL_MORE_OPTIONS:
                mViewTutorial = mInflater.inflate(R.layout.tutorial_more_options, mViewGroup, false);
                // On a tablet in landscape the finger image is hidden but keeps its place in the
                // layout.
                if (ScreenUtils.isTabletLandscape()) {
                    mViewTutorial.findViewById(R.id.iv_finger).setVisibility(View.INVISIBLE);
                }
                break;
            case TUTORIAL_BGAUDIO:
                mViewTutorial = mInflater.inflate(R.layout.tutorial_audio_bg, mViewGroup, false);
                if (ScreenUtils.isTabletLandscape()) {
                    mViewTutorial.findViewById(R.id.iv_finger).setVisibility(View.INVISIBLE);
                }
                break;
        }

        mRLcontainer.addView(mViewTutorial);
        mViewTutorial.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Brought to the front so the tutorial covers the other children of the container.
        mViewTutorial.bringToFront();
        mViewTutorial.findViewById(R.id.button_ok).setOnClickListener(this);
    }

    /**
     * Hides or shows the controls depending on mIsMenuVisible. The play icon is only faded out
     * while playing, so a paused item keeps its play button. The footer is faded only in portrait
     * or on tablets, because phone landscape already hides it in onConfigurationChanged.
     */
    public void toggleControls() {
        if (mIsMenuVisible) {
            if (mPlayIcoHolder != null && mIsPlayIconVisible == Visibility.AUTO && mIsMediaPlaying) {
                hideViewAnimated(mPlayIcoHolder);
            }
            if (mIsSliderVisible) {
                hideViewAnimated(mSeekAndTimeRL);
            }
            hideViewAnimated(mfileInfoLL);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ||
                ScreenUtils.isTablet()) {
                hideViewAnimated(mLLFooter);
            }
        } else {
            if (mPlayIcoHolder != null && mIsPlayIconVisible == Visibility.AUTO) {
                showViewAnimated(mPlayIcoHolder);
            }
            if (mIsSliderVisible) {
                showViewAnimated(mSeekAndTimeRL);
            }
            showViewAnimated(mfileInfoLL);

            if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ||
                ScreenUtils.isTablet()) && mIsFooterVisible == Visibility.AUTO) {
                showViewAnimated(mLLFooter);
            }
        }
    }

    public void updateShowModalVisibility(DownloadListItem downloadList) {
        // Only remote previews can show the more-options icon, and the host activity type decides
        // the rule. init has already hidden the icon, so no branch here needs to hide it.
        if (mPreviewMode != PreviewMediaMode.REMOTE) {
            return;
        }

        AppCompatActivity activity = getAttachedActivity();
        if (activity instanceof SearchActivity) {
            setShowModalVisibility(View.VISIBLE);
        } else if (activity instanceof SavedFilesActivity) {
            if (downloadList.getSourceAccountId() != null) {
                setShowModalVisibility(View.VISIBLE);
            }
        } else if (activity instanceof OtherFilesActivity) {
            if (downloadList.isCopyable()) {
                setShowModalVisibility(View.VISIBLE);
            }
        } else if (activity instanceof UserFilesActivity) {
            if (downloadList.getIsFromOtherUser() && downloadList.getSourceAccountId() != null) {
                setShowModalVisibility(View.VISIBLE);
            }
        }

        // The tutorial for the icon appears only when the icon is visible, on phones or on tablets
        // in portrait. showProperTutorial makes sure it appears once.
        if (mImageViewShowModal != null && mImageViewShowModal.getVisibility() == View.VISIBLE &&
            (ScreenUtils.isPhone() || ScreenUtils.isTablet() && !ScreenUtils.isTabletLandscape())) {
            showProperTutorial(TUTORIAL_MORE_OPTIONS);
        }
    }

    /**
     * Set if bar with slider is visible or not
     *
     * @param visibility {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}
     * @param force      only if necessary as maybe some hiding actions running
     */
    public void setSliderVisibility(final int visibility, final boolean force) {
        // Without force, the bar only changes while the controls are shown, so it is not set
        // visible behind a hidden menu. The flag updates either way, with INVISIBLE and GONE both
        // counted as not visible.
        if (mIsMenuVisible || force) {
            if (mSeekAndTimeRL != null) {
                mSeekAndTimeRL.setVisibility(visibility);
            }
        }
        mIsSliderVisible = (visibility == View.VISIBLE) ? true : false;
    }

    @Override
    public void onViewPagerVisible() {
    }

    @Override
    public void onViewPagerHidden() {
    }

    /**
     * Resets the overlay for a new item: it cancels fades, forces the slider GONE, unlocks the
     * play icon and the footer, hides the more-options icon, and shows the footer and file info if
     * the controls count as shown. The overlay lock is left as it was.
     */
    public void init(MediaType type, PreviewMediaMode previewMode) {
        mMediaType = type;
        mPreviewMode = previewMode;
        mIsMediaPlaying = false;

        Logs.d("Init for mediaType: " + type + " with previewMode: " + previewMode);
        cancelAllAnimations();
        setSliderVisibility(View.GONE, true);
        lockPlayIconVisibility(Visibility.AUTO);
        setShowModalVisibility(View.GONE);
        lockFooterVisibility(Visibility.AUTO);

        if (mIsMenuVisible) {
            setFooterVisibility(View.VISIBLE);
            setFileInfoVisibility(View.VISIBLE);
        }

        if (previewMode == PreviewMediaMode.LOCAL) {
            // Only LOCAL previews change the button text; other modes keep the current text.
            mButtonBottom.setText(getResources().getString(R.string.button_open_outside));
        }

        switch (type) {
            case MUSIC:
                initAudio();
                break;
            case IMAGE:
                initImage();
                break;
            case ANIMATED_GIF:
                initAnimatedGif();
                break;
            case VIDEO:
                initVideo();
                break;
        }
    }

    private void initAudio() {
    }

    private void initImage() {
    }

    private void initVideo() {
    }

    private void initAnimatedGif() {
    }

    /**
     * AUTO leaves an element to the fade logic. VISIBLE and INVISIBLE pin it, and the lock methods
     * map INVISIBLE to View.GONE.
     */
    public enum Visibility {
        AUTO, VISIBLE, INVISIBLE
    }
}
