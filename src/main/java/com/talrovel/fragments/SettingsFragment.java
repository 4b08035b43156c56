/*
 * Shows and edits the media backup settings kept in SessionManager: an on/off choice, a Wi-Fi-only
 * switch, a pictures-only switch, and the download target path. prepareVisibleItems is the central
 * refresh. It reads the session state into the switches and layouts, then
 * updateSynchronizationMenu swaps the on/off layouts and, when backup is on, starts a sync through
 * runSynchro. User taps go through onClick, which writes the choices back to SessionManager before
 * refreshing. The path is changed through a dialog callback and a system directory picker, whose
 * result comes back in onActivityResult.
 */
package com.talrovel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.enums.BackupMedia;
import com.talrovel.enums.BackupTransferType;
import com.talrovel.fragments.dialog.DialogSettingsPath;
import com.talrovel.managers.SessionManager;
import com.talrovel.upload.SynchoService;
import com.talrovel.utils.GAUtils;
import com.talrovel.utils.HardwareUtils;
import com.talrovel.utils.MemoryUtils;
import com.talrovel.z.views.BaseActivity;

public class SettingsFragment extends DialogSupportFragment implements View.OnClickListener, DialogSettingsPath.DialogListener {

    /**
     * Bundle key for a boolean read in onCreateView; when true, the path row is hidden and the
     * switches are filled from the session even while backup is off.
     */
    public static final String ARG_BACKUP_WELCOME_MODE = "backup_welcome_mode";
    /**
     * Request code shared by the directory picker started in onFinishPathDialog and the check in
     * onActivityResult; both must use the same value.
     */
    private static final int REQUEST_CODE_OPEN_DIRECTORY = 112;

    private TextView pathText;
    private TextView lastSyncText;
    private TextView wifiDescription;
    private TextView imagesDescription;
    private View pathLayout;
    private View syncOnLayout;
    private View syncOffLayout;
    private View startSyncButton;
    private View wifiLayout;
    private View syncProgress;
    private CompoundButton wifiSwitch;
    private CompoundButton imagesSwitch;

    private boolean mBackupWelcomeMode = false;
/**
 * Cached copy of the session's backup-enabled flag; it is reread at the start of each
 * prepareVisibleItems and set directly by the on/off buttons.
 */
private boolean mIsSynchronizationOn ;
    /**
     * Keeps runSynchro from starting a second service run while the 400 ms wait is pending; it is
     * set and cleared only on the UI thread.
     */
    private boolean isSynchro=false;

    /**
     * Evaluated once when the fragment object is constructed; prepareVisibleItems uses it to hide
     * the Wi-Fi row on devices without a cellular network.
     */
    private boolean mHasCellular = HardwareUtils.hasCellularNetwork(Application.getInstance().getBaseContext());
    /**
     * Writes the two switch positions into SessionManager and updates their description texts. A
     * checked Wi-Fi switch means TRANSFER_OVER_WIFI, and unchecked allows Wi-Fi and 3G. A checked
     * images switch means BACKUP_PICTURES, and unchecked means BACKUP_PICTURES_AND_MOVIES. This is
     * the inverse of the two switch statements in prepareVisibleItems, so the mapping must be
     * changed in both places.
     */
    private void checkboxChanged() {
    if (wifiSwitch.isChecked()) {
        SessionManager.getInstance().setBackupTransferType(BackupTransferType.TRANSFER_OVER_WIFI);
        wifiDescription.setText(R.string.synchro_settings_wifi);
    } else {
        SessionManager.getInstance().setBackupTransferType(BackupTransferType.TRANSFER_OVER_WIFI_AND_3G);
        wifiDescription.setText(R.string.synchro_settings_wifi_cellural);
    }

    if (imagesSwitch.isChecked()) {
        SessionManager.getInstance().setBackupMedia(BackupMedia.BACKUP_PICTURES);
        imagesDescription.setText(R.string.synchro_settings_photo);
    } else {
        SessionManager.getInstance().setBackupMedia(BackupMedia.BACKUP_PICTURES_AND_MOVIES);
        imagesDescription.setText(R.string.synchro_settings_video_and_photo);
    }
    }

