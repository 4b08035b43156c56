/*
 * Robolectric tests of the camera-triggered backup. A Camera.ACTION_NEW_PICTURE broadcast about a
 * picture file queues it for UploadService, and battery and power broadcasts either pause an
 * upload in progress or start a new SynchoService pass. backupOn prepares every test with a
 * logged-in account, backup on for Wi-Fi only and a connected Wi-Fi network. Large uploads are
 * held by UploadRun.slow gates so the battery events arrive mid-transfer, and each gate is
 * released afterwards.
 */
package com.talrovel.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.talrovel.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * The application context used by the helper and by every test.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    @After
    public void newProcess() throws Exception {
        AppRun.fresh();
    }

    /** Logs in with backup on, over Wi-Fi, which is connected. */
    private void backupOn(String name) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppRun.account(name, "secret123");
        AppRun.logIn(name, "secret123");
        // commit writes synchronously, so the preferences are in place before the broadcasts that
        // read them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_backup_enable", true)
                .putString("key_backup_transfer_type", "TRANSFER_OVER_WIFI").commit();
        // The Wi-Fi network is reported as connected, which meets the Wi-Fi-only transfer setting.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A new camera picture is backed up at once. */
    @Test
    public void newPictureIsBackedUp() throws Exception {
        backupOn("upca");
        File photo = UploadRun.file("snapshot.jpg", 3000, 11);
        UploadRun.broadcast(new Intent(Camera.ACTION_NEW_PICTURE).setDataAndType(Uri.fromFile(photo), "image/jpeg"));
        UploadRun.runService(UploadService.class);
        AppRun.waitUntil(() -> UploadRun.state("snapshot.jpg") == FileToUpload.State.Uploaded);
        // In a fresh account, the first root folder is taken as the backup folder.
        String backup = UploadRun.json("/folders/tree?FolderId=0").getAsJsonArray("Folders").get(0).getAsJsonObject().get("FolderId").getAsString();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), UploadRun.fileBytes(backup, "snapshot.jpg"));
    }

    /** A low battery pauses the running backup upload; power back starts a backup pass. */
    @Test
    public void lowBatteryPausesTheBackupAndPowerStartsItAgain() throws Exception {
        backupOn("upcc");
        // A 1500 KB file whose gate keeps the upload unfinished, so it is still running when the
        // battery event arrives.
        File photo = UploadRun.file("evening.jpg", 1500 * 1024, 12);
        CountDownLatch gate = UploadRun.slow(photo);
        UploadRun.broadcast(new Intent(Camera.ACTION_NEW_PICTURE).setDataAndType(Uri.fromFile(photo), "image/jpeg"));
        UploadService service = UploadRun.runService(UploadService.class).get();
        AppRun.waitUntil(() -> service.getFiles().get(0).progress > 0); // the first chunk is sent

        // ACTION_BATTERY_LOW is expected to pause the running backup upload.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        AppRun.idle();
        UploadRun.serve(service);
        assertEquals(FileToUpload.State.Paused, UploadRun.state("evening.jpg"));
        // Releasing the gate lets the held transfer end, and power connected then records a
        // SynchoService start for a new pass.
        gate.countDown();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        AppRun.idle();
        assertEquals(SynchoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Unplugged on a low battery (the unplug carries no level; the battery's last report has it), the running backup upload pauses. */
    @Test
    public void unpluggedOnALowBatteryTheBackupPauses() throws Exception {
        backupOn("upcd");
        // A sticky battery report of level 15 on a scale of 100, which is 15 percent, stays
        // available to any later read of the battery state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        File photo = UploadRun.file("night.jpg", 1500 * 1024, 13);
        CountDownLatch gate = UploadRun.slow(photo);
        UploadRun.broadcast(new Intent(Camera.ACTION_NEW_PICTURE).setDataAndType(Uri.fromFile(photo), "image/jpeg"));
        UploadService service = UploadRun.runService(UploadService.class).get();
        AppRun.waitUntil(() -> service.getFiles().get(0).progress > 0);

        // The unplug broadcast carries no level, so the pause follows from the 15 percent sticky
        // report.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        AppRun.idle();
        UploadRun.serve(service);
        assertEquals(FileToUpload.State.Paused, UploadRun.state("night.jpg"));
        // The gate is released so the held transfer is not left blocked after the test.
        gate.countDown();
    }

    /** A picture whose name no one can read is skipped (it threw out of onReceive, ending the app). */
    @Test
    public void unreadablePictureIsSkipped() throws Exception {
        backupOn("upcb");
        // A content URI instead of a file URI: no upload service is started for it.
        UploadRun.broadcast(new Intent(Camera.ACTION_NEW_PICTURE).setDataAndType(Uri.parse("content://media/external/images/media/7"), "image/jpeg"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
