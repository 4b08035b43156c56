/*
 * Left navigation drawer panel: it builds the menu rows and a header with nickname, transfer
 * quota, points and avatar, shows counters and a sync progress line, and turns row taps into
 * activity launches. onCreateView inflates the layout, caches the views and wires click handlers
 * and icon tints, and onActivityCreated then takes the host BaseActivity, highlights the row for
 * the host's current section and fills in counters from SessionManager. A drawer listener
 * registered there refreshes the avatar, quota, points and counters while the drawer moves. The
 * sync and purchase callbacks change the same cached views, so they depend on onCreateView having
 * run first.
 */
package com.talrovel.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talrovel.R;
import com.talrovel.activities.DownloadsActivity;
import com.talrovel.activities.FavoritesActivity;
import com.talrovel.activities.PrvMessagesActivity;
import com.talrovel.activities.PurchaseActivity;
import com.talrovel.activities.SavedFilesActivity;
import com.talrovel.activities.SearchActivity;
import com.talrovel.activities.SettingsActivity;
import com.talrovel.activities.UploadActivity;
import com.talrovel.activities.UserFilesActivity;
import com.talrovel.interfaces.SyncStateListener;
import com.talrovel.interfaces.purchase.PurchaseUpdateTransferInfoListener;
import com.talrovel.managers.SessionManager;
import com.talrovel.models.SyncItem;
import com.talrovel.z.views.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NavigationLeftFragment extends Fragment implements SyncStateListener,
        PurchaseUpdateTransferInfoListener, View.OnClickListener {

    /**
     * Sections the host activity can report as current; NONE leaves every row unhighlighted and
     * lets every section row start its activity.
     */
    public enum MenuPosition {
        HOME, DOWNLOADS, UPLOAD, SAVED_FILES, USER_FILES, FAVORITES, MESSAGES, PURCHASES, SETTINGS, NONE
    }

    /**
     * Key in the default SharedPreferences that records that the drawer has already been opened
     * once automatically.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigationdrawerlearned";
    /**
     * Bundle key under which onSaveInstanceState stores the ordinal of the current menu position.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private BaseActivity activity;

    /**
     * Starts as NONE and is replaced in onActivityCreated; onClick compares against it to skip
     * relaunching the section already shown.
     */
    private MenuPosition mCurrentMenuPosition = MenuPosition.NONE;

    private TextView mCounterDownloadsTextView;
    private TextView mCounterUploadedTextView;
    private TextView mCounterSavedFilesTextView;
    private TextView mCounterMessagesTextView;

    private TextView mTextViewTransfer;
    private TextView mTextViewPoints;

    private View mSyncLayout;
    private TextView mSyncTextView;
    private TextView mSyncCounterTextView;

    private ImageView mAvatar;

    /**
     * A positive count is written and shown; zero or a negative count hides the badge with
     * INVISIBLE, which keeps its layout space and leaves the old text in place, e.g. 3 shows "3"
     * and a later 0 only hides it.
     */
    private void counterDownloadedFiles(int counter) {
        if (counter > 0) {
            mCounterDownloadsTextView.setText(String.valueOf(counter));
            mCounterDownloadsTextView.setVisibility(View.VISIBLE);
        } else {
            mCounterDownloadsTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void counterSavedFiles(int counter) {
        if (counter > 0) {
            mCounterSavedFilesTextView.setText(String.valueOf(counter));
            mCounterSavedFilesTextView.setVisibility(View.VISIBLE);
        } else {
            mCounterSavedFilesTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void counterUploadedFiles(int counter) {
        if (counter > 0) {
            mCounterUploadedTextView.setText(String.valueOf(counter));
            mCounterUploadedTextView.setVisibility(View.VISIBLE);
        } else {
            mCounterUploadedTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An empty URI or a failed load both fall back to the placeholder, and the memory and disk
     * caching keep the repeated calls from every drawer opening cheap.
     */
    private void refreshAvatar(String avatarUrl) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.avatar_placeholder)
                .showImageOnFail(R.drawable.avatar_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        ImageLoader.getInstance().displayImage(avatarUrl, mAvatar, options);
    }

    /**
     * Returns quietly when the view hierarchy is not yet or no longer there; it only ever sets a
     * row selected and never clears one, and NONE matches no case so nothing is highlighted.
     */
    private void selectMenuItem() {
        View v = getView();

        if (v == null) {
            return;
        }

        switch (mCurrentMenuPosition) {
            case HOME:
                v.findViewById(R.id.navigation_home).setSelected(true);
                break;
            case DOWNLOADS:
                v.findViewById(R.id.navigation_downloaded).setSelected(true);
                break;
            case UPLOAD:
                v.findViewById(R.id.navigation_upload).setSelected(true);
                break;
            case SAVED_FILES:
                v.findViewById(R.id.navigation_saved_files).setSelected(true);
                break;
            case USER_FILES:
                v.findViewById(R.id.navigation_user_files).setSelected(true);
                break;
            case FAVORITES:
                v.findViewById(R.id.navigation_favorite).setSelected(true);
                break;
            case MESSAGES:
                v.findViewById(R.id.navigation_messages).setSelected(true);
                break;
            case PURCHASES:
                v.findViewById(R.id.navigation_purchase).setSelected(true);
                break;
            case SETTINGS:
                v.findViewById(R.id.navigation_settings).setSelected(true);
                break;
        }
    }

    /**
     * Applies the state-based icon color list: API 21 and later tint the ImageView directly, while
     * older versions wrap the drawable with DrawableCompat and set it back so the tint takes
     * effect. The id must resolve to an ImageView that has a drawable.
     */
    private void setIconTint(View v, int imageViewId) {
        ColorStateList colorStateList = ContextCompat.getColorStateList(getActivity(), R.color.navigation_left_icon);
        ImageView imageView = (ImageView) v.findViewById(imageViewId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setImageTintList(colorStateList);
        } else {
            Drawable icon = DrawableCompat.wrap(imageView.getDrawable());
            DrawableCompat.setTintList(icon, colorStateList);
            imageView.setImageDrawable(icon);
        }
    }

    /**
     * Reads the Pref variants of quota and points from SessionManager, while the drawer listener
     * reads the non-Pref getters; mTextViewTransfer and mTextViewPoints must already be assigned
     * when this runs.
     */
    private void setupHeader(View v) {
        TextView textViewNick = (TextView) v.findViewById(R.id.navigation_header_nickname);
        textViewNick.setText(SessionManager.getInstance().getUserName());
        mTextViewTransfer.setText(SessionManager.getInstance().getAvailableQuotaPref());
        mTextViewPoints.setText(SessionManager.getInstance().getPointsPref());
    }

    /**
     * Every row shares this fragment as click listener, so onClick tells rows apart by view id;
     * the purchase row is wired the same way as the others.
     */
    private void setupMenu(View v) {
        v.findViewById(R.id.navigation_home).setOnClickListener(this);
        v.findViewById(R.id.navigation_downloaded).setOnClickListener(this);
        v.findViewById(R.id.navigation_upload).setOnClickListener(this);
        v.findViewById(R.id.navigation_saved_files).setOnClickListener(this);
        v.findViewById(R.id.navigation_user_files).setOnClickListener(this);
        v.findViewById(R.id.navigation_favorite).setOnClickListener(this);
        v.findViewById(R.id.navigation_messages).setOnClickListener(this);
        v.findViewById(R.id.navigation_settings).setOnClickListener(this);
        v.findViewById(R.id.navigation_logout).setOnClickListener(this);

        setIconTint(v, R.id.navigation_icon_home);
        setIconTint(v, R.id.navigation_icon_downloaded);
        setIconTint(v, R.id.navigation_icon_upload);
        setIconTint(v, R.id.navigation_icon_saved_files);
        setIconTint(v, R.id.navigation_icon_user_files);
        setIconTint(v, R.id.navigation_icon_favourites);
        setIconTint(v, R.id.navigation_icon_messages);
        setIconTint(v, R.id.navigation_icon_settings);
        setIconTint(v, R.id.navigation_icon_logout);

        v.findViewById(R.id.navigation_purchase).setOnClickListener(this);
        setIconTint(v, R.id.navigation_icon_payments);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The host must be a BaseActivity or this cast throws; registering as purchase listener is
        // what routes onTransferChange calls to this fragment.
        activity = (BaseActivity) getActivity();
        activity.setPurchaseListener(this);
        mCurrentMenuPosition = activity.getMenuPosition();

        // A host that reports no section is treated like NONE so later comparisons and the switch
        // never see null.
        if (mCurrentMenuPosition == null) {
            mCurrentMenuPosition = MenuPosition.NONE;
        }

        selectMenuItem();

        // Initial badge values come from the stored Pref counters; the listener below switches to
        // the live counters while the drawer moves.
        counterSavedFiles(SessionManager.getInstance().getSavedFilesCounterPref());
        counterDownloadedFiles(SessionManager.getInstance().getDownloadedFilesCounterPref());
        counterUploadedFiles(SessionManager.getInstance().getUploadedFilesCounterPref());

        refreshAvatar(SessionManager.getInstance().getAvatarUrl());

        activity.addDrawerListener(new DrawerLayout.DrawerListener() {

            // Tracks whether the drawer is fully open, so the refresh in onDrawerStateChanged runs
            // only while it is coming out of the closed state.
            private boolean open = false;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                open = true;
                refreshAvatar(SessionManager.getInstance().getAvatarUrl());
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                open = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // STATE_SETTLING while not open means the drawer is animating from closed, so the
                // header values and badges are refreshed before the user sees them; settling while
                // already open, such as during closing, skips the work.
                if (newState == DrawerLayout.STATE_SETTLING && open == false) {
                    mTextViewTransfer.setText(SessionManager.getInstance().getAvailableQuota());
                    mTextViewPoints.setText(SessionManager.getInstance().getPoints());

                    counterSavedFiles(SessionManager.getInstance().getSavedFilesCounter());
                    counterDownloadedFiles(SessionManager.getInstance().getDownloadedFilesCounter());
                    counterUploadedFiles(SessionManager.getInstance().getUploadedFilesCounter());
                }
            }
        });

        // Algoritm ktory nam koontroluje ci je prvy krat spustene aplikacia a ak je, tak hned
        // roztiahnem uzivatelovi fragment s navigaciou
        if (!preferences.getBoolean(PREF_USER_LEARNED_DRAWER, false)) {
            // The flag is written before the drawer opens, so the automatic opening happens only
            // on the first run even if later steps fail.
            preferences.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
            activity.openDrawer();
        }
    }

    /**
     * Each section row builds an intent only when it is not the current section; a tap on the
     * current section, logout or an unmatched id leaves the intent null and just closes the
     * drawer, while a started activity leaves the drawer to be closed by onStop.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()) {
            case R.id.navigation_home:
                if (mCurrentMenuPosition != MenuPosition.HOME) {
                    intent = new Intent(activity, SearchActivity.class);
                }
                break;
            case R.id.navigation_upload:
                if (mCurrentMenuPosition != MenuPosition.UPLOAD) {
                    intent = new Intent(activity, UploadActivity.class);
                }
                break;
            case R.id.navigation_purchase:
                if (mCurrentMenuPosition != MenuPosition.PURCHASES) {
                    intent = new Intent(activity, PurchaseActivity.class);
                }
                break;
            case R.id.navigation_downloaded:
                if (mCurrentMenuPosition != MenuPosition.DOWNLOADS) {
                    intent = new Intent(activity, DownloadsActivity.class);
                }
                break;
            case R.id.navigation_saved_files:
                if (mCurrentMenuPosition != MenuPosition.SAVED_FILES) {
                    intent = new Intent(activity, SavedFilesActivity.class);
                }
                break;
            case R.id.navigation_user_files:
                if (mCurrentMenuPosition != MenuPosition.USER_FILES) {
                    intent = new Intent(activity, UserFilesActivity.class);
                }
                break;
            case R.id.navigation_settings:
                if (mCurrentMenuPosition != MenuPosition.SETTINGS) {
                    intent = new Intent(activity, SettingsActivity.class);
                }
                break;
            case R.id.navigation_messages:
                if (mCurrentMenuPosition != MenuPosition.MESSAGES) {
                    intent = new Intent(activity, PrvMessagesActivity.class);
                }
                break;
            case R.id.navigation_favorite:
                if (mCurrentMenuPosition != MenuPosition.FAVORITES) {
                    intent = new Intent(activity, FavoritesActivity.class);
                }
                break;
            case R.id.navigation_logout:
                // Logout leaves the intent null, so the drawer is also closed afterwards through
                // the else branch below.
                activity.logout();
                break;
        }

        if (intent != null) {
            startActivity(intent);
        } else {
            activity.closeDrawer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_left, container, false);

        // The header text views are looked up before setupHeader, which writes into them.
        mTextViewTransfer = (TextView) view.findViewById(R.id.navigation_header_transfer);
        mTextViewPoints = (TextView) view.findViewById(R.id.navigation_header_points);

        setupHeader(view);
        setupMenu(view);

        // The counter views are assigned after setupMenu, and onActivityCreated, which runs later,
        // is the first caller of the counter methods.
        mCounterDownloadsTextView = (TextView) view.findViewById(R.id.navigation_drawer_textview_downloaded_counter);
        mCounterUploadedTextView = (TextView) view.findViewById(R.id.navigation_drawer_textview_upload_counter);
        mCounterSavedFilesTextView = (TextView) view.findViewById(R.id.navigation_drawer_textview_saved_files_counter);
        mCounterMessagesTextView = (TextView) view.findViewById(R.id.navigation_drawer_textview_messages_counter);

        mSyncLayout = view.findViewById(R.id.navigation_drawer_textview_sync);
        mSyncTextView = (TextView) view.findViewById(R.id.navigation_drawer_textview_sync);
        mSyncCounterTextView = (TextView) view.findViewById(R.id.navigation_drawer_textview_sync_counter);

        mAvatar = (ImageView) view.findViewById(R.id.navigation_header_avatar);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the enum ordinal, so reordering MenuPosition changes which section a saved value
        // maps to.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentMenuPosition.ordinal());
    }

    @Override
    public void onStop() {
        // Closing the drawer when the host stops means a section launched from the menu does not
        // leave the drawer open on return.
        activity.closeDrawer();
        super.onStop();
    }

    /**
     * Can arrive when no view exists, so it only rebuilds the header when getView() is non-null,
     * re-reading nickname, quota and points.
     */
    @Override
    public void onTransferChange() {
        if (getView() != null) {
            setupHeader(getView());
        }
    }

    @Override
    public void syncDataChanged(int actualOperation, SyncItem syncItem) {
        if (activity != null) {
            if (syncItem.getCurrentFile() > 0 && syncItem.getAllFiles() > 0) {
                StringBuilder message = new StringBuilder();
                message.append(activity.getString(R.string.navigation_drawer_transfering_files));
                message.append(" (").append(syncItem.getCurrentFile()).append("/").append(syncItem.getAllFiles()).append(")");

                // Integer arithmetic truncates the percentage: file 3 of 8 gives 300 / 8 = 37, so
                // the counter reads "37%" and the message ends with " (3/8)".
                String syncCounter = syncItem.getCurrentFile() * 100 / syncItem.getAllFiles() + "%";

                mSyncTextView.setText(message.toString());
                mSyncCounterTextView.setText(syncCounter);

                mSyncLayout.setVisibility(View.VISIBLE);
                mSyncCounterTextView.setVisibility(View.VISIBLE);
            }
        }

        // Hide the sync indicator once the sync operation has ended
        if (actualOperation == 4 || actualOperation == 6 || actualOperation == 8) {
            mSyncLayout.setVisibility(View.INVISIBLE);
            mSyncCounterTextView.setVisibility(View.INVISIBLE);
        }
    }
}
