/*
 * Shows the stored download records as a filterable list and lets the user open, rename, share,
 * browse and delete them. Pause, resume and delete requests go to DownloadService through intents.
 * Each list rebuild goes through replaceGridData, which reloads every LocalFile row from the
 * database into the files field, sorts it by download state and narrows it by the current filter
 * tab before handing it to the adapter. EventBus messages are received only between onStart and
 * onStop, and while the adapter is in action mode most of them are ignored. Multi-selection and
 * deletion run through a toolbar action mode whose selection is mirrored in mActionModeSelected.
 */
package com.talrovel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.talrovel.Application;
import com.talrovel.BuildConfig;
import com.talrovel.R;
import com.talrovel.abstracts.InputTextValidator;
import com.talrovel.activities.PurchaseActivity;
import com.talrovel.activities.SettingsActivity;
import com.talrovel.adapters.BaseTreeAdapter;
import com.talrovel.adapters.DownloadsAdapter;
import com.talrovel.download.DownloadNotification;
import com.talrovel.download.DownloadService;
import com.talrovel.enums.MediaType;
import com.talrovel.fragments.dialog.DialogConfirm;
import com.talrovel.fragments.dialog.InputTextDialog;
import com.talrovel.interfaces.DialogInterfaceListener;
import com.talrovel.interfaces.FiltersListener;
import com.talrovel.interfaces.ListItemClickListener;
import com.talrovel.interfaces.OnActionModeClickListener;
import com.talrovel.interfaces.OnListItemExtraButtonListener;
import com.talrovel.interfaces.OnLongClickTreeListener;
import com.talrovel.interfaces.fragments.ItemSelectFragmentListener;
import com.talrovel.managers.RemoteConfigManager;
import com.talrovel.managers.SessionManager;
import com.talrovel.managers.ToolbarManager;
import com.talrovel.models.FileListItem;
import com.talrovel.models.FilterItem;
import com.talrovel.models.LocalFile;
import com.talrovel.utils.BottomMenu;
import com.talrovel.utils.DatabaseHelper;
import com.talrovel.utils.FileUtil;
import com.talrovel.utils.OtherUtils;
import com.talrovel.z.download.DeleteItemMessage;
import com.talrovel.z.download.DownloadMessage;
import com.talrovel.z.views.BaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the adapter's row-click and extra-button listener and receives the filter bar's submit
 * and reset callbacks.
 */
