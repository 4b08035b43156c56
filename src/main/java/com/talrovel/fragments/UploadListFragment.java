/*
 * Shows the signed-in user's upload queue as a filterable list and forwards cancel, pause, resume
 * and delete requests to UploadService as intents. Rows are read from the database into mFiles,
 * sorted in memory, then narrowed by the current filter before being handed to UploadAdapter.
 * Messages from EventBus, received only between onStart and onStop, trigger reloads or single-row
 * redraws. A long press or the bottom menu enters a toolbar action mode in which the adapter
 * tracks a selection. The delete flow runs from that selection through a confirmation dialog to
 * the service.
 */
package com.talrovel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.adapters.UploadAdapter;
import com.talrovel.fragments.dialog.DialogConfirm;
import com.talrovel.managers.SessionManager;
import com.talrovel.managers.ToolbarManager;
import com.talrovel.models.FilterItem;
import com.talrovel.upload.FileToUpload;
import com.talrovel.upload.UploadNotification;
import com.talrovel.upload.UploadService;
import com.talrovel.utils.BottomMenu;
import com.talrovel.utils.DatabaseHelper;
import com.talrovel.utils.MemoryUtils;
import com.talrovel.utils.OtherUtils;
import com.talrovel.z.upload.UploadMessage;
import com.talrovel.z.views.BaseActivity;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadListFragment extends DialogSupportFragment implements
        UploadAdapter.OnLongClickUploadListener {

    private ActionMode mActionMode;
    /**
     * Holds the latest snapshot from mAdapter.getSelected(); the code reassigns it after each
     * selection change rather than tracking changes itself.
     */
    private ArrayList<FileToUpload> mActionModeSelected = new ArrayList<>();
    private BottomMenu mBottomMenu;
    private UploadAdapter mAdapter;
    private ListView mListView;
    private TextView mTextViewEmpty;
    /**
     * Full list of queued files as last read from the database and sorted by the comparator; every
     * filter method reads from it.
     */
    private List<FileToUpload> mFiles = new ArrayList<>();
    private View mLayoutRoot;

    private static final int MENU_DELETE = 1;


    /**
     * Actions
     */

    private void actionDelete() {
        // Takes the selection now, so the confirm callback sends exactly the files the dialog
        // title counted.
        mActionModeSelected = mAdapter.getSelected();

        Bundle arguments = new Bundle();
        String title = OtherUtils.fileVariant(getContext(), mActionModeSelected.size());
        arguments.putString("arg_title", title);
        arguments.putString("arg_message",  getContext().getString(R.string.dialog_delete_file_uploaded));

        DialogConfirm confirm = new DialogConfirm();
        confirm.setArguments(arguments);
        confirm.setDialogConfirmListener(new DialogConfirm.DialogConfirmListener() {
            @Override
            public void onAccept() {
                // On accept the action mode is left open; the DELETE_FINISHED branch of
                // onMessageEvent closes it and reloads the list.
                Intent intent = new Intent(Application.getInstance()
                        .getBaseContext(), UploadService.class);

                intent.setAction("action_remove_upload");
                intent.putParcelableArrayListExtra("upload_item", mActionModeSelected);
                UploadService.startService(Application.getInstance().getBaseContext(), intent);

            }

            @Override
            public void onCancel() {
                // Cancelling leaves the files alone and only leaves selection mode.
                actionModeClose();
            }
        });
        confirm.show(getAttachedActivity().getSupportFragmentManager(), null);
    }


    /**
     * Puts the adapter back in normal mode, detaches the selection listener and empties the
     * snapshot; the null check lets it run before any action mode has started.
     */
    private void actionModeClose() {
        mAdapter.setMode(UploadAdapter.MODE.NORMAL);
        mAdapter.setActionModeListener(null);
        mActionModeSelected.clear();
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void actionModeInit(final FileToUpload fileToUpload) {
        mActionMode = ((BaseActivity) getActivity()).getToolbarManager()
                .startActionMode(R.menu.upload_actionmode, new ToolbarManager.ActionModeListener() {
                    @Override
                    public void actionSelected(android.view.ActionMode mode, int itemId) {
                        mActionModeSelected = mAdapter.getSelected();

                        // Check-all acts as a toggle: with nothing selected it selects every row,
                        // otherwise it clears all. For example, with 3 of 10 selected it unselects
                        // all and the title shows 0.
                        if (itemId == R.id.upload_actionmode_checkall) {
                            if (mActionModeSelected.size() == 0) {
                                mAdapter.selectAll();
                                mActionModeSelected = mAdapter.getSelected();
                                mActionMode.setTitle(String.format(getContext().getString(R.string.user_files_actm_selected), "" + mActionModeSelected.size()));
                            } else {
                                mAdapter.unselectAll();
                                mActionModeSelected = mAdapter.getSelected();
                                mActionMode.setTitle(String.format(getContext().getString(R.string.user_files_actm_selected), "" + mActionModeSelected.size()));
                            }
                            return;
                        }

                        // Every other menu action needs at least one selected file; with none, a
                        // toast is shown and nothing is sent.
                        if (mActionModeSelected.size() == 0) {

                            Application.getInstance().showToast(R.string.user_files_actm_no_selected, true);
                            return;
                        }

                        if (itemId == R.id.upload_actionmode_delete) {
                            actionDelete();
                        }
                    }

                    @Override
                    public void startedActionMode(android.view.ActionMode mode) {

                    }

                    @Override
                    public void closedActionMode(android.view.ActionMode mode) {
                        actionModeClose();

                    }
                });
        // The title starts as a plain prompt and switches to the formatted count once the
        // selection changes.
        mActionMode.setTitle(R.string.user_files_actm_select);
        mAdapter.setMode(UploadAdapter.MODE.EDIT_ALL, fileToUpload);

        // Each selection toggle in the adapter re-reads the selection and rewrites the title with
        // the new count.
        mAdapter.setActionModeListener((item, position, state) -> {
            String title = getContext().getString(R.string.user_files_actm_selected);
            mActionModeSelected = mAdapter.getSelected();
            mActionMode.setTitle(String.format(title, "" + mActionModeSelected.size()));
        });
    }

    /**
     * Reads every stored upload, ordered by upl_status descending, then re-sorts in memory with
     * the comparator. On SQLException the trace is printed and mFiles keeps its previous contents.
     */
    private void loadFilesList() {
        try {
            QueryBuilder builder = DatabaseHelper.getHelper().getDao(FileToUpload.class).queryBuilder();
            builder.orderBy("upl_status", false);
            mFiles = builder.query();
            orderList(mFiles);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders by a rank per state: Uploading 10, Paused 9, Error 8, Pending 7, Uploaded 6. Higher
     * ranks come first, and equal ranks put the higher id first. For example, comparing an
     * Uploading file with a Pending one gives Integer.compare(7, 10), which is negative, so the
     * Uploading file sorts ahead.
     */
    private Comparator<FileToUpload> comparator = new Comparator<FileToUpload>() {
        int rankFirst = 6;
        int rankSecond = 6;
        @Override
        public int compare(FileToUpload lhs, FileToUpload rhs) {
            if(lhs.state == FileToUpload.State.Uploading) rankFirst = 10;
            if(lhs.state == FileToUpload.State.Paused) rankFirst = 9;
            if(lhs.state == FileToUpload.State.Error) rankFirst = 8;
            if(lhs.state == FileToUpload.State.Pending) rankFirst = 7;
            if(lhs.state == FileToUpload.State.Uploaded) rankFirst = 6;
            if(rhs.state == FileToUpload.State.Uploading) rankSecond = 10;
            if(rhs.state == FileToUpload.State.Paused) rankSecond = 9;
            if(rhs.state == FileToUpload.State.Error) rankSecond = 8;
            if(rhs.state == FileToUpload.State.Pending) rankSecond = 7;
            if(rhs.state == FileToUpload.State.Uploaded) rankSecond = 6;

            if (rankSecond == rankFirst) {
                return Integer.compare(rhs.id, lhs.id);
            }
            return Integer.compare(rankSecond, rankFirst);
        }
    };

    private void orderList(List<FileToUpload> fileToUploads) {
        Collections.sort(fileToUploads, comparator);
    }


    private void replaceData() {
        replaceData(true);
    }

    /**
     * Redraws one row in place instead of notifying the whole adapter. Only visible positions are
     * checked, and the child index is the position minus the first visible one: with first = 5,
     * position 7 maps to child 2. Passing the existing child to getView makes the adapter rebind
     * that view.
     */
    private void updateRow(int idItem){
        int first = mListView.getFirstVisiblePosition();
        int last = mListView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            Object o = mListView.getItemAtPosition(i);
            if (o != null && ((FileToUpload) o).id == idItem) {
                View v = mListView.getChildAt(i - first);
                mListView.getAdapter().getView(i, v, mListView);
                break;
            }
        }
    }

    public void clickUploadingCancel(FileToUpload fileToUpload) {
        Intent intent = new Intent(Application.getInstance().getBaseContext(), UploadService.class);
        intent.setAction("action_remove_upload");
        // The single file is wrapped in a list so the service receives the same extra shape as a
        // bulk delete.
        intent.putParcelableArrayListExtra("upload_item", new ArrayList<FileToUpload>(Arrays.asList(fileToUpload)));
        UploadService.startService(Application.getInstance().getBaseContext(), intent);
    }

    public void clickUploadingPause(FileToUpload fileToUpload) {
        Intent intent = new Intent(Application.getInstance().getBaseContext(), UploadService.class);
        // Same intent shape as cancel, with the pause action.
        intent.setAction("action_pause_upload");
        intent.putParcelableArrayListExtra("upload_item", new ArrayList<FileToUpload>(Arrays.asList(fileToUpload)));
        UploadService.startService(Application.getInstance().getBaseContext(), intent);
    }

    public void clickUploadingResume(FileToUpload fileToUpload) {
        Intent intent = new Intent(Application.getInstance().getBaseContext(), UploadService.class);
        // Resume reuses the start action with a one-element list.
        intent.setAction("action_start_upload");
        intent.putParcelableArrayListExtra("upload_item", new ArrayList<FileToUpload>(Arrays.asList(fileToUpload)));
        UploadService.startService(Application.getInstance().getBaseContext(), intent);
    }

    @Override
    protected void resetFilters() {
        super.resetFilters();
        replaceData();
    }

    /**
     * Keeps files that pass the extension and size bounds. An empty or null extension matches all
     * files, and a bound of 0 or less disables that side. For example, sizeFrom = 1024 drops a
     * 500-byte file, and sizeTo = 2048 drops a 4096-byte file.
     */
    public List<FileToUpload> getFilesExtSize(FilterItem filter) {
        int sizeFrom = filter.getSizeFromInBytes();
        int sizeTo = filter.getSizeToInBytes();
        String ext = filter.getFileExtension();
        List<FileToUpload> results = new ArrayList<>();
        for (FileToUpload fileToUpload : mFiles) {
            if (ext != null && !ext.isEmpty()) {
                if (fileToUpload.extension == null || !fileToUpload.extension.equals(ext)) {
                    continue;
                }
            }

            if (sizeFrom > 0 && sizeFrom > fileToUpload.size) {
                continue;
            }

            if (sizeTo > 0) {
                if (sizeTo < fileToUpload.size) {
                    continue;
                }
            }

            results.add(fileToUpload);
        }

        return results;
    }

    /**
     * Passes every state except Uploaded, so only Uploaded files are subject to the media-type and
     * size checks.
     */
    public List<FileToUpload> getFilesList(int mediaType, FilterItem filter) {
        return getFilesList(mediaType, new FileToUpload.State[] {
                FileToUpload.State.Uploading,
                FileToUpload.State.Pending,
                FileToUpload.State.Error,
                FileToUpload.State.Paused }, filter);
    }

    /**
     * A file whose state appears in states is added at once and skips the size and media-type
     * checks. Other files must pass both size bounds (0 disables a bound) and match mediaType
     * exactly. With the default state array, which holds no duplicates, each file is added once.
     */
    public List<FileToUpload> getFilesList(int mediaType, FileToUpload.State[] states, FilterItem filter) {
        List<FileToUpload> results = new ArrayList<>();

        int sizeFrom = filter.getSizeFromInBytes();
        int sizeTo = filter.getSizeToInBytes();

        boolean add = false;
        for (FileToUpload fileToUpload : mFiles) {
            add = false;
            for (FileToUpload.State state: states) {
                if (fileToUpload.state == state) {
                    results.add(fileToUpload);
                    add = true;
                }
            }
            if (add) {
                continue;
            }

            if (sizeFrom > 0 && sizeFrom > fileToUpload.size) {
                continue;
            }

            if (sizeTo > 0) {
                if (sizeTo < fileToUpload.size) {
                    continue;
                }
            }

            if (fileToUpload.mediaType != mediaType) {
                continue;
            }

            results.add(fileToUpload);
        }
        return results;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload, container, false);

        // Views are cached in fields because replaceData and updateRow use them after creation.
        mListView = (ListView) view.findViewById(R.id.upload_listview);
        mLayoutRoot = view;

        mTextViewEmpty = (TextView) view.findViewById(R.id.textview_upload_empty);
        initFilters(view, 2);
        mAdapter = new UploadAdapter(getAttachedActivity(), this);

        LinearLayout layoutEmpty = (LinearLayout) view.findViewById(R.id.listview_upload_emptylayout);
        // The ListView shows the empty layout by itself whenever the adapter has no rows.
        mListView.setEmptyView(layoutEmpty);
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);

        // Long presses on a row reach onLongClick, which starts action mode.
        mAdapter.setOnLongClickListener(this);

        return view;
    }

    @Override
    public void onFilterSubmit(FilterItem filterItem) {
        super.onFilterSubmit(filterItem);
        replaceData();
    }

    @Override
    public void onLongClick(FileToUpload fileToUpload) {
        actionModeInit(fileToUpload);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final UploadMessage message) {
        // A finished delete is handled before the action-mode guard, because it must close the
        // action mode that the guard checks. The adapter is then set again on the list.
        if (message.getAction() == UploadMessage.Action.DELETE_FINISHED) {
            actionModeClose();
            replaceData();
            mListView.setAdapter(mAdapter);
        }
        // Change and progress events are ignored while selecting.
        if (mAdapter.isActionMode()) return; // no point refreshing while in action mode
        if (message.getAction() == UploadMessage.Action.UPLOAD_CHANGE) {
            replaceData();
        }
        if (message.getAction() == UploadMessage.Action.UPLOAD_PROGRESS) {
            // The event's first item replaces the matching stored row, and the adapter is updated
            // without a refresh; updateRow then redraws only that visible row.
            replaceData(false, (FileToUpload) message.getItem().get((0)));
            if (message.getItem() !=null && message.getItem().size() > 0){
                updateRow(((FileToUpload) message.getItem().get((0))).id);
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the list clears the success and error upload notifications.
        UploadNotification.getInstance().deleteSuccessNotification();
        UploadNotification.getInstance().deleteErrorNotification();
    }


    @Override
    public void onStart() {
        super.onStart();
        // The fragment gets upload messages only while it is started; onStop unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is loaded only for a logged-in user; otherwise the adapter is never filled and
        // the empty view stays visible.
        if (SessionManager.getInstance().getUserIsLogged()) {
            loadFilesList();
            replaceData();
        }
    }

    /**
     * The menu offers only a delete item, and choosing it enters action mode with the file instead
     * of deleting it. Deletion therefore always goes through selection and the confirmation
     * dialog.
     */
    public void openBottomMenu(FileToUpload item){
        BottomMenu bottomMenu = new BottomMenu.Builder(mLayoutRoot)
                .addItem(MENU_DELETE, R.drawable.ic_bottom_delete,
                        getContext().getString(R.string.button_upload_delete_file))
                .build();
        //File data
        bottomMenu.setTitle(item.getName());
        bottomMenu.setDescription(MemoryUtils.convertBytesToStringRepresentation(item.size));
        bottomMenu.setHeaderImage(item.uriString, item.iconRes);
        bottomMenu.setConnectedObject(item);

        bottomMenu.setListener((id, relatedObject) -> {
            FileToUpload itemObj = (FileToUpload) relatedObject;
            if (id == MENU_DELETE) {
                actionModeInit(itemObj);
            }
        });

        mBottomMenu =bottomMenu;
        bottomMenu.open();
    }

    private void replaceData(boolean isRefresh) {
        replaceData(true, null);
    }

    /**
     * Reloads and re-sorts mFiles from the database first, then swaps in itemChanged for the row
     * with the same id so the list shows the event's copy rather than the stored one. The filter's
     * type then picks the selection rule, and isRefresh chooses between setData and
     * setDataNoRefresh.
     */
    private void replaceData(boolean isRefresh, FileToUpload itemChanged) {
        loadFilesList();
        if(itemChanged!=null)
            for (int i = 0; i < mFiles.size(); i++){
                if (mFiles.get(i).id == itemChanged.id)
                    mFiles.set(i, itemChanged);
            }

        // The empty-state text is reset on every reload.
        mTextViewEmpty.setText(getContext().getString(R.string.textview_upload_empty_uploaded));

        FilterItem filter = super.getFilter();
        List<FileToUpload> files = new ArrayList<>();

        switch (filter.getFiltersType()) {
            case TYPE_DOCUMENTS:
                files = getFilesList(13, filter);
                break;
            case TYPE_PICTURES:
                files = getFilesList(10, filter);
                break;
            case TYPE_VIDEOS:
                files = getFilesList(11, filter);
                break;
            case TYPE_MUSIC:
                files = getFilesList(12, filter);
                break;
            // Without a media type, filtering uses only the extension and size bounds, and files
            // of any state can be dropped.
            default:
                files = getFilesExtSize(filter);
                break;
        }

        if (isRefresh) {
            mAdapter.setData(files);
        } else {
            mAdapter.setDataNoRefresh(files);
        }
    }
}
