/*
 * Binds grid cells for photo search results, each with a square thumbnail whose sides equal the
 * column width. A cell of type -2 keeps the same square but hides the image and the more button
 * and shows a progress indicator. The adapter itself is the click listener for every more button.
 * During bind, prepareExtraButton stores the item on the button under R.id.tag_list_item, and
 * onClick reads it back and hands it to the one registered extra-button listener.
 */
package com.talrovel.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovel.R;
import com.talrovel.helpers.ViewHolders.ViewHolderCellSearchPhoto;
import com.talrovel.interfaces.OnListItemExtraButtonListener;
import com.talrovel.models.DownloadListItem;
import com.talrovel.utils.ImageDownloadUtil;

import java.util.ArrayList;

public class SearchPhotoAdapter extends BasePagingAdapter<DownloadListItem> implements View.OnClickListener {
    /**
     * Applied to both the width and the height of every cell image, so each thumbnail is square.
     */
    private int columnWidth;
    private OnListItemExtraButtonListener<DownloadListItem> extraButtonListener;

    public SearchPhotoAdapter(AppCompatActivity context, ArrayList<DownloadListItem> items, int columnWidth) {
        super(context, items);
        this.columnWidth = columnWidth;
    }

    @Override
    protected View bindView(int position, int type, View v, ViewGroup parent) {
        ViewHolderCellSearchPhoto holder = null;
        if (v == null) {
            v = LayoutInflater.from(getActivityContext())
                    .inflate(R.layout.cell_search_photos, parent, false);
            holder = new ViewHolderCellSearchPhoto(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolderCellSearchPhoto) v.getTag();
        }
        // Sizing runs before the footer check, so a footer cell takes up the same square as a
        // photo cell.
        ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
        lp.height = lp.width = columnWidth;
        holder.image.setLayoutParams(lp);
        // -2 marks the loading footer row
        if (type == -2) {
            // INVISIBLE rather than GONE keeps the image slot in the layout, so the footer cell
            // keeps its square size.
            holder.image.setVisibility(View.INVISIBLE);
            holder.moreButton.setVisibility(View.INVISIBLE);
            holder.progress.setVisibility(View.VISIBLE);
            return v;
        }
        DownloadListItem item = getItem(position);
        // These three calls undo the footer state when a recycled footer cell is bound to a photo.
        holder.image.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.INVISIBLE);
        holder.moreButton.setVisibility(View.VISIBLE);
        ImageDownloadUtil.loadImage(holder.image, item.getThumbUrl(),
                R.drawable.gallery_placeholder,
                R.color.files_list_icon,
                false
        );
        // The tag is set again on every bind, so a recycled button always points at its current
        // item.
        prepareExtraButton(holder.moreButton, item);
        return v;
    }

    @Override
    public void onClick(View view) {
        // Taps made before a listener is set are ignored.
        if (extraButtonListener != null)
            extraButtonListener.onListExtraButtonTapped(view, (DownloadListItem) view.getTag(R.id.tag_list_item));
    }

    public void prepareExtraButton(View button, DownloadListItem item) {
        button.setTag(R.id.tag_list_item, item);
        button.setOnClickListener(this);
    }

    public void setExtraButtonListener(OnListItemExtraButtonListener<DownloadListItem> extraButtonListener) {
        this.extraButtonListener = extraButtonListener;
    }
}