public class DownloadsListFragment extends DialogSupportFragment implements View.OnClickListener, FiltersListener,
        DialogInterfaceListener, ListItemClickListener<LocalFile>,
        OnListItemExtraButtonListener<LocalFile> {
    /**
     * Option ids passed to BottomMenu in onListExtraButtonTapped and switched on in its click
     * listener, so they must stay distinct.
     */
    private static final int MENU_DELETE = 0;
    private static final int MENU_EDIT_NAME = 1;
    private static final int MENU_SHARE = 2;
    private static final int MENU_BROWSE = 3;
    /**
     * Latest snapshot of the adapter's selected items. It is re-read from mAdapter.getSelected()
     * before each use and cleared when action mode closes.
     */
    private ArrayList<LocalFile> mActionModeSelected = new ArrayList<LocalFile>();

    private DownloadsAdapter mAdapter;
    private ItemSelectFragmentListener mDownloadsFragmentListener;
    private BottomMenu bottomMenu;

    private LinearLayout mSubscriptionInfo, mSyncInfo;
    private View layoutRoot;
    private ActionMode mActionMode;
    private ListView listView;
    private TextView mTextViewEmpty;

    /**
     * All download rows from the last loadFilesList call, in display order. It is null until the
     * first load.
     */
    private List<LocalFile> files;

    /**
     * Orders files by state rank, highest first: Downloading 10, Paused 9, Error 8, Pending 7,
     * Downloaded 6. Returning 1 when the second file ranks higher puts that file ahead. For a
     * Downloaded f1 (6) and a Downloading f2 (10) the result is 1, so f2 sorts first. Equal ranks
     * return 0, which keeps the database order because Collections.sort is stable.
     */
    private final Comparator<LocalFile> comparator = new Comparator<LocalFile>() {
        int firstRank = 6;
        int secondRank = 6;

        @Override
        public int compare(LocalFile f1, LocalFile f2) {
            if (f1.state == LocalFile.State.Downloading) {
                firstRank = 10;
            }
            if (f1.state == LocalFile.State.Paused) {
                firstRank = 9;
            }
            if (f1.state == LocalFile.State.Error) {
                firstRank = 8;
            }
            if (f1.state == LocalFile.State.Pending) {
                firstRank = 7;
            }
            if (f1.state == LocalFile.State.Downloaded) {
                firstRank = 6;
            }

            if (f2.state == LocalFile.State.Downloading) {
                secondRank = 10;
            }
            if (f2.state == LocalFile.State.Paused) {
                secondRank = 9;
            }
            if (f2.state == LocalFile.State.Error) {
                secondRank = 8;
            }
            if (f2.state == LocalFile.State.Pending) {
                secondRank = 7;
            }
            if (f2.state == LocalFile.State.Downloaded) {
                secondRank = 6;
            }

            if (secondRank == firstRank) {
                return 0;
            } else if (secondRank > firstRank) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    /**
     * Asks for confirmation before deleting the current selection, with the title built from the
     * selected count. On accept, DeleteItemMessage is posted first and each file is then removed
     * through deleteFile. Action mode stays open until onMessageEvent sees DELETE_FINISHED, while
     * cancel closes it at once.
     */
    private void actionDelete() {
        mActionModeSelected = mAdapter.getSelected();
        Bundle bundle = new Bundle();
        bundle.putString("arg_title", OtherUtils.fileVariant(getContext(), mActionModeSelected.size()));
        bundle.putString("arg_message", getContext().getString(R.string.dialog_delete_file_downloaded));

        DialogConfirm dialogConfirm = new DialogConfirm();
        dialogConfirm.setArguments(bundle);
        dialogConfirm.setDialogConfirmListener(new DialogConfirm.DialogConfirmListener() {
            @Override
            public void onAccept() {
                EventBus.getDefault().post(new DeleteItemMessage(mActionModeSelected));
                // Loops over a copy so that changes to mActionModeSelected made while rows leave
                // the adapter cannot disturb the iteration.
                for (LocalFile selected : new ArrayList<>(mActionModeSelected)) {
                    deleteFile(selected);
                }
            }

            @Override
            public void onCancel() {
                actionModeClose();
            }
        });
        dialogConfirm.show(getAttachedActivity().getSupportFragmentManager(), null);
    }

    /**
     * Closes action mode
     */
    private void actionModeClose() {
        // Puts the adapter back in normal mode and detaches its selection listener, so later row
        // clicks no longer rewrite the action mode title.
        mAdapter.setMode(BaseTreeAdapter.MODE.NORMAL);
        mAdapter.setActionModeListener(null);
        mActionModeSelected.clear();
        // mActionMode stays null until actionModeInit has run once.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Inits action mode
     */
    private void actionModeInit(LocalFile downloadFile) {
        // Check-all is a toggle. With nothing selected it selects every row, otherwise it clears
        // all, and either way the title shows the new count. Every other action needs at least one
        // selected file or a toast is shown, and only the delete action is acted on.
        ToolbarManager.ActionModeListener actionModeListener = new ToolbarManager.ActionModeListener() {
            @Override
            public void startedActionMode(ActionMode mode) {
            }

            @Override
            public void actionSelected(ActionMode mode, int actionId) {
                mActionModeSelected = mAdapter.getSelected();
                if (actionId == R.id.downloads_actionmode_checkall) {
                    if (mActionModeSelected.size() == 0) {
                        mAdapter.selectAll();
                        String mSubtitle = getContext().getString(R.string.user_files_actm_selected);
                        mActionModeSelected = mAdapter.getSelected();
                        mActionMode.setTitle(String.format(mSubtitle, "" + mActionModeSelected.size()));
                    } else {
                        mAdapter.unselectAll();
                        String mSubtitle = getContext().getString(R.string.user_files_actm_selected);
                        mActionModeSelected = mAdapter.getSelected();
                        mActionMode.setTitle(String.format(mSubtitle, "" + mActionModeSelected.size()));
                    }
                } else {
                    if (mActionModeSelected.size() == 0) {
                        Application.getInstance().showToast(R.string.user_files_actm_no_selected, true);
                    } else {
                        if (actionId == R.id.downloads_actionmode_delete) {
                            actionDelete();
                        }
                    }
                }
            }

            @Override
            public void closedActionMode(ActionMode mode) {
                actionModeClose();
            }
        };
        // Requires the hosting activity to be a BaseActivity. The returned mode is kept so its
        // title can be updated and finish called later.
        mActionMode = ((BaseActivity) getActivity()).getToolbarManager().startActionMode(R.menu.downloads_actionmode, actionModeListener);
        mActionMode.setTitle(R.string.user_files_actm_select);
        // EDIT_ALL mode is entered with the item that started action mode: the long-pressed row or
        // the file chosen from the bottom menu.
        mAdapter.setMode(BaseTreeAdapter.MODE.EDIT_ALL, downloadFile);
        // Each selection change rewrites the title, filling the user_files_actm_selected format
        // with the count as a string.
        mAdapter.setActionModeListener(new OnActionModeClickListener<LocalFile>() {
            @Override
            public void onClick(LocalFile item, int position, boolean isSelected) {
                String mSubtitle = getContext().getString(R.string.user_files_actm_selected);
                mActionModeSelected = mAdapter.getSelected();
                mActionMode.setTitle(String.format(mSubtitle, "" + mActionModeSelected.size()));
            }
        });
    }

    /**
     * Opens a text dialog prefilled with the current name, checked by the validators from
     * addRenameRules. An accepted non-empty name is applied by renameFile. A failed rename shows
     * an error toast and leaves the list untouched, while a successful one reloads it through
     * replaceGridData.
     */
    private void actionRename(final LocalFile localFile) {
        Bundle bundle = new Bundle();
        bundle.putString("title", getContext().getString(R.string.dialog_title_change_file_name));
        bundle.putString("arg_input_text", localFile.getFileName());
        bundle.putString("accept_text", getContext().getString(R.string.button_name_change_name));

        InputTextDialog inputTextDialog = new InputTextDialog();
        addRenameRules(inputTextDialog, localFile);
        inputTextDialog.setArguments(bundle);
        inputTextDialog.setInputTextListener(new InputTextDialog.InputTextListener() {
            @Override
            public void accepted(String inputText) {
                if (inputText != null && inputText.length() != 0) {
                    if (!renameFile(localFile, inputText)) {
                        Application.getInstance().showToast(R.string.toast_change_file_name_error, true);
                        return;
                    }
                    Application.getInstance().showToast(R.string.toast_name_changed_success, true);
                    replaceGridData();
                }
            }
        });
        inputTextDialog.show(getAttachedActivity().getSupportFragmentManager(), null);
    }

    private void actionShare(LocalFile localFile) {
        FileUtil.shareLocalFile(getActivity(), localFile, getString(R.string.bottom_menu_share));
    }

    /**
     * Registers four validators, each with its own error text: the name must be non-null and
     * non-empty, at most 200 characters, free of forbidden characters, and must not clash with an
     * existing file.
     */
    private void addRenameRules(InputTextDialog inputTextDialog, final LocalFile localFile) {
        inputTextDialog.addValidator(new InputTextValidator() {
            @Override
            public boolean validate(String content) {
                if (content == null) {
                    return false;
                }
                return !(content.length() == 0);
            }

            @Override
            public String getErrorMessage() {
                return getContext().getString(R.string.toast_name_to_short);
            }
        });

        inputTextDialog.addValidator(new InputTextValidator() {
            @Override
            public boolean validate(String content) {
                // The limit applies to content.length(), which counts UTF-16 chars, not bytes.
                return content.length() <= 200;
            }

            @Override
            public String getErrorMessage() {
                return getContext().getString(R.string.toast_name_to_long);
            }
        });

        inputTextDialog.addValidator(new InputTextValidator() {
            @Override
            public boolean validate(String content) {
                // The character class rejects * + < > | : " ? / and the dot. The rename code
                // appends the extension itself, so the typed name can hold no dot.
                Pattern pattern = Pattern.compile("[*+<>|:\"\\|?/.]");
                return !(pattern.matcher(content).find());
            }

            @Override
            public String getErrorMessage() {
                return getContext().getString(R.string.error_invalid_chars);
            }
        });

        inputTextDialog.addValidator(new InputTextValidator() {
            @Override
            public boolean validate(String content) {
                // If the stored path does not name an existing file on disk, for example a content
                // URI string, this check passes. Otherwise the candidate is parent/name.extension.
                // For /sdcard/Download/a.jpg with input b, it tests /sdcard/Download/b.jpg.
                File file = new File(localFile.path);
                if (!file.exists()) {
                    return true;
                }
                String newPath = String.format("%s/%s.%s", file.getParent(), content, localFile.getFileExtension());
                file = new File(newPath);
                return !file.exists();
            }

            @Override
            public String getErrorMessage() {
                return getContext().getString(R.string.toast_change_file_name_file_exists);
            }
        });
    }

    /**
     * Opens the folder holding the file in an app that handles ACTION_VIEW with the
     * resource/folder type. The folder is the full path cut at its last slash, so
     * /storage/x/Download/a.jpg becomes /storage/x/Download. When no app resolves, it logs with
     * the file name as tag and shows a toast instead.
     */
    private void browse(LocalFile localFile) {
        if (localFile == null) return;
        if (localFile.getFullPath() == null) return;
        String path = localFile.getFullPath();
        Uri uri = Uri.parse(path.substring(0, path.lastIndexOf("/")));
        Intent fileIntent = new Intent(Intent.ACTION_VIEW);
        fileIntent.setDataAndType(uri, "resource/folder");

        if (fileIntent.resolveActivity(getAttachedActivity().getPackageManager()) == null) {
            Log.w(localFile.fileName, "Browse file disabled");
            Application.getInstance().showToast(R.string.error_no_application, true);
            return;
        }
        getAttachedActivity().startActivity(fileIntent);
    }

    /**
     * Reads every LocalFile row ordered by state descending, then local_file_id ascending, and
     * re-sorts it with comparator. Files of equal rank keep that database order. On SQLException
     * the trace is printed and files keeps its previous value.
     */
    private void loadFilesList() {
        try {
            Dao<LocalFile, Object> dao = DatabaseHelper.getHelper().getDao(LocalFile.class);
            QueryBuilder<LocalFile, Object> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy("state", false);
            queryBuilder.orderBy("local_file_id", true);
            files = queryBuilder.query();
            orderList(files);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void resetFilters() {
        super.resetFilters();
        replaceGridData();
    }

    /**
     * Default for the category tabs: files in any state except Downloaded are kept regardless of
     * type or size. Active, queued, paused and failed downloads therefore appear on every media
     * tab.
     */
    public List<LocalFile> getFilesList(MediaType filterFileType, FilterItem filterItem) {
        final LocalFile.State[] includeStates = {
                LocalFile.State.Downloading,
                LocalFile.State.Pending,
                LocalFile.State.Error,
                LocalFile.State.Paused
        };
        return getFilesList(filterFileType, includeStates, filterItem);
    }

    /**
     * Builds the result in files order. A file whose state code matches one in includeStates is
     * added at once, skipping the size and type tests. Any other file must lie within the size
     * bounds, where a bound of zero or less means no bound, and must have exactly filterFileType.
     * For bounds 1000 to 5000, an 800-byte or 6000-byte finished file is dropped, and a 3000-byte
     * one is kept if its type matches. With filterFileType null, only files whose mediaType is
     * also null pass that last test.
     */
    public List<LocalFile> getFilesList(MediaType filterFileType, LocalFile.State[] includeStates, FilterItem filterItem) {
        List<LocalFile> filterFiles = new ArrayList<>();
        boolean addFile;
        int filterSizeFromInBytes = filterItem.getSizeFromInBytes();
        int filterSizeToInBytes = filterItem.getSizeToInBytes();
        for (LocalFile item : files) {
            addFile = false;
            for (LocalFile.State state : includeStates) {
                // States are compared by their getState() codes, not by enum identity.
                if (item.state.getState() == state.getState()) {
                    filterFiles.add(item);
                    addFile = true;
                }
            }
            if (addFile) continue;
            if (filterSizeFromInBytes > 0 && filterSizeFromInBytes > item.getFileSizeInBytes()) {
                continue;
            }
            if (filterSizeToInBytes > 0 && filterSizeToInBytes < item.getFileSizeInBytes()) {
                continue;
            }
            if (item.mediaType == filterFileType) {
                filterFiles.add(item);
            }
        }
        return filterFiles;
    }

    /**
     * Used for filter types without a media category. It applies an optional exact, case-sensitive
     * extension match, where null or empty means any extension, plus the same size bounds, with no
     * exemption by state. A null filter gives an empty list.
     */
    public List<LocalFile> getFilesListExtSize(FilterItem filterItem) {
        if (filterItem == null) return new ArrayList<>();

        int filterSizeFromInBytes = filterItem.getSizeFromInBytes();
        int filterSizeToInBytes = filterItem.getSizeToInBytes();
        String extension = filterItem.getFileExtension();

        List<LocalFile> filterFiles = new ArrayList<>();
        for (LocalFile item : files) {
            if (extension != null && !extension.isEmpty()) {
                if (item.fileExtension == null || !item.fileExtension.equals(extension)) {
                    continue;
                }
            }
            if (filterSizeFromInBytes > 0 && filterSizeFromInBytes > item.getFileSizeInBytes()) {
                continue;
            }
            if (filterSizeToInBytes > 0 && filterSizeToInBytes < item.getFileSizeInBytes()) {
                continue;
            }
            filterFiles.add(item);
        }
        return filterFiles;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement ItemSelectFragmentListener, or this cast throws
        // ClassCastException during attach.
        mDownloadsFragmentListener = (ItemSelectFragmentListener) activity;
    }

    @Override
    public boolean onBackPressed() {
        // An open bottom menu consumes the back press by closing, before the superclass can handle
        // it.
        if (bottomMenu != null && bottomMenu.isOpen()) {
            bottomMenu.close();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int viewId = view.getId();
        // The sync banner opens settings in backup welcome mode, and the subscription banner opens
        // the purchase screen.
        if (viewId == R.id.sync_message) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra("backup_welcome_mode", true);
            startActivity(intent);
        }

        if (viewId == R.id.subscription_message) {
            showSubscriptionDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views, wires both banners to onClick, and sets up the filter bar and the
        // adapter, whose row clicks, extra-button taps and long presses all come back to this
        // fragment.
        View rootView = inflater.inflate(R.layout.fragment_downloads, container, false);
        layoutRoot = rootView;

        listView = (ListView) rootView.findViewById(R.id.downloads_listview);
        mTextViewEmpty = (TextView) rootView.findViewById(R.id.textview_download_empty);
        mSyncInfo = (LinearLayout) rootView.findViewById(R.id.sync_message);
        mSubscriptionInfo = (LinearLayout) rootView.findViewById(R.id.subscription_message);

        mSyncInfo.setOnClickListener(this);
        mSubscriptionInfo.setOnClickListener(this);

        initFilters(rootView, 0);

        mAdapter = new DownloadsAdapter(this, getAttachedActivity());
        mAdapter.setItemClickListener(this);
        mAdapter.setExtraButtonListener(this);
        // A long press starts action mode with the pressed row and shows the selection count in
        // the title right away.
        mAdapter.setOnLongClickListener(new OnLongClickTreeListener<LocalFile>() {
            @Override
            public void onLongClick(LocalFile item, int position) {
                actionModeInit(item);
                String mSubtitle = getContext().getString(R.string.user_files_actm_selected);
                mActionModeSelected = mAdapter.getSelected();
                mActionMode.setTitle(String.format(mSubtitle, "" + mActionModeSelected.size()));
            }
        });

        LinearLayout emptyView = (LinearLayout) rootView.findViewById(R.id.listview_downloads_emptylayout);
        // The list shows emptyView whenever the adapter holds no rows.
        listView.setEmptyView(emptyView);
        listView.setDivider(null);
        listView.setAdapter(mAdapter);
        listView.setItemsCanFocus(true);

        // The list is loaded here only for a logged-in user.
        if (SessionManager.getInstance().getUserIsLogged()) {
            loadFilesList();
            replaceGridData();
        }

        return rootView;
    }

    @Override
    public void onFilterSubmit(FilterItem filterItem) {
        super.onFilterSubmit(filterItem);
        replaceGridData();
    }

    /**
     * Runs on the main thread. DELETE_FINISHED is checked before the action-mode guard, so it
     * always closes action mode and reloads. Other messages are dropped while the adapter is in
     * action mode, so the rows do not change under a selection. DOWNLOAD_CHANGE triggers a full
     * reload. DOWNLOAD_PROGRESS reloads with the message's file substituted, without header and
     * bottom views, then redraws that file's visible row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadMessage msg) {
        if (msg.getAction() == DownloadMessage.Action.DELETE_FINISHED) {
            actionModeClose();
            replaceGridData();
        }

        if (mAdapter.isActionMode()) {
            return;
        }
        if (msg.getAction() == DownloadMessage.Action.DOWNLOAD_CHANGE) {
            replaceGridData();
        }
        if (msg.getAction() == DownloadMessage.Action.DOWNLOAD_PROGRESS) {
            replaceGridData(false, msg.getLocalFile());
            updateRow(msg.getLocalFile().fileId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the download success and error notifications each time this list resumes.
        DownloadNotification.getInstance().deleteSuccessNotification();
        DownloadNotification.getInstance().deleteErrorNotification();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits event delivery to the started state.
        // The banners are re-evaluated on every start.
        EventBus.getDefault().register(this);
        prepareSyncMessage();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void orderList(List<LocalFile> list) {
        Collections.sort(list, comparator);
    }

    /**
     * Collects the previewable, downloaded adapter rows in adapter order. onItemClick relies on
     * that order to map a row position into this list.
     */
    private ArrayList<FileListItem> prepareMediaListItems() {
        ArrayList<FileListItem> filesList = new ArrayList<>();
        ArrayList<LocalFile> list = mAdapter.getAdapterData();
        for (FileListItem item : list) {
            if (item.isPreviewSupported() && item instanceof LocalFile && ((LocalFile) item).getState() == LocalFile.State.Downloaded) {
                filesList.add(item);
            }
        }
        return filesList;
    }

    private void prepareSyncMessage() {
        // Both banners are hidden first, so at most one shows. The subscription banner appears
        // when the remote flag is on, the build lists at least one in-app subscription, and the
        // user lacks unlimited transfer. Otherwise the sync banner appears when media backup is
        // off.
        mSyncInfo.setVisibility(View.GONE);
        mSubscriptionInfo.setVisibility(View.GONE);
        if (RemoteConfigManager.getInstance().isSubscriptionActRemote() &&
                BuildConfig.IN_APP_SUBSCRIPTIONS != null && BuildConfig.IN_APP_SUBSCRIPTIONS.length > 0 && !SessionManager.getInstance().isUnlimitedTransfer()) {
            mSubscriptionInfo.setVisibility(View.VISIBLE);
        } else if (!SessionManager.getInstance().isBackupMediaEnabled()) {
            mSyncInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start renaming process
     */
    private boolean renameFile(LocalFile localFile, String newName) {
        // For a SAF URI, the DocumentFile rename is tried first, and if it returns null the
        // java.io.File rename is tried too. Other paths use java.io.File only. The database record
        // changes only when one of them returns a new path, which becomes the stored path.
        boolean renameSuccess = false;
        Uri uri = Uri.parse(localFile.path);
        String newPath;
        if (uri == null) {
            return false;
        }
        if (FileUtil.isSAF(uri)) {
            newPath = renameFileSAF(localFile, newName);
            if (newPath == null) {
                newPath = renameFileOld(localFile, newName);
            }
        } else {
            newPath = renameFileOld(localFile, newName);
        }
        if (newPath != null) {
            renameFileDb(localFile, newName, newPath);
            renameSuccess = true;
        }
        return renameSuccess;
    }

    private void renameFileDb(LocalFile localFile, String newName, String newPath) {
        // Sets the new name and path on the object before save persists it, so the in-memory
        // object and its row carry the same values.
        localFile.setName(newName);
        localFile.path = newPath;
        localFile.save();
    }

    /**
     * Renames file through java.io.File
     */
    private String renameFileOld(LocalFile localFile, String newName) {
        Uri uri = Uri.parse(localFile.path);
        if (uri == null) {
            return null;
        }
        // Uses the path part of the URI, so a plain path and a file URI both map to a filesystem
        // path. The target is parent/newName.extension. Null is returned when the source is
        // missing, the target already exists, or renameTo fails. On success, the new plain path is
        // returned.
        File file = new File(uri.getPath());
        if (!file.exists()) {
            return null;
        }
        String newPath = String.format("%s/%s.%s", file.getParent(), newName, localFile.fileExtension);
        File newFile = new File(newPath);
        if (newFile.exists()) {
            return null;
        }
        if (!file.renameTo(newFile)) {
            return null;
        }
        return newPath;
    }

    /**
     * Renames file for SAF storage
     */
    private String renameFileSAF(LocalFile localFile, String newName) {
        Uri uri = Uri.parse(localFile.path);
        if (uri == null) {
            return null;
        }
        // Treats the stored path as a tree URI for the containing folder, which must exist and be
        // a directory. The document named fileName.extension is looked up there and renamed to
        // newName.extension, and its URI is returned as a string. Any failure, including an
        // exception, returns null, and renameFile then falls back to renameFileOld.
        DocumentFile file = DocumentFile.fromTreeUri(getContext(), uri);
        if (!file.exists()) {
            return null;
        }
        if (!file.isDirectory()) {
            return null;
        }
        DocumentFile documentFile = file.findFile(String.format("%s.%s", localFile.fileName, localFile.fileExtension));
        if (documentFile == null) {
            return null;
        }
        try {
            if (!documentFile.renameTo(String.format("%s.%s", newName, localFile.fileExtension))) {
                return null;
            }
            return documentFile.getUri().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void showSubscriptionDialog() {
        Intent intent = new Intent(getAttachedActivity(), PurchaseActivity.class);
        getAttachedActivity().startActivity(intent);
    }

    private void updateRow(long downloadItemId) {
        // Redraws one visible row in place by passing its current child view to getView for reuse,
        // instead of notifying the whole list. getChildAt counts from the first visible row, so
        // with first visible position 5, a match at position 7 is child 2. Empty positions are
        // skipped, and the scan stops at the first matching id.
        int first = listView.getFirstVisiblePosition();
        int lastFirst = listView.getLastVisiblePosition();
        for (int i = first; i <= lastFirst; i++) {
            Object item = listView.getItemAtPosition(i);
            if (item == null) {
                continue;
            }
            if (((LocalFile) item).getFileId() == downloadItemId) {
                View viewItem = listView.getChildAt(i - first);
                listView.getAdapter().getView(i, viewItem, listView);
                break;
            }
        }
    }

    /**
     * Permanently deletes downloaded file
     */
    public void deleteFile(LocalFile downloadedFile) {
        // The row leaves the adapter immediately. DownloadService is then started with action
        // delete_download and a one-item list under download_item.
        mAdapter.removeItem(downloadedFile);
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction("delete_download");
        ArrayList<LocalFile> files = new ArrayList<>();
        files.add(downloadedFile);
        intent.putExtra("download_item", files);
        DownloadService.startService(getContext(), intent);
    }

    /**
     * Asks whether to transfer the file again. On accept, the file is marked Error with
     * downloadError 8 and passed to resumeDownload. Cancel reloads the list unless action mode is
     * active.
     */
    public void openTransferConfirmation(final LocalFile downloadFile) {
        Resources resources = getContext().getResources();
        Bundle bundle = new Bundle();
        bundle.putString("arg_title", resources.getString(R.string.download_retransfer));
        bundle.putString("arg_btn_accept", resources.getString(R.string.button_download));
        DialogConfirm dialogConfirm = new DialogConfirm();
        dialogConfirm.setArguments(bundle);
        dialogConfirm.setDialogConfirmListener(new DialogConfirm.DialogConfirmListener() {
            @Override
            public void onAccept() {
                downloadFile.state = LocalFile.State.Error;
                downloadFile.downloadError = 8;
                resumeDownload(downloadFile);
            }

            @Override
            public void onCancel() {
                if (mAdapter.isActionMode()) {
                    return;
                }
                replaceGridData();
            }
        });
        dialogConfirm.show(getAttachedActivity().getSupportFragmentManager(), null);
    }

    /**
     * Asks DownloadService to pause this single file through the pause_download action.
     */
    public void pauseDownload(LocalFile downloadFile) {
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction("pause_download");
        ArrayList<LocalFile> files = new ArrayList<>();
        files.add(downloadFile);
        intent.putParcelableArrayListExtra("download_item", files);
        DownloadService.startService(getContext(), intent);
    }

    /**
     * Sends the single file to DownloadService with resume_download, then redraws the adapter
     * rows. In-memory changes to shown items, such as the state set in openTransferConfirmation,
     * can then appear at once.
     */
    protected void resumeDownload(LocalFile downloadFile) {
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction("resume_download");
        ArrayList<LocalFile> files = new ArrayList<>();
        files.add(downloadFile);
        intent.putExtra("download_item", files);
        DownloadService.startService(getContext(), intent);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Full rebuild that also adds the header and bottom views.
     */
    public void replaceGridData() {
        replaceGridData(true);
    }

    /**
     * Same request as resumeDownload, but with download_show_toasts set to true and no adapter
     * redraw.
     */
    public void resumeDownloadFromUserClick(LocalFile downloadFile) {
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction("resume_download");
        intent.putExtra("download_show_toasts", true);
        ArrayList<LocalFile> files = new ArrayList<>();
        files.add(downloadFile);
        intent.putParcelableArrayListExtra("download_item", files);
        DownloadService.startService(getContext(), intent);
    }

    @Override
    public void onItemClick(LocalFile item, int position) {
        ArrayList<LocalFile> mediaList = mAdapter.getAdapterData();
        switch (item.getMediaType()) {
            case IMAGE:
            case MUSIC:
            case VIDEO:
            case ANIMATED_GIF:
                if (!item.isPreviewSupported() || item.getState() != LocalFile.State.Downloaded) {
                    mDownloadsFragmentListener.onItemSelect(item);
                    break;
                }
                ArrayList<FileListItem> filesList = prepareMediaListItems();
                // Maps the row position into the filtered list by subtracting the skipped rows
                // before it. At position 4, with rows 1 and 3 skipped, the index is 2.
                int removedItems = 0;
                for (int i = 0; i < position; i++) {
                    if (!mediaList.get(i).isPreviewSupported() || mediaList.get(i).getState() != LocalFile.State.Downloaded) {
                        removedItems++;
                    }
                }
                mDownloadsFragmentListener.onItemSelect(filesList, position - removedItems);
                break;
            default:
                mDownloadsFragmentListener.onItemSelect(item);
        }
    }

    @Override
    public void onListExtraButtonTapped(View v, final LocalFile localFile) {
        String path = localFile.getFullPath();
        Uri uri = Uri.parse(path);
        Intent fileIntent = new Intent(Intent.ACTION_VIEW);
        fileIntent.setDataAndType(uri, "resource/folder");
        BottomMenu.Builder builder = new BottomMenu.Builder(layoutRoot);
        builder.addItem(MENU_DELETE, R.drawable.ic_bottom_delete, getContext().getString(R.string.button_delete_file));
        builder.addItem(MENU_EDIT_NAME, R.drawable.ic_bottom_edit, getContext().getString(R.string.button_change_name));
        builder.addItem(MENU_SHARE, R.drawable.ic_bottom_share, getContext().getString(R.string.bottom_menu_share));
        if (fileIntent.resolveActivity(getActivity().getPackageManager()) != null && !FileUtil.isSAF(uri)) {
            builder.addItem(MENU_BROWSE, R.drawable.ic_bottom_goto_folder, getContext().getString(R.string.browse_file));
        }
        final BottomMenu bottomMenu = builder.build();
        bottomMenu.setTitle(localFile.getFileFullName());
        bottomMenu.setDescription(localFile.getFileSize());
        String thumbUrl;
        if (localFile.getSmallThumbUrl() != null) {
            thumbUrl = localFile.getSmallThumbUrl();
        } else {
            thumbUrl = localFile.getThumbUrl();
        }
        int iconResId = localFile.getIconId();
        if (thumbUrl != null && thumbUrl.length() > 0) {
            bottomMenu.setHeaderImage(thumbUrl, iconResId);
        } else {
            bottomMenu.setHeaderImage(iconResId);
        }
        bottomMenu.setConnectedObject(localFile);
        bottomMenu.setListener(new BottomMenu.OnClickListener() {
            @Override
            public void onClick(int optionId, Object object) {
                LocalFile selectedFile = (LocalFile) object;
                switch (optionId) {
                    case MENU_DELETE:
                        // Delete enters action mode with this file instead of deleting directly,
                        // so removal still goes through selection and the confirmation in
                        // actionDelete.
                        actionModeInit(selectedFile);
                        break;
                    case MENU_EDIT_NAME:
                        actionRename(localFile);
                        break;
                    case MENU_SHARE:
                        actionShare(localFile);
                        break;
                    case MENU_BROWSE:
                        browse(localFile);
                        break;
                }
            }
        });
        // Kept so onBackPressed can close the open menu.
        this.bottomMenu = bottomMenu;
        bottomMenu.open();
    }

    public void replaceGridData(boolean addHeaderAndBottomView) {
        replaceGridData(addHeaderAndBottomView, null);
    }

    /**
     * Reloads files from the database and replaces every row whose fileId matches inProgressFile
     * with that object, so its carried values are what the adapter shows. It then refreshes the
     * banners and picks rows by filter type. TYPE_IN_PROGRESS passes a null media type and sets
     * its own empty-list text, the media tabs pass their MediaType, and any other type filters by
     * extension and size.
     */
    public void replaceGridData(boolean addHeaderAndBottomView, LocalFile inProgressFile) {
        loadFilesList();

        if (inProgressFile != null) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).fileId == inProgressFile.fileId) {
                    files.set(i, inProgressFile);
                }
            }
        }

        prepareSyncMessage();
        mTextViewEmpty.setText(getContext().getString(R.string.textview_downloads_empty_downloaded));

        FilterItem filterItem = super.getFilter();

        List<LocalFile> filterData = new ArrayList<>();

        switch (filterItem.getFiltersType()) {
            case TYPE_IN_PROGRESS:
                mTextViewEmpty.setText(R.string.textview_downloads_empty_progressdownload);
                filterData = getFilesList(null, filterItem);
                break;
            case TYPE_PICTURES:
                filterData = getFilesList(MediaType.IMAGE, filterItem);
                break;
            case TYPE_VIDEOS:
                filterData = getFilesList(MediaType.VIDEO, filterItem);
                break;
            case TYPE_MUSIC:
                filterData = getFilesList(MediaType.MUSIC, filterItem);
                break;
            case TYPE_DOCUMENTS:
                filterData = getFilesList(MediaType.DOCUMENT, filterItem);
                break;
            default:
                filterData = getFilesListExtSize(filterItem);
                break;
        }

        // The flag chooses newData, used by full rebuilds, or setNewData with false, used by
        // progress updates.
        if (addHeaderAndBottomView) {
            mAdapter.newData(filterData);
        } else {
            mAdapter.setNewData(filterData, false);
        }
    }
}
