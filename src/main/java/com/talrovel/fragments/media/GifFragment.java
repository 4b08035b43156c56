/*
 * Shows an animated GIF as a view pager page. A still thumbnail loads first through
 * ImageDownloadUtil, and the play icon then starts decoding in GifDecoderView. For local files the
 * decoder gets a stream from the file's URI during view creation and again each time the page
 * becomes visible; remote items get no stream. The decoder calls back into onGifDecoded, which
 * swaps the preview for the animation, and into outOfMemoryError, which shows a single-button
 * dialog. Hiding the page stops rendering and restores the preview with its play icon, and onStop
 * also stops rendering.
 */
package com.talrovel.fragments.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.enums.MediaType;
import com.talrovel.fragments.dialog.DialogSingleButton;
import com.talrovel.interfaces.DialogInterfaceListener;
import com.talrovel.interfaces.GifLoadingIndicatorListener;
import com.talrovel.interfaces.ViewPagerFragmentListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.LocalFile;
import com.talrovel.utils.GAUtils;
import com.talrovel.utils.ImageDownloadUtil;
import com.talrovel.z.views.GifDecoderView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;

public class GifFragment extends BaseMediaFragment implements View.OnTouchListener, ViewPagerFragmentListener, View.OnClickListener, GifLoadingIndicatorListener {

    private MediaOverlayFragment mOverlayFragment;

    private GifDecoderView mGifView;
    private FrameLayout mFrameLayoutClickarea;
    private LinearLayout mLoadingIndicatorGif;
    private ImageView mPlayIco;
    private ImageView mImageViewPreview;

    /**
     * REMOTE item. It is null in LOCAL mode but is still passed to updateShowModalVisibility.
     */
    private DownloadListItem mItemPreview;
    /**
     * LOCAL item. Its full path feeds both the decoder stream and the external view intent.
     */
    private LocalFile mItemLocal;

    /**
     * Set by the pager callbacks and starts false, so overlay setup in onCreateView and updateText
     * does nothing until the page has been shown.
     */
    private boolean mIsFragmentVisible;
    private boolean mIsLocalGallery;


