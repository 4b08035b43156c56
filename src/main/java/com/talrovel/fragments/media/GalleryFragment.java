/*
 * Shows one still image as a page of a view pager, for either a remote download item or a local
 * file, chosen by the "player_type" argument. onCreateView stores the item in one of two fields.
 * It then sets a local image straight from disc, or else loads a thumbnail URL through
 * ImageDownloadUtil and hides the progress bar when loading completes. A visibility flag, set by
 * the pager callbacks, gates all work on the overlay fragment, so onStart and onViewPagerVisible
 * repeat that work once the page is shown. Clicks either toggle the overlay controls or, from the
 * bottom button, open a local file in another app or start a download of a remote item.
 */
package com.talrovel.fragments.media;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.enums.MediaType;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.LocalFile;
import com.talrovel.utils.FileUtil;
import com.talrovel.utils.GAUtils;
import com.talrovel.utils.ImageDownloadUtil;
import com.talrovel.utils.ScreenUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class GalleryFragment extends BaseMediaFragment implements View.OnTouchListener, View.OnClickListener {

    /**
     * Set only in REMOTE mode. It stays null for local pages but is still passed to
     * updateShowModalVisibility.
     */
    private DownloadListItem mDataPreview;
    /**
     * Set only in LOCAL mode. onStart and onViewPagerVisible call openedLocalFile only when this
     * is non-null.
     */
    private LocalFile mDataLocal;

    private MediaOverlayFragment mOverlayFragment;
    private FrameLayout mFrameLayoutClickarea;

    /**
     * Changed only by onViewPagerVisible and onViewPagerHidden and starts false, so the overlay
     * work in onCreateView and onStart is skipped until the pager reports this page as shown.
     */
    private boolean mIsFragmentVisible;
    /**
     * True for LOCAL and false for REMOTE; it picks which data field updateText and onCreateView
     * read.
     */
    private boolean mIsLocalGallery;


    /**
     * Hooks up clicks only while the page is visible and its view exists. The overlay also gets
     * this fragment as listener, so its bottom button reaches onClick.
     */
    private void addListeners() {
        if (!mIsFragmentVisible || mFrameLayoutClickarea == null) {
            return;
        }
        
        mFrameLayoutClickarea.setOnClickListener(this);
        if (mOverlayFragment != null) {
            mOverlayFragment.setOnClickListener(this);
        }
    }

    /**
     * Local files always pass true as the last flag; remote items pass their isFreeTransfer value.
     */
    private void updateText() {
        if (!mIsFragmentVisible || mOverlayFragment == null) {
            return;
        }
        if (mIsLocalGallery) {
            mOverlayFragment.setMediaData(mDataLocal.getFileName(), mDataLocal.getFileExtension(), mDataLocal.getFileSize(), true);
        } else {
            mOverlayFragment.setMediaData(mDataPreview.getFileName(), mDataPreview.getFileExtension(), mDataPreview.getFileSize(), mDataPreview.isFreeTransfer());
        }
    }

    /**
     * Returns true only when the image was set directly, and false sends onCreateView to the
     * thumbnail path. A SAF uri is set without any check. Any other uri is first checked as a
     * file, so a path whose file was deleted returns false.
     */
    public boolean loadImageFromDisc(LocalFile localFile, ImageView imageView) {
        if (localFile.path == null){
            return false;
        }
        Uri loc = Uri.parse(localFile.path);
        if(loc == null){
            return false;
        }
        //see if this is a SAF uri
        //directly set the image from disc
        if (FileUtil.isSAF(loc)) {
            imageView.setImageURI(loc);
            return true;
        } else {
            if(!new File(loc.getPath()).exists()){
                return false;
            }
            imageView.setImageURI(loc);
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d("Gallery", "onCreateView: " + this.getId());
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        // The overlay is found by id in the fragment manager, not in this view, so it can be null;
        // each use checks for that.
        mOverlayFragment = (MediaOverlayFragment) getFragmentManager().findFragmentById(R.id.media_overlay);
        mFrameLayoutClickarea = (FrameLayout) view.findViewById(R.id.frame_layout_video_view_click_area);

        Bundle arguments = getArguments();
        // The arguments must carry a PreviewMediaMode under "player_type"; a null mode makes the
        // switch below throw NullPointerException.
        previewMode = (PreviewMediaMode) arguments.getSerializable("player_type");


        switch (previewMode) {
            case REMOTE:
                mIsLocalGallery = false;
                mDataPreview = arguments.getParcelable("download_item");
                break;
            case LOCAL:
                mIsLocalGallery = true;
                mDataLocal = arguments.getParcelable("download_item");
                break;
        }

        // Skipped on creation while the page is still hidden; onViewPagerVisible repeats this init
        // later.
        if (mIsFragmentVisible && mOverlayFragment != null) {
            mOverlayFragment.init(MediaType.IMAGE, previewMode);
            mOverlayFragment.updateShowModalVisibility(mDataPreview);
        }

        //
        // View that is visible while loading the image.
        //
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pageradapter_gallery_progress);
        final ImageView imageView = (ImageView) view.findViewById(R.id.pageradapter_gallery_image);
        String imageUrl;
        if (mIsLocalGallery) {
            // An image that could be set from disc needs no loader, so the spinner is hidden and
            // the view returns early. The local thumbnail URL is used only when this fails.
            if (this.loadImageFromDisc(mDataLocal, imageView)){
                progressBar.setVisibility(View.GONE);
                return view;
            }
            imageUrl = mDataLocal.getThumbUrl();
        } else {
            imageUrl = mDataPreview.getThumbUrl();
        }

        // Only completion hides the progress bar; after a failure or a cancel it stays visible.
        ImageLoadingListener listener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        ImageDownloadUtil.loadImage(imageView, imageUrl, null, null, false, listener);

        return view;
    }

    @Override
    public void onStart() {
        Log.d("Gallery", "onStart: " + this.getId());
        super.onStart();
        updateText();
        addListeners();

        // Covers a page that is already visible when the fragment starts.
        if (mIsFragmentVisible && mDataLocal != null) {
            this.openedLocalFile(mDataLocal);
        }
    }

    @Override
    public void onViewPagerHidden() {
        // Only clears the flag; the click listeners set earlier stay attached.
        mIsFragmentVisible = false;
    }

    @Override
    public void onViewPagerVisible() {
        // Set first so that updateText and addListeners pass their visibility checks below.
        mIsFragmentVisible = true;

        if (mOverlayFragment != null) {
            mOverlayFragment.init(MediaType.IMAGE, previewMode);
            mOverlayFragment.updateShowModalVisibility(mDataPreview);
            updateText();
        }

        // The flag is always true at this point, so only the mDataLocal check decides.
        if (mIsFragmentVisible && mDataLocal != null) {
            this.openedLocalFile(mDataLocal);
        }

        addListeners();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The click area only toggles the overlay controls.
            case R.id.frame_layout_video_view_click_area: {
                if (mOverlayFragment != null) {
                    mOverlayFragment.toggleControls();
                }
            }
            break;
            // LOCAL opens the file with ACTION_VIEW; REMOTE hands the item to the inherited
            // download.
            case R.id.button_bottom: {
                if (previewMode == PreviewMediaMode.LOCAL) {
                    GAUtils.sendEvent("External preview", "Gallery", mDataLocal.getFileFullName());
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri fileUri = Uri.parse(mDataLocal.getFullPath());
                    intent.setDataAndType(fileUri, "image/*");
                    // SAF uris go to the share flow and return before the view intent is resolved.
                    if(FileUtil.isSAF(fileUri)){
                        FileUtil.shareLocalFile(getActivity(), mDataLocal, getString(R.string.bottom_menu_share));
                        return;
                    }
                    // When no app can handle the intent, a toast is shown in place of
                    // startActivity, which would throw ActivityNotFoundException.
                    if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                        String message = getResources().getString(R.string.error_no_application);
                        Application.getInstance().showToast(message, true);
                        return;
                    }
                    startActivity(intent);
                } else if (previewMode == PreviewMediaMode.REMOTE) {
                    download(mDataPreview);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a remote page that is visible on a phone in portrait forces the overlay footer back
        // to automatic and visible. Other orientations and devices keep the footer's current
        // state.
        if (previewMode == PreviewMediaMode.REMOTE) {
            if (mOverlayFragment != null && mIsFragmentVisible) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (ScreenUtils.isPhone()) {
                        mOverlayFragment.lockFooterVisibility(MediaOverlayFragment.Visibility.AUTO);
                        mOverlayFragment.setFooterVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

}
