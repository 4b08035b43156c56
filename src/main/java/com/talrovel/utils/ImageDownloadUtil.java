/*
 * Loads remote images into ImageViews with Universal Image Loader and guards against views that
 * are reused for another URL. Each load first shows a default icon, optionally tinted, then stores
 * the requested URL in the view's tag_list_url tag. The displayer and the listener compare that
 * tag with their own URL and discard any result that arrives after the view was given another URL.
 * A failure restores the default icon, a success clears the tint, and callbacks go on to an
 * optional delegate.
 */
package com.talrovel.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.talrovel.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageDownloadUtil {

    public static final int DISK_CACHE_FILE_COUNT = 1000;

    public static void loadImage(final ImageView imageView, final String url, final boolean cacheOnDisk) {
        loadImage(imageView, url, null, null, cacheOnDisk, null);
    }

    /**
     * If setting the resource throws, the stack trace is printed and the view falls back to the
     * transparent color.
     */
    private static void setImageDefaultView(ImageView imageView, Integer defaultIcon) {
        try {
            imageView.setImageResource(defaultIcon);
        }catch (Exception e) {
            e.printStackTrace();
            imageView.setImageResource(R.color.transparent);
        }
    }

    /**
     * A null or 0 icon shows transparent. tintColor is a color resource id resolved through the
     * view's Context; if it is null, any earlier filter is cleared.
     */
    public static void showDefaultIcon(final ImageView imageView, Integer defaultIcon, Integer tintColor) {
        if (defaultIcon != null && defaultIcon != 0) {
            setImageDefaultView(imageView, defaultIcon);

            if (tintColor != null) {
                imageView.setColorFilter(ContextCompat.getColor(imageView.getContext(), tintColor));
            } else {
                imageView.clearColorFilter();
            }
        } else {
            imageView.setImageResource(R.color.transparent);
        }
    }

    public static void loadImage(final ImageView imageView, final String url, Integer defaultIcon, Integer tintColor, final boolean cacheOnDisk) {
        loadImage(imageView, url, defaultIcon, tintColor, cacheOnDisk, null);
    }

    /**
     * Example: a list row is loaded with url A, then reused and loaded with url B. When A
     * finishes, the tag holds B, so A's bitmap is not shown and the delegate is not told.
     */
    public static void loadImage(final ImageView imageView, final String url, Integer defaultIcon, Integer tintColor, final boolean cacheOnDisk, final ImageLoadingListener delegate) {
        showDefaultIcon(imageView, defaultIcon, tintColor);

        // Clearing the tag makes any pending load for an earlier URL fail the tag check, so the
        // default icon stays.
        if (url == null || url.length() == 0) {
            imageView.setTag(R.id.tag_list_url, null);
            return;
        }

        imageView.setTag(R.id.tag_list_url, url);

        // Memory caching is always on, disk caching follows the caller, and loading starts after a
        // 500 ms delay.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(cacheOnDisk)
                .delayBeforeLoading(500);

        // only show the bitmap if the view still expects this url (recycled list views)
        optionsBuilder.displayer(new BitmapDisplayer() {
			@Override
			public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
				if (url.equals(imageAware.getWrappedView().getTag(R.id.tag_list_url))) {
					imageAware.setImageBitmap(bitmap);
				}
			}
		});
        		
		DisplayImageOptions options = optionsBuilder.build();

        ImageLoader.getInstance().displayImage(url, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (url.equals(view.getTag(R.id.tag_list_url))) {
                    if (delegate != null) {
                        delegate.onLoadingStarted(imageUri, view);
                    }
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (url.equals(view.getTag(R.id.tag_list_url))) {
                    showDefaultIcon(imageView, defaultIcon, tintColor);

                    if (delegate != null) {
                        delegate.onLoadingFailed(imageUri, view, failReason);
                    }
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (url.equals(view.getTag(R.id.tag_list_url))) {
                    // A tint is only applied along with the default icon, so it is removed once
                    // the real image arrives.
                    imageView.clearColorFilter();
                    if (delegate != null) {
                        delegate.onLoadingComplete(imageUri, view, loadedImage);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // Cancellation skips the tag check, so the delegate may hear about loads for a URL
                // the view no longer shows.
                if (delegate != null) {
                    delegate.onLoadingCancelled(imageUri, view);
                }
            }
        });
    }
}