    /**
     * Opens the chosen download target in any app that handles ACTION_VIEW for all MIME types. A
     * null from resolveActivity means no such app exists, so a toast is shown instead of letting
     * startActivity throw ActivityNotFoundException.
     */
    private void openDefaultManager(){

        Uri selectedUri = MemoryUtils.getChosenDownloadTargetDocument().getUri();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedUri, "*/*");
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            String message = getResources().getString(R.string.toast_no_filemanager_found);
            Application.getInstance().showToast(message, true);
            return;
        }
        getAttachedActivity().startActivity(intent);
    }

    /**
     * Refreshes the whole screen from stored state. The switches are set from the session only
     * when backup is on or in welcome mode; otherwise they keep their current positions. It ends
     * in updateSynchronizationMenu, so each call with backup on also starts a sync.
     */
    private void prepareVisibleItems() {
         mIsSynchronizationOn = SessionManager.getInstance().isBackupMediaEnabled();
        pathText.setText(getString(R.string.info_save_path) + " " + MemoryUtils.getChosenDownloadTargetDocument().getUri().getPath());

        if (mBackupWelcomeMode) {
            pathLayout.setVisibility(View.GONE);
        } else {
            pathLayout.setVisibility(View.VISIBLE);
        }
        if (!mHasCellular) { //jesli brak komorki to nie wyswietlaj wyboru wi-fi
            wifiLayout.setVisibility(View.GONE);
        }
        if (mIsSynchronizationOn || mBackupWelcomeMode) {
            switch (SessionManager.getInstance().getBackupTransferType()) {
                case TRANSFER_OVER_WIFI:
                    wifiSwitch.setChecked(true);
                    wifiDescription.setText(R.string.synchro_settings_wifi);
                    break;
                case TRANSFER_OVER_WIFI_AND_3G:
                    wifiSwitch.setChecked(false);
                    wifiDescription.setText(R.string.synchro_settings_wifi_cellural);
                    break;
            }
            switch (SessionManager.getInstance().getBackupMedia()) {
                case BACKUP_PICTURES:
                    imagesSwitch.setChecked(true);
                    imagesDescription.setText(R.string.synchro_settings_photo);
                    break;
                case BACKUP_PICTURES_AND_MOVIES:
                    imagesSwitch.setChecked(false);
                    imagesDescription.setText(R.string.synchro_settings_video_and_photo);
                    break;
            }
        }
        updateSynchronizationMenu();
    }

    /**
     * Starts SynchoService and shows the progress view. After a 400 ms background sleep, it
     * returns to the UI thread to record the current time as the last synchronization and restore
     * the button. The stored time comes from this timer, not from the service.
     */
    private void runSynchro() {
        if(isSynchro){
            return;
        }
        isSynchro=true;
        startSyncButton.setVisibility(View.GONE);
        syncProgress.setVisibility(View.VISIBLE);

        Intent intent = new Intent(getContext(),  SynchoService.class);
        getActivity().startService(intent);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The fragment may have been detached during the sleep; without this check
                // runOnUiThread would be called on null.
                if(getActivity()==null){
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread, so clearing the guard and touching views here
                        // does not race with onClick.
                        isSynchro=false;
                        SessionManager.getInstance().setLastSynchronization(System.currentTimeMillis());
                        startSyncButton.setVisibility(View.VISIBLE);
                        syncProgress.setVisibility(View.GONE);
                        lastSyncText.setText(getResources().getString(R.string.info_last_synchro) + " "+ SessionManager.getInstance().getLastSynchronizationAsString());
                    }
                });

            }
        }).start();

    }

    /**
     * Shows the on or off layout for the cached flag. Only when backup is on does it fill the
     * last-sync line, reset the button and progress, and call runSynchro, which returns at once if
     * a run is already pending.
     */
    private void updateSynchronizationMenu() {
        if (mIsSynchronizationOn) { //zmiana layouta jesli wlaczona
            syncOnLayout.setVisibility(View.VISIBLE);
            syncOffLayout.setVisibility(View.GONE);
        } else {
            syncOnLayout.setVisibility(View.GONE);
            syncOffLayout.setVisibility(View.VISIBLE);
        }
        if (!mIsSynchronizationOn) {
            return;
        }
        lastSyncText.setText(getResources().getString(R.string.info_last_synchro) + " "+ SessionManager.getInstance().getLastSynchronizationAsString());
        startSyncButton.setVisibility(View.VISIBLE);
        syncProgress.setVisibility(View.GONE);
            runSynchro();

    }

    //============================================================= LIFECYCLE OVERRIDE ==============
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful directory pick is handled; a cancelled picker leaves the screen and
        // the download path as they were.
        if (requestCode == REQUEST_CODE_OPEN_DIRECTORY && resultCode == Activity.RESULT_OK) {
            prepareVisibleItems();
            ((BaseActivity)getAttachedActivity()).checkDownloadPath();
        }
    }

    private void setProperMemoryAsSelected()
    {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.settings_sync_start_button) {
            runSynchro();
        }
        else
        if (id == R.id.settings_sync_turn_on_button || id == R.id.settings_sync_turn_off_button) { //enabling / disabling synchro
            // Both the on and off buttons share this branch; the flag becomes true only for the
            // turn-on button id.
            mIsSynchronizationOn = id == R.id.settings_sync_turn_on_button;

            SessionManager.getInstance().setMediaBackupEnable(mIsSynchronizationOn);

            // checkboxChanged runs first so the current switch positions are saved.
            // prepareVisibleItems then rereads the flag and, when backup is being turned on,
            // starts a sync.
            checkboxChanged();
            prepareVisibleItems();

            // The analytics event reads the flag back from SessionManager and labels it with the
            // saved transfer type name, for example TRANSFER_OVER_WIFI.
            GAUtils.sendEvent("synchronization", SessionManager.getInstance().isBackupMediaEnabled()? "On":"Off",
                    SessionManager.getInstance().getBackupTransferType().name());
        }
        else if (id == R.id.settings_images_switch ||
                id == R.id.settings_wifi_switch) {
            checkboxChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() != null) {
            // Read before inflating so that later refreshes see the mode; without arguments it
            // stays false.
            mBackupWelcomeMode = getArguments().getBoolean(ARG_BACKUP_WELCOME_MODE, false);
        }
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        syncProgress= view.findViewById(R.id.settings_sync_progress);

        pathText = (TextView) view.findViewById(R.id.settings_path);

        // Tapping the path text opens the current download target in a file manager rather than
        // changing it.
        pathText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDefaultManager();
            }
        });
        lastSyncText = (TextView) view.findViewById(R.id.settings_last_sync);
        wifiDescription = (TextView) view.findViewById(R.id.settings_wifi_description);
        wifiLayout =  view.findViewById(R.id.settings_wifi_switch_layout);
        imagesDescription = (TextView) view.findViewById(R.id.settings_images_description);
        pathLayout = view.findViewById(R.id.settings_path_layout);
        syncOnLayout =  view.findViewById(R.id.settings_on_sync_layout);
        syncOffLayout =  view.findViewById(R.id.settings_off_sync_layout);
        startSyncButton =  view.findViewById(R.id.settings_sync_start_button);
        startSyncButton.setOnClickListener(this);
        // The switches use click listeners rather than checked-change listeners, so the setChecked
        // calls in prepareVisibleItems do not loop back into checkboxChanged.
        wifiSwitch = (CompoundButton) view.findViewById(R.id.settings_wifi_switch);
        wifiSwitch.setOnClickListener(this);
        imagesSwitch = (CompoundButton) view.findViewById(R.id.settings_images_switch);
        imagesSwitch.setOnClickListener(this);

        view.findViewById(R.id.settings_sync_turn_off_button).setOnClickListener(this);
        view.findViewById(R.id.settings_sync_turn_on_button).setOnClickListener(this);
        TextView infoSettingsTextView = (TextView) view.findViewById(R.id.settings_privacy_description);
        // Html.fromHtml turns markup inside the string resource into styled text.
        infoSettingsTextView.setText(Html.fromHtml(getContext().getString(R.string.synchro_settings_description)));
        ((BaseActivity)getActivity()).checkDownloadPath();
        return view;
    }

    @Override
    public void onFinishPathDialog(int option) {
        // Option 3 launches the system directory picker, whose result arrives in onActivityResult,
        // and option 1 switches to internal memory. Every option, including ones without a case
        // here, then falls through to a refresh.
        switch (option){
            case 3:
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, REQUEST_CODE_OPEN_DIRECTORY);
                break;
            case 1:
                MemoryUtils.setChosenInternalMemory();
                ((BaseActivity)getAttachedActivity()).checkDownloadPath();
                break;
        }
        prepareVisibleItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // MemoryUtils.init runs before prepareVisibleItems, which reads the chosen download target
        // document.
        MemoryUtils.init();
        prepareVisibleItems();
        GAUtils.trackScreen(GAUtils.SCREEN.SETTINGS);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the path text as soon as the view exists; onStart writes the same text again
        // through prepareVisibleItems.
        String downloadTarget = MemoryUtils.getChosenDownloadTargetDocument().getUri().getPath();

        pathText.setText(getString(R.string.info_save_path) + " " + downloadTarget);
    }
}
