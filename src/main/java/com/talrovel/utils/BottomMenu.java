/*
 * Builds an animated bottom sheet inside an existing host view and routes row taps to one
 * listener. The constructor looks up the sheet's child views by id, inflates one row per item and
 * precomputes the fully open content height from the item count and the header flag. open() makes
 * the frame visible and grows the content from zero to that height while fading in the outside
 * view; close() shrinks it from its current height and hides the frame at the end. Whether the
 * menu is open is read only from the frame's visibility, and Builder collects the items and header
 * flag before construction.
 */
package com.talrovel.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovel.R;

import java.util.ArrayList;
import java.util.List;

public class BottomMenu {

    /**
     * Animation length in milliseconds, shared by open() and close().
     */
    private static final int DURATION = 150;

    private View frame;
    private View outside;
    private View content;
    private ImageView icon;
    /**
     * Handed to the listener on each row tap, so it must be set before opening for the item the
     * menu acts on.
     */
    private Object connectedObject;
    private OnClickListener listener;

    /**
     * Fully open pixel height, fixed in the constructor and reused by every open().
     */
    private int contentHeight;

    public void close() {
        if (!isOpen())
            return;

        // Starts from the current height rather than contentHeight, so a close during an
        // unfinished open shrinks from wherever the sheet has reached.
        int startHeight = content.getHeight();
        final ViewGroup.LayoutParams layoutParams = content.getLayoutParams();

        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float) animation.getAnimatedValue();
                // The int cast truncates, and the last update at val 0 leaves the content at
                // height 0 until the next open.
                layoutParams.height = (int) (startHeight * val);
                content.setLayoutParams(layoutParams);
                outside.setAlpha(val);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // The frame is hidden only after the animation ends, so isOpen() keeps returning
                // true while the sheet is closing.
                frame.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    public boolean isOpen() {
        return frame.getVisibility() == View.VISIBLE;
    }

    public void open() {
        if (isOpen())
            return;

        // Reuses the content's own LayoutParams, so each update changes the same object before
        // reapplying it.
        final ViewGroup.LayoutParams layoutParams = content.getLayoutParams();

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float) animation.getAnimatedValue();
                // With four rows 48 px high and a 64 px header, contentHeight is 256, so at val
                // 0.5 the content is 128 px high.
                layoutParams.height = (int) (contentHeight * val);
                content.setLayoutParams(layoutParams);
                outside.setAlpha(val);
            }
        });

        // Visibility is switched before the animator starts, so isOpen() is true at once and a
        // second open() returns early.
        frame.setVisibility(View.VISIBLE);
        animator.start();
    }

    public void setConnectedObject(Object connectedObject) {
        this.connectedObject = connectedObject;
    }

    public void setDescription(String description) {
        // The view is looked up on each call, so this works at any time after construction.
        TextView descriptionView = (TextView) content.findViewById(R.id.bottom_menu_description);
        descriptionView.setText(description);
    }

    /**
     * Loads from the URL into the header icon, with defaultImage passed along for display.
     */
    public void setHeaderImage(String url, int defaultImage) {
        ImageDownloadUtil.loadImage(icon, url, defaultImage, R.color.files_list_icon, true);
    }

    public void setHeaderImage(int defaultImage) {
        ImageDownloadUtil.showDefaultIcon(icon, defaultImage, R.color.files_list_icon);
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        TextView titleView = (TextView) content.findViewById(R.id.bottom_menu_title);
        titleView.setText(title);
    }

    public interface OnClickListener {
        public void onClick(int id, Object connectedObject);
    }

    public static class Builder {

        private ArrayList<BottomMenuItem> items;
        private View view;
        private boolean showHeader;

        public Builder(View view) {
            items = new ArrayList<BottomMenuItem>();

            showHeader = true;
            this.view = view;
        }

        /**
         * Short form: no light text, so that line is hidden, and the icon is tinted.
         */
        public Builder addItem(int id, int iconRes, String text) {
            addItem(id, iconRes, null, text, true);
            return this;
        }

        public BottomMenu build() {
            return new BottomMenu(view, items, showHeader);
        }

        public Builder showHeader(boolean value) {
            showHeader = value;
            return this;
        }

        public Builder addItem(int id, int iconRes, String lightText, String text, boolean tintIcon) {
            BottomMenuItem item = new BottomMenuItem();
            item.iconRes = iconRes;
            item.lightText = lightText;
            item.text = text;
            item.id = id;
            item.tintIcon = tintIcon;
            items.add(item);

            return this;
        }

    }

    /**
     * Plain holder read by the constructor; lightText may be null to hide its line.
     */
    public static class BottomMenuItem {
        public int id;
        public int iconRes;
        public String lightText;
        public String text;
        public boolean tintIcon;

        public BottomMenuItem() {
            // Items are tinted unless a caller turns this off.
            tintIcon = true;
        }
    }

    public BottomMenu(View view, List<BottomMenuItem> items, boolean showHeader) {
        // Only view and items are checked; a missing child id in the view is not.
        if (view == null || items == null) {
            throw new RuntimeException("BottomMenu init params can't be null");
        }

        frame = view.findViewById(R.id.bottom_menu_frame);
        // The menu always starts closed, which is the state isOpen() relies on.
        frame.setVisibility(View.GONE);

        outside = view.findViewById(R.id.bottom_menu_outside);
        content = view.findViewById(R.id.bottom_menu_content);

        icon = (ImageView) view.findViewById(R.id.bottom_menu_icon);

        if (!showHeader) {
            View header = view.findViewById(R.id.bottom_menu_header);
            header.setVisibility(View.GONE);
        }

        ViewGroup layout = (ViewGroup) view.findViewById(R.id.bottom_menu_items);
        // Clears any rows already present, so building again on the same host view does not
        // duplicate them.
        layout.removeAllViews();

        Context context = view.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        for (final BottomMenuItem item : items) {
            // Inflated against the layout for its layout params but not attached, because addView
            // below attaches it.
            View itemLayout = inflater.inflate(R.layout.bottom_menu_item, layout, false);

            TextView lightText = (TextView) itemLayout.findViewById(R.id.bottom_menu_item_text_light);
            if (item.lightText != null) {
                lightText.setText(item.lightText);
            } else {
                lightText.setVisibility(View.GONE);
            }

            TextView iconText = (TextView) itemLayout.findViewById(R.id.bottom_menu_item_text);
            iconText.setText(item.text);

            ImageView iconImage = (ImageView) itemLayout.findViewById(R.id.bottom_menu_item_icon);
            iconImage.setImageResource(item.iconRes);

            // Untinted rows have any earlier filter removed; tinted ones get the menu icon colour
            // drawn over the image.
            if (!item.tintIcon) {
                iconImage.clearColorFilter();
            } else {
                iconImage.setColorFilter(context.getResources().getColor(R.color.bottom_menu_icon),
                        PorterDuff.Mode.SRC_ATOP);
            }

            // The listener runs before close(), and it is read at tap time, so setListener can be
            // called after construction.
            itemLayout.findViewById(R.id.bottom_menu_item_frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(item.id, connectedObject);
                    }

                    close();
                }
            });

            layout.addView(itemLayout);
        }

        // Tapping the dimmed area outside the content closes the menu without notifying the
        // listener.
        outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        Resources resources = context.getResources();
        // Every row counts as the same fixed height, so rows whose content would need more space
        // are not allowed for.
        int height = resources.getDimensionPixelSize(R.dimen.bottom_menu_item_height) * items.size();
        if (showHeader) {
            height += resources.getDimensionPixelSize(R.dimen.bottom_menu_header_height);
        }
        contentHeight = height;
    }
}
