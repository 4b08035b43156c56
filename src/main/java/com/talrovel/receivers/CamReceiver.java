/*
 * Reacts to a new-picture broadcast by remembering the picture's folder and queuing the picture
 * for automatic backup upload. onReceive applies a static five-second debounce first. It then
 * requires a logged-in session, backup enabled and storage read permission before calling
 * saveCameraPath and starting UploadService with a one-item list. getLastImageDirPath reads back
 * the folder saved in shared preferences.
 */
package com.talrovel.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.talrovel.Application;
import com.talrovel.managers.SessionManager;
import com.talrovel.upload.FileToUpload;
import com.talrovel.upload.SynchoService;
import com.talrovel.upload.UploadService;
import com.talrovel.utils.FileUtil;
import com.talrovel.utils.Logs;

import java.io.File;
import java.util.ArrayList;

public class CamReceiver extends BroadcastReceiver {

    /**
     * This is static, so one debounce window is shared by every receiver instance in the process.
     */
    private static long lastReceivedIntent = 0;
    private static final long WAIT_TIME = 5000;

    /**
     * Returns null until saveCameraPath has stored a folder.
     */
    public static String getLastImageDirPath() {
        Context context = Application.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String str = prefs.getString("last_camera_path", null);
        return str;
    }

    private void saveCameraPath(Intent intent) {

        Cursor cursor = null;
        String path;

        try {
            // Resolves the broadcast's content URI to a file path through the DATA column. A null
            // cursor, an empty result or a missing column ends in the catch block.
            cursor = Application.getInstance().getContentResolver().query(
                    intent.getData(),   // Content Uri
                    null,               // Return all rows
                    null,               // No selection clause
                    null,               // No selection arguments
                    null                // Default sort order
            );

            cursor.moveToFirst();

            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

            Log.d(getClass().getSimpleName(), "CameraReceiver Brodacast receive: " + path);

        } catch (Exception e) {
            // On any failure the folder is not saved, but onReceive still goes on to upload the
            // picture.
            Logs.e(e.getClass().getSimpleName() + " New file from camera not sent");
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (path == null || path.length() == 0) {
            return;
        }

        //path = /mnt/emmc/Pictures/picture.jpg
        File file = new File(path);
        // For /mnt/emmc/Pictures/picture.jpg the folder stored is /mnt/emmc/Pictures; commit
        // writes synchronously on the receiving thread.
        String dirPath = file.getParent();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        prefs.edit().putString("last_camera_path", dirPath).commit();

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The timestamp is updated before the session and permission checks, so a broadcast those
        // checks reject still blocks the next ones for five seconds.
        if((System.currentTimeMillis() - lastReceivedIntent) < WAIT_TIME){
            return;
        }
        else{
            lastReceivedIntent = System.currentTimeMillis();
        }

        if(!SessionManager.getInstance().getUserIsLogged()){
            return;
        }

        if(!SessionManager.getInstance().isBackupMediaEnabled()){
            return;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        saveCameraPath(intent);

        Uri data = intent.getData();

        FileToUpload uploadItem = new FileToUpload();

        String name = FileUtil.getContentName(Application.getInstance().getBaseContext(), data);

        // A null name drops the picture without uploading it.
        if (name == null) {
            return;
        }

        uploadItem.setName(name, data);
        uploadItem.uriString = data.toString();

        // automatic backup upload
        uploadItem.uploadType = 2;
        uploadItem.lastModified = System.currentTimeMillis();

        // Items that SynchoService.isGoodType rejects are dropped silently.
        if (!SynchoService.isGoodType(uploadItem)) {
            return;
        }

        ArrayList<FileToUpload> fTU = new ArrayList<>();
        fTU.add(uploadItem);

        Intent startUploadIntent;

        startUploadIntent = new Intent(Application.getInstance().getBaseContext(), UploadService.class);
        startUploadIntent.setAction("action_start_upload");
        startUploadIntent.putParcelableArrayListExtra("upload_item", fTU);
        startUploadIntent.putExtra("upload_show_toasts", true);

        UploadService.startService(Application.getInstance().getBaseContext(), startUploadIntent);

        // The last synchronization time is recorded right after the upload is requested.
        SessionManager.getInstance().setLastSynchronization(System.currentTimeMillis());
    }
}