    /**
     * Opens a new input stream on each call and hands it to the decoder. If opening fails
     * (FileNotFoundException is an IOException), the error is only logged and setStream is not
     * called.
     */
    private void updateStream() {
        try {
            // The path is a file:// or content:// URI, as the other pages read it.
            mGifView.setStream(getContext().getContentResolver().openInputStream(Uri.parse(mItemLocal.getFullPath())));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Branches on previewMode rather than mIsLocalGallery; onCreateView sets both together. Local
     * files pass true as the last flag, and remote items pass isFreeTransfer.
     */
    private void updateText() {
        if (!mIsFragmentVisible || mOverlayFragment == null) {
            return;
        }
        if (previewMode == PreviewMediaMode.LOCAL) {
            mOverlayFragment.setMediaData(mItemLocal.getFileName(), mItemLocal.getFileExtension(), mItemLocal.getFileSize(), true);
        } else {
            mOverlayFragment.setMediaData(mItemPreview.getFileName(), mItemPreview.getFileExtension(), mItemPreview.getFileSize(), mItemPreview.isFreeTransfer());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gif, container, false);
        mOverlayFragment = (MediaOverlayFragment) getFragmentManager().findFragmentById(R.id.media_overlay);
        mFrameLayoutClickarea = (FrameLayout) view.findViewById(R.id.frame_layout_view_click_area);
        mGifView = (GifDecoderView) view.findViewById(R.id.main_view);
        mLoadingIndicatorGif = (LinearLayout) view.findViewById(R.id.linear_layout_loading_indicator_gif);
        mPlayIco = (ImageView) view.findViewById(R.id.image_gif_play);

        // This fragment takes the decoder callbacks and the clicks from both the play icon and the
        // click area.
        mGifView.setOnLoadListener(this);
        mPlayIco.setOnClickListener(this);
        mFrameLayoutClickarea.setOnClickListener(this);

        mOverlayFragment = (MediaOverlayFragment) getFragmentManager().findFragmentById(R.id.media_overlay);

        Bundle arguments = getArguments();
        previewMode = (PreviewMediaMode) arguments.getSerializable("player_type");

        switch (previewMode) {
            case REMOTE:
                mIsLocalGallery = false;
                mItemPreview = arguments.getParcelable("download_item");
                break;
            case LOCAL:
                mIsLocalGallery = true;
                mItemLocal = arguments.getParcelable("download_item");
                break;
        }

        // This first init passes MediaType.IMAGE without the extra View.GONE argument that
        // onViewPagerVisible uses.
        if (mIsFragmentVisible) {
            mOverlayFragment.init(MediaType.IMAGE, previewMode);
            mOverlayFragment.updateShowModalVisibility(mItemPreview);
            mOverlayFragment.setOnClickListener(this);
        }

        //
        // View that is visible while loading the preview image.
        //
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pageradapter_gallery_progress);
        mImageViewPreview = (ImageView) view.findViewById(R.id.imageview_preview);

        String imageUrl;
        // A local page opens its decoder stream during view creation, before play is pressed; a
        // remote page only loads its thumbnail.
        if (mIsLocalGallery) {
            imageUrl = mItemLocal.getThumbUrl();
            this.openedLocalFile(mItemLocal);
            updateStream();
        } else {
            imageUrl = mItemPreview.getThumbUrl();
        }

        // Completion hides the spinner and only then reveals the play icon, so play is offered
        // after the preview is loaded. A failure leaves the spinner in place and the icon hidden.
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
                mPlayIco.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        ImageDownloadUtil.loadImage(mImageViewPreview, imageUrl, null, null, true, listener);

        // Does nothing on first creation while the flag is still false.
        updateText();

        return view;
    }

    /**
     * Decoding finished: the indicator is hidden and the GIF view is shown and raised above the
     * preview before the preview is hidden.
     */
    @Override
    public void onGifDecoded() {
        mLoadingIndicatorGif.setVisibility(View.GONE);
        mGifView.setVisibility(View.VISIBLE);
        mGifView.bringToFront();
        mImageViewPreview.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The view is null if onStop runs before onCreateView.
        if (mGifView != null) {
            mGifView.stopRendering();
        }
    }

    /**
     * Returns the page to its state before play: preview and play icon on top, GIF view hidden and
     * stopped. The preview null check stands for "view created", since onCreateView sets all these
     * views together.
     */
    @Override
    public void onViewPagerHidden() {
        mIsFragmentVisible = false;
        if (mImageViewPreview != null) {
            mPlayIco.setVisibility(View.VISIBLE);
            mImageViewPreview.setVisibility(View.VISIBLE);
            mImageViewPreview.bringToFront();
            mPlayIco.bringToFront();
            mGifView.setVisibility(View.GONE);
            mGifView.stopRendering();
        }
    }

    /**
     * The overlay is set up as ANIMATED_GIF with View.GONE as the extra argument. A local file
     * reopens its stream on each showing, after onViewPagerHidden stopped rendering.
     */
    @Override
    public void onViewPagerVisible() {
        mIsFragmentVisible = true;

        if (mOverlayFragment != null) {
            mOverlayFragment.init(MediaType.ANIMATED_GIF, previewMode, View.GONE);
            mOverlayFragment.updateShowModalVisibility(mItemPreview);
            mOverlayFragment.setOnClickListener(this);
        }

        if (mIsLocalGallery && mItemLocal != null) {
            this.openedLocalFile(mItemLocal);
            updateStream();
        }

        updateText();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_gif_play: {
                playGif();
            }
            break;
            case R.id.frame_layout_view_click_area: {
                // Unlike the gallery page, this also checks visibility before toggling.
                if (mIsFragmentVisible && mOverlayFragment != null) {
                    mOverlayFragment.toggleControls();
                }
            }
            break;
            case R.id.button_bottom: {
                if (previewMode == PreviewMediaMode.REMOTE) {
                    download(mItemPreview);
                    return;
                }
                GAUtils.sendEvent("External preview", "Gallery", mItemLocal.getFileFullName());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(mItemLocal.getFullPath()), "image/*");
                if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                    String message = getResources().getString(R.string.error_no_application);
                    Application.getInstance().showToast(message, true);
                    return;
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Decoder callback for a GIF too big to decode. It hides the indicator and shows a dialog
     * titled with the file-too-large string, whose button only dismisses it. The title sits in a
     * nested bundle under "dialogData".
     */
    @Override
    public void outOfMemoryError() {
        mLoadingIndicatorGif.setVisibility(View.GONE);
        Bundle bundleDialog = new Bundle();
        bundleDialog.putString("titleDialog", getContext().getString(R.string.dialog_file_to_large));

        Bundle bundle = new Bundle();
        bundle.putParcelable("dialogData", bundleDialog);

        final DialogSingleButton dialog = new DialogSingleButton();
        dialog.setArguments(bundle);
        dialog.setDialogInterfaceListener(new DialogInterfaceListener() {
            @Override
            public void buttonTouchedWithId(DialogFragment dialogFragment, int buttonId) {
                dialog.dismiss();
            }

            @Override
            public void onKeyPressed(DialogFragment dialog, int keyCode, KeyEvent event) {

            }
        });
        dialog.show(getFragmentManager(), "error");
    }

    /**
     * Puts the loading indicator above the preview and hides the play icon, then asks the decoder
     * to start. onGifDecoded or outOfMemoryError later hides the indicator.
     */
    public void playGif() {
        mLoadingIndicatorGif.setVisibility(View.VISIBLE);
        mPlayIco.setVisibility(View.GONE);
        mImageViewPreview.setVisibility(View.VISIBLE);
        mLoadingIndicatorGif.bringToFront();
        mGifView.startGif();
    }

}
