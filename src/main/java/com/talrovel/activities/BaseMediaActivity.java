/*
 * Shared base for screens that list files and preview them. A list selection either opens a
 * preview in the details pane on tablets in landscape, or starts MediaActivity with a window of
 * neighbouring items on other screens. The item last picked from a list is kept in mPreviewItem so
 * restorePreviewFragment can redraw its preview after the activity is recreated. getFragmentClass
 * maps the item's media type to a preview fragment, and the bundles built here carry the item and
 * a local or remote player mode to it. Local files that cannot be previewed are handed to another
 * app through an ACTION_VIEW intent.
 */
package com.talrovel.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.enums.MediaType;
import com.talrovel.fragments.media.AudioBackgroundPlayerFragment;
import com.talrovel.fragments.media.AudioFragment;
import com.talrovel.fragments.media.BaseMediaFragment;
import com.talrovel.fragments.media.EmptyFragment;
import com.talrovel.fragments.media.GalleryFragment;
import com.talrovel.fragments.media.GifFragment;
import com.talrovel.fragments.media.VideoFragment;
import com.talrovel.helpers.DownloadFolderHelper;
import com.talrovel.interfaces.fragments.ItemSelectFragmentListener;
import com.talrovel.models.FileListItem;
import com.talrovel.models.LocalFile;
import com.talrovel.utils.FileUtil;
import com.talrovel.utils.Gemius;
import com.talrovel.utils.ScreenUtils;
import com.talrovel.z.views.BaseActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public abstract class BaseMediaActivity extends BaseActivity implements ItemSelectFragmentListener {

    /**
     * Created in onCreate; onPause calls into it, so it relies on onCreate having run first.
     */
    private DownloadFolderHelper mDownloadFolderHelper;
    /**
     * Last item chosen through the list variant of onItemSelect; read back by createPreviewBundle
     * and restorePreviewFragment.
     */
    private FileListItem mPreviewItem;
    /**
     * Set by MediaActivity to whether its pager received more than one file.
     */
    public Boolean mIsMultiFileDownloaded = false;

    // <editor-fold defaultstate="collapsed" desc="PREVIEW BUNDLE">
    @NonNull
    private Bundle getBundleForItem(ArrayList<FileListItem> fileList, int position) {
        // Bundle for previews opened from a list: it carries the whole list under
        // download_items_list plus the chosen item, and always sets the mode to LOCAL. position
        // must be a valid index into fileList.
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("download_items_list", fileList);
        bundle.putParcelable("download_item", fileList.get(position));
        bundle.putSerializable("player_type", BaseMediaFragment.PreviewMediaMode.LOCAL);
        return bundle;
    }

    @NonNull
    protected Bundle createPreviewBundle(FileListItem item) {
        Bundle bundle = new Bundle();
        // LocalFile items get the LOCAL mode; every other kind of item counts as REMOTE.
        bundle.putSerializable(
                "player_type",
                item instanceof LocalFile ?
                        BaseMediaFragment.PreviewMediaMode.LOCAL :
                        BaseMediaFragment.PreviewMediaMode.REMOTE);
        bundle.putParcelable("download_item", mPreviewItem);
        return bundle;
    }
    // </editor-fold>

    public void clearPreviewFragment() {
        // Only tablets in landscape have the details pane, so on other screens nothing is
        // replaced.
        if (ScreenUtils.isTabletLandscape()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.base_fragment_frame_details, new EmptyFragment())
                    .commit();
        }
    }

    @Override
    public int getFragmentFrameId() {
        return R.id.base_fragment_frame;
    }

    // <editor-fold defaultstate="collapsed" desc="PREVIEW FRAGMENTS">
    protected Class<? extends Fragment> getFragmentClass(FileListItem item) {
        Class<? extends Fragment> fragmentClass;
        // MUSIC splits on the item's class: local files get the background audio player and remote
        // ones get AudioFragment. Media types not listed fall back to EmptyFragment.
        switch (item.getMediaType()) {
            case VIDEO:
                fragmentClass = VideoFragment.class;
                break;
            case MUSIC:
                if (item instanceof LocalFile)
                    fragmentClass = AudioBackgroundPlayerFragment.class;
                else
                    fragmentClass = AudioFragment.class;
                break;
            case IMAGE:
                fragmentClass = GalleryFragment.class;
                break;
            case ANIMATED_GIF:
                fragmentClass = GifFragment.class;
                break;
            default:
                fragmentClass = EmptyFragment.class;
                break;
        }
        return fragmentClass;
    }

    protected Intent createMediaIntent(MediaType type, Serializable playerType) {
        Intent intent;
        // The four previewable media types all open MediaActivity; any other type yields null,
        // which the caller treats as nothing to open.
        switch (type) {
            case VIDEO:
            case MUSIC:
            case IMAGE:
            case ANIMATED_GIF:
                intent = new Intent(this, MediaActivity.class);
                break;
            default:
                intent = null;
        }
        return intent;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ItemSelectFragmentListener">
    protected void openFileExternally(LocalFile localFile) {
        String filePath = localFile.path;
        // Returns without any message to the user if the path is missing or does not parse.
        if (filePath == null)
            return;
        Uri uri = Uri.parse(filePath);
        if (uri == null)
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Storage Access Framework URIs are passed on as they are, with a MIME type taken from the
        // stored extension, and read permission is granted to the app that opens them.
        if (FileUtil.isSAF(uri)) {
            intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(localFile.fileExtension));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // File URIs handed to another app throw FileUriExposedException on API 24 and later,
            // so plain paths stop here without feedback on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return;
            File file = new File(uri.getPath());
            String url = Uri.fromFile(file).toString();
            // On older versions the MIME type comes from the extension in the file URL rather than
            // from the stored fileExtension.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent.setDataAndType(Uri.fromFile(file), mimeType);
        }
        // When no installed app can handle the intent, a toast is shown instead of letting
        // startActivity throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) == null) {
            String errorText = getResources().getString(R.string.error_no_application);
            Application.getInstance().showToast(errorText, true);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onItemSelect(FileListItem item) {
        // Single-item selection only acts on local files without preview support; previewable
        // items and remote files are ignored here.
        if (!item.isPreviewSupported() && item instanceof LocalFile)
            openFileExternally((LocalFile) item);
    }

    protected void restorePreviewFragment() {
        // Runs after the screen is built or recreated; only the tablet landscape layout has a
        // details pane to refill.
        if (!ScreenUtils.isTabletLandscape())
            return;
        // A remembered previewable item is shown again; otherwise the pane is reset to an empty
        // fragment.
        if (mPreviewItem != null && mPreviewItem.isPreviewSupported())
            showPreviewFragment(createPreviewBundle(mPreviewItem), mPreviewItem);
        else
            getSupportFragmentManager().beginTransaction().replace(R.id.base_fragment_frame_details, new EmptyFragment())
                    .commit();
    }

    public DownloadFolderHelper getDownloadFolderHelper() {
        return mDownloadFolderHelper;
    }

    protected void showPreviewFragment(Bundle bundle, FileListItem item) {
        if (item != null) {
            // The page tag is the plain concatenation of name and extension, for example fileName
            // "song" and fileExtension "mp3" give "songmp3".
            String tag = item.fileName + item.fileExtension;
            Gemius.partialPageEvent(tag);
        }
        Class<? extends Fragment> fClass = getFragmentClass(item);
        // The class is instantiated by name with the bundle as its arguments. The cast requires
        // that the class returned by getFragmentClass extends BaseMediaFragment.
        BaseMediaFragment fragment = (BaseMediaFragment) Fragment.instantiate(this, fClass.getName(), bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.base_fragment_frame_details, fragment)
                .commit();
        fragment.onViewPagerVisible();
    }

    protected void showPreview(FileListItem item) {
        showPreviewFragment(createPreviewBundle(item), item);
    }

    protected void showPreviewFromList(ArrayList<FileListItem> files, int position) {
        showPreviewFragment(getBundleForItem(files, position), files.get(position));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before anything else can call getDownloadFolderHelper or onPause.
        mDownloadFolderHelper = new DownloadFolderHelper(this);
        // Starts the tablet details pane empty, and subclasses can then restore a preview into it.
        clearPreviewFragment();
    }

    @Override
    protected void onPause() {
        mDownloadFolderHelper.onActivityPause();
        super.onPause();
    }

    @Override
    public void onItemSelect(ArrayList<FileListItem> files, int selectedPosition) {
        // Stored before branching so that restorePreviewFragment can show this item again after
        // recreation.
        mPreviewItem = files.get(selectedPosition);
        // Keep at most 20 items on each side of the selected one
        ArrayList<FileListItem> filteredList = new ArrayList<>(files.subList(Math.max(0, selectedPosition - 20), Math.min(files.size(), selectedPosition + 20)));

        // Index of the selected item inside the window. For example, position 30 in 100 files
        // gives the window 10 to 49 and index 20, while position 5 gives a window starting at 0
        // and index 5. If an equal item sits earlier in the window, indexOf returns that earlier
        // index.
        int selectedPosition2 = filteredList.indexOf(mPreviewItem);

        // On tablets in landscape, music opens with the window list so the player has the
        // neighbouring items, while other types show only the chosen item.
        if (ScreenUtils.isTabletLandscape() && mPreviewItem.getMediaType() == MediaType.MUSIC) {
            showPreviewFromList(filteredList, selectedPosition2);
        } else if (ScreenUtils.isTabletLandscape()) {
            showPreview(mPreviewItem);
        } else {

            FileListItem item = filteredList.get(selectedPosition2);
            Intent intent;
            // On phones and portrait tablets, the window, its index and the player mode go to
            // MediaActivity under the keys it reads in onCreate.
            BaseMediaFragment.PreviewMediaMode playerType = mPreviewItem instanceof LocalFile ?
                    BaseMediaFragment.PreviewMediaMode.LOCAL :
                    BaseMediaFragment.PreviewMediaMode.REMOTE;
            intent = createMediaIntent(item.getMediaType(), playerType);
            Bundle bundle = new Bundle();
            bundle.putSerializable("player_type", playerType);
            bundle.putParcelableArrayList("download_item", filteredList);
            bundle.putInt("index", selectedPosition2);

            // Media types with no viewer give a null intent, and the selection then does nothing.
            if (intent == null)
                return;
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
    // </editor-fold>

    @Override
    public int getLayoutId() {
        return R.layout.activity_base_media;
    }
}
