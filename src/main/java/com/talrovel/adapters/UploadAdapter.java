/*
 * Shows the upload queue as list rows and handles their taps in two modes. Rows for finished
 * uploads get a more button and a long-press handler. Rows for other states get cancel and pause
 * controls, size text and a progress line. The adapter is the listener for every row control and
 * finds the affected item through view tags. In NORMAL mode a tap calls the fragment's upload
 * actions (menu, cancel, pause or resume). In EDIT_ALL mode only checkbox taps count: they toggle
 * a selection kept by item id and report the change to the action-mode listener. setMode and
 * unselectAll clear the selection, and selectAll picks only uploaded items.
 */
package com.talrovel.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.fragments.UploadListFragment;
import com.talrovel.helpers.PermissionHelper;
import com.talrovel.upload.FileToUpload;
import com.talrovel.utils.ImageDownloadUtil;
import com.talrovel.utils.MemoryUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class UploadAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * NORMAL sends taps to upload actions; EDIT_ALL shows checkboxes on uploaded rows and handles
     * only checkbox taps.
     */
    public enum MODE {
        NORMAL,
        EDIT_ALL
    }

    private UploadListFragment mListFragment = null;
    /**
     * Starts empty, so getCount returns 0 before the first setData.
     */
    private List<FileToUpload> mData = new ArrayList<FileToUpload>();
    private AppCompatActivity mActivity;

    private MODE mMode = MODE.NORMAL;
    private OnActionModeClickListener mActionModeClickListener;
    /**
     * The selection is keyed by item id rather than by position or instance, so it survives
     * setData.
     */
    private CheckedSet mCheckedItems = new CheckedSet();

    /**
     * Image alpha for 0.6 opacity, computed on first use: round(255 × 0.6) = 153.
     */
    private int alpha = -1;
    private OnLongClickUploadListener mLongClickListener;

    /**
     * Called for each checkbox toggle in edit mode; add is true when the box was checked.
     */
    public interface OnActionModeClickListener {
        void onClick(FileToUpload fileToUpload, int position, boolean add);
    }

    public interface OnLongClickUploadListener {
        void onLongClick(FileToUpload fileToUpload);
    }


    public UploadAdapter(AppCompatActivity context, UploadListFragment fragment) {
        mListFragment = fragment;
        mActivity = context;
    }

    /**
     * Copies the list, so later changes the caller makes to it do not reach the rows until the
     * next setData.
     */
    public void setData(List<FileToUpload> items) {
        mData = new ArrayList<FileToUpload>(items);
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list by reference and does not notify; rows change only after a later
     * refresh, and edits to that list show through.
     */
    public void setDataNoRefresh(List<FileToUpload> items) {
        mData = items;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty list; with a non-empty list, an out-of-range position throws
        // from List.get.
        if (mData.size() == 0) {
            return null;
        }
        return mData.get(position);
    }

    /**
     * The result follows mData order, not the order of checking, and checked ids that are no
     * longer in mData are left out.
     */
    public ArrayList<FileToUpload> getSelected() {
        ArrayList<FileToUpload> items = new ArrayList<FileToUpload>();
        for (FileToUpload item : mData){
            if (mCheckedItems.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UploadRowViewHolder holder;

        FileToUpload item = mData.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.cell_upload_in_progress, parent, false);
            holder = new UploadRowViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (UploadRowViewHolder) convertView.getTag();
        }

        String details = "";
        // Uploaded rows show the more button and accept long presses, and the row tag holds the
        // item for onLongClick.
        if (item.state == FileToUpload.State.Uploaded) {
            holder.controllLayout.setVisibility(View.GONE);
            holder.buttonMore.setVisibility(View.VISIBLE);
            holder.buttonMore.setOnClickListener(this);
            holder.buttonMore.setTag(R.id.tag_list_upload, item);
            // Size text is cleared because on uploaded rows the size moves into the details line
            // as "size | extension".
            holder.size.setText("");
            details = MemoryUtils.convertBytesToStringRepresentation(item.size);
            if (item.extension != null) {
                details += " | " + item.extension;
            }
            convertView.setOnLongClickListener(this);
            convertView.setTag(R.id.tag_list_upload, item);
        } else {
            holder.controllLayout.setVisibility(View.VISIBLE);
            holder.buttonMore.setVisibility(View.GONE);
            // Clearing the listener, the long-clickable flag and the tag undoes the uploaded-row
            // setup when this view is recycled for an unfinished upload.
            convertView.setOnLongClickListener(null);
            convertView.setLongClickable(false);
            convertView.setTag(R.id.tag_list_upload, null);

            holder.buttonCancel.setOnClickListener(this);
            holder.buttonCancel.setTag(R.id.tag_list_upload, item);
            holder.buttonPause.setOnClickListener(this);
            holder.buttonPause.setTag(R.id.tag_list_upload, item);

            String size = MemoryUtils.convertBytesToStringRepresentation(item.size);
            if (item.extension != null) {
                size += " | " + item.extension;
            }
            // Pending rows show no size.
            if (item.state == FileToUpload.State.Pending) {
                size = "";
            }
            holder.size.setText(size);

            // The details line is the progress formatted into a resource string; progress 42
            // passes "42%".
            details = mListFragment.getString(R.string.upload_cell_size_info, "" + item.progress + "%");
        }
        // The pause spinner is hidden on every bind. The pause button keeps a reference to it in a
        // tag, so eventClickNormal can show it after a tap.
        holder.progress.setVisibility(View.INVISIBLE);
        holder.buttonPause.setTag(R.id.tag_list_pause_progress, holder.progress);
        holder.filename.setText(item.getNameNoExt());
        holder.details.setText(details);
        setStatus(item, holder);
        // setIcon must run before loadImage because it rewrites item.iconRes, which loadImage
        // receives.
        setIcon(item);
        ImageDownloadUtil.loadImage(holder.icon, item.uriString, item.iconRes, R.color.files_list_icon, false);
        // These run last because they override the more-button visibility and the alpha values set
        // above.
        prepareCheckboxMode(position, item, holder);
        prepareOpacity(item, holder);
        return convertView;
    }

    private void prepareCheckboxMode(int position, FileToUpload item, UploadRowViewHolder holder) {
        // Hidden by default; EDIT_ALL then shows it on uploaded rows, where it replaces the more
        // button, and makes it INVISIBLE on other rows so the layout keeps its space.
        holder.checkbox.setVisibility(View.GONE);
        switch (mMode) {
            case NORMAL:
                holder.checkbox.setChecked(false);
                break;
            case EDIT_ALL:
                if (item.state == FileToUpload.State.Uploaded) {
                    holder.checkbox.setVisibility(View.VISIBLE);
                    holder.buttonMore.setVisibility(View.INVISIBLE);
                } else {
                    holder.checkbox.setVisibility(View.INVISIBLE);
                }
                break;
        }
        // The bind-time position lets eventClickEdit look up the item again.
        holder.checkbox.setTag(position);

        // The checked state comes from CheckedSet, so it overrides the NORMAL reset whenever the
        // item's id is still recorded.
        if (mCheckedItems.contains(item)) {
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setChecked(false);
        }
        holder.checkbox.setOnClickListener(this);
    }

    private void prepareOpacity(FileToUpload item, UploadRowViewHolder holder) {
        if (alpha == -1) {
            alpha = Math.round(255 * 0.6f);
        }

        // In action mode, unfinished uploads are dimmed to 0.6, matching their hidden checkbox.
        if (isActionMode() && item.state != FileToUpload.State.Uploaded) {
            holder.filename.setAlpha(0.6f);
            holder.details.setAlpha(0.6f);
            holder.icon.setImageAlpha(alpha);
            holder.buttonCancel.setImageAlpha(alpha);
            holder.buttonPause.setImageAlpha(alpha);
            holder.progress.setAlpha(0.6f);
            holder.size.setAlpha(0.6f);
            holder.uplStatus.setAlpha(0.6f);
        } else {
            holder.filename.setAlpha(1f);
            holder.details.setAlpha(1f);
            holder.icon.setImageAlpha(255);
            holder.icon.setImageAlpha(255);
            holder.buttonCancel.setImageAlpha(255);
            holder.buttonPause.setImageAlpha(255);
            holder.progress.setAlpha(1f);
            holder.size.setAlpha(1f);
            holder.uplStatus.setAlpha(1f);
        }
    }

    /**
     * mediaType values 10 to 14 each pick a drawable and write it into the item; any other value
     * leaves iconRes unchanged.
     */
    private void setIcon(FileToUpload item) {
        if (item.mediaType == 11) {
            item.iconRes = R.drawable.files_list_video;
        }
        if (item.mediaType == 12) {
            item.iconRes = R.drawable.files_list_music;
        }
        if (item.mediaType == 13) {
            item.iconRes = R.drawable.files_list_text;
        }
        if (item.mediaType == 10) {
            item.iconRes = R.drawable.files_list_image;
        }
        if (item.mediaType == 14) {
            item.iconRes = R.drawable.files_list_file;
        }
    }

    private void setStatus(FileToUpload item, UploadRowViewHolder holder) {
        String status = "";
        // The secondary font colour is the default; only the Error state switches to the error
        // colour.
        int tcolor = Application.getInstance().getResources().getColor(R.color.font_color_secondary);
        switch (item.state) {
            case Pending:
                status = mListFragment.getString(R.string.upload_cell_status_pending);
                // Pending and Uploaded hide the pause button; Uploading, Paused and Error show it
                // with a pause, resume or reload icon.
                holder.buttonPause.setVisibility(View.INVISIBLE);
                break;
            case Uploaded:
                status = mListFragment.getString(R.string.upload_cell_status_uploaded);
                holder.buttonPause.setVisibility(View.INVISIBLE);
                break;
            case Uploading:
                status = mListFragment.getString(R.string.upload_cell_status_uploading);
                holder.buttonPause.setImageResource(R.drawable.selector_icon_download_pause);
                holder.buttonPause.setVisibility(View.VISIBLE);
                break;
            case Paused:
                status = mListFragment.getString(R.string.upload_cell_status_pause);
                holder.buttonPause.setImageResource(R.drawable.selector_icon_upload_resume);
                holder.buttonPause.setVisibility(View.VISIBLE);
                break;
            case Error:
                status = mListFragment.getString(R.string.upload_cell_status_error);
                holder.buttonPause.setImageResource(R.drawable.selector_icon_download_reload);
                holder.buttonPause.setVisibility(View.VISIBLE);
                tcolor = Application.getInstance().getResources().getColor(R.color.error_color);
                break;
        }
        holder.uplStatus.setText(status);
        holder.uplStatus.setTextColor(tcolor);
    }

    /**
     * Holds one row's views, looked up once per inflated row and reused through the row's tag.
     */
    class UploadRowViewHolder {
        private TextView filename;
        private TextView details;
        private ProgressBar progress;

        private RelativeLayout controllLayout;
        private ImageView icon;
        private ImageButton buttonCancel;
        private ImageButton buttonPause;
        private TextView uplStatus;
        private TextView size;

        private ImageView buttonMore;
        private CheckBox checkbox;

        public UploadRowViewHolder(View v) {

            this.filename = (TextView) v.findViewById(R.id.upload_cell_filename);

            this.details = (TextView) v.findViewById(R.id.upload_cell_details);

            this.progress = (ProgressBar) v.findViewById(R.id.buttonPauseRetryProgress);

            this.controllLayout = (RelativeLayout) v.findViewById(R.id.upload_cell_layout_controls);

            this.buttonMore = (ImageView) v.findViewById(R.id.upload_cell_more_button);

            this.icon = (ImageView) v.findViewById(R.id.upload_cell_iv_icon);

            this.buttonCancel = (ImageButton) v.findViewById(R.id.upload_cell_btn_cancel);
            this.buttonPause = (ImageButton) v.findViewById(R.id.upload_cell_btn_pause);
            this.uplStatus = (TextView) v.findViewById(R.id.upload_cell_tv_status);
            this.size = (TextView) v.findViewById(R.id.upload_cell_tv_size);
            this.checkbox = (CheckBox) v.findViewById(R.id.upload_cell_checkbox);
        }
    }

    /**
     * Only checkbox taps act here. The checkbox has already toggled itself before onClick runs, so
     * isChecked is the new state.
     */
    private void eventClickEdit(View view) {
        if (view.getId() == R.id.upload_cell_checkbox) {
            CheckBox checkBox = (CheckBox) view;
            boolean isChecked = checkBox.isChecked();
            int position = (int) view.getTag();
            FileToUpload item = (FileToUpload) getItem(position);
            if (isChecked) {
                mCheckedItems.add(item);
            } else {
                mCheckedItems.remove(item);
            }
            if (mActionModeClickListener != null) {
                mActionModeClickListener.onClick(item, position, isChecked);
            }
        }
    }

    /**
     * The item comes from the view's tag; a view without one is ignored.
     */
    private void eventClickNormal(View view) {

        FileToUpload item = (FileToUpload) view.getTag(R.id.tag_list_upload);
        if (item == null) {
            return;
        }

        if (view.getId() == R.id.upload_cell_more_button) {
            mListFragment.openBottomMenu(item);
        } else if (view.getId() == R.id.upload_cell_btn_cancel) {
            mListFragment.clickUploadingCancel(item);
        } else if (view.getId() == R.id.upload_cell_btn_pause) {
            // Pause or resume goes ahead only if PermissionHelper.checkUri accepts the file's uri;
            // otherwise the tap does nothing.
            if (!PermissionHelper.checkUri(Uri.parse(item.uriString))) {
                return;
            }
            // The button is swapped for its spinner until the next bind redraws the row through
            // setStatus.
            view.setVisibility(View.INVISIBLE);
            View progressBar = (View) view.getTag(R.id.tag_list_pause_progress);
            progressBar.setVisibility(View.VISIBLE);
            switch (item.state) {
                case Paused:
                case Error:
                    mListFragment.clickUploadingResume(item);
                    break;
                case Uploading:
                    mListFragment.clickUploadingPause(item);
                    break;
                case Pending:
                    break;
                case Uploaded:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (mMode == MODE.NORMAL) {
            eventClickNormal(view);
        } else if (mMode == MODE.EDIT_ALL) {
            eventClickEdit(view);
        }

    }

    @Override
    public boolean onLongClick(View view) {

        // In edit mode the long press is not consumed.
        if (mMode != MODE.NORMAL) {
            return false;
        }

        FileToUpload item = (FileToUpload) view.getTag(R.id.tag_list_upload);
        if (mLongClickListener != null) {
            mLongClickListener.onLongClick(item);
        }
        // The press is consumed even when no listener is set.
        return true;
    }

    public void setMode(MODE mode) {
        setMode(mode, null);
    }

    /**
     * Changing mode always clears the selection; a non-null fileToUpload then becomes the only
     * checked item.
     */
    public void setMode(MODE mode, FileToUpload fileToUpload) {
        mMode = mode;
        notifyDataSetChanged();
        mCheckedItems.clear();
        if (fileToUpload != null) {
            mCheckedItems.add(fileToUpload);
        }
    }

    public void setActionModeListener(OnActionModeClickListener listener) {
        mActionModeClickListener = listener;
    }

    public boolean isActionMode() {
        return mMode != MODE.NORMAL;
    }

    /**
     * Ids are "file_" plus the item id, so items with the same id count as one selection entry.
     */
    private class CheckedSet {
        private HashSet<String> itemsChecked = new HashSet<String>();

        private String getUniqueId(FileToUpload item) {
            return "file_" + item.id;
        }

        void add(FileToUpload item) {
            itemsChecked.add(getUniqueId(item));
        }

        void clear() {
            itemsChecked.clear();
        }

        boolean contains(FileToUpload item) {
            return itemsChecked.contains(getUniqueId(item));
        }

        void remove(FileToUpload item) {
            itemsChecked.remove(getUniqueId(item));
        }

    }

    /**
     * Only uploaded items are selected, matching the checkboxes, which show only on uploaded rows.
     */
    public void selectAll() {
        mCheckedItems.clear();
        for (FileToUpload fileToUpload : mData) {
            if (fileToUpload.state == FileToUpload.State.Uploaded) {
                mCheckedItems.add(fileToUpload);
            }
        }
        notifyDataSetChanged();
    }

    public void unselectAll() {
        mCheckedItems.clear();
        notifyDataSetChanged();
    }

    public void setOnLongClickListener(OnLongClickUploadListener listener) {
        mLongClickListener = listener;
    }
}
