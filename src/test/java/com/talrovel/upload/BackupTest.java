/*
 * Robolectric tests of the media backup. Settings switches write the backup preferences,
 * SynchoService scans the public picture folders and starts UploadService for what is new, and the
 * uploads land in a Backup folder on the test server. The media helper places files in the public
 * external directories, and UploadRun runs the services and reads back server folders, file bytes
 * and upload states. The second test checks that one SynchoService instance still works after a
 * pass that failed.
 */
package com.talrovel.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Before
    @After
    public void newProcess() throws Exception {
        AppRun.fresh();
    }

    /**
     * Makes a test file of the given size and seed with UploadRun.file, then moves it into the
     * named public external directory, which is where the backup scan looks.
     */
    private static File media(String dir, String name, int size, int seed) throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(dir);
        folder.mkdirs();
        File file = UploadRun.file(name, size, seed);
        File moved = new File(folder, name);
        Files.move(file.toPath(), moved.toPath());
        return moved;
    }

    /** Settings turn backup on for pictures only; the sync uploads the new camera pictures, not the movie nor what the server has. */
    @Test
    public void backupUploadsNewPicturesOnly() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
        AppRun.account("upsy", "secret123");
        Activity home = AppRun.logIn("upsy", "secret123");
        // A 600 KB picture that the server does not have yet.
        File cam = media(Environment.DIRECTORY_PICTURES, "camera.jpg", 600 * 1024, 7);
        File old = media(Environment.DIRECTORY_PICTURES, "older.jpg", 5000, 8);
        media(Environment.DIRECTORY_MOVIES, "clip.mp4", 5000, 9);
        // The same bytes as older.jpg are put on the server first, so the sync treats that picture
        // as already backed up.
        UploadRun.backedUpElsewhere("older", "jpg", Files.readAllBytes(old.toPath()));

        home.findViewById(R.id.navigation_settings).performClick();
        Activity settings = UploadRun.open(home, SettingsActivity.class).get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        settings.findViewById(R.id.settings_wifi_switch).performClick();
        // The Wi-Fi switch toggles the transfer type: turned on it stores TRANSFER_OVER_WIFI, and
        // the second click turns it off, which leaves TRANSFER_OVER_WIFI_AND_3G once backup is
        // turned on.
        assertEquals("TRANSFER_OVER_WIFI", prefs.getString("key_backup_transfer_type", null));
        settings.findViewById(R.id.settings_wifi_switch).performClick();
        settings.findViewById(R.id.settings_images_switch).performClick();
        settings.findViewById(R.id.settings_sync_turn_on_button).performClick();
        AppRun.idle();
        assertTrue(prefs.getBoolean("key_backup_enable", false));
        assertEquals("TRANSFER_OVER_WIFI_AND_3G", prefs.getString("key_backup_transfer_type", null));
        assertEquals("BACKUP_PICTURES", prefs.getString("key_backup_media", null));

        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SynchoService.class.getName(), sync.getComponent().getClassName());
        // Turning backup on records a SynchoService start; the test runs that service, and the
        // wait lasts until the pass records an UploadService start.
        Robolectric.buildService(SynchoService.class, sync).create().startCommand(0, 0);
        AppRun.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        UploadRun.runService(UploadService.class);
        AppRun.waitUntil(() -> UploadRun.state("camera.jpg") == FileToUpload.State.Uploaded);
        String backup = null;
        // The Backup folder's id is found by name among the root folders.
        for (com.google.gson.JsonElement f : UploadRun.json("/folders/tree?FolderId=0").getAsJsonArray("Folders")) {
            if (f.getAsJsonObject().get("FolderName").getAsString().equals("Backup")) backup = f.getAsJsonObject().get("FolderId").getAsString();
        }
        assertArrayEquals(Files.readAllBytes(cam.toPath()), UploadRun.fileBytes(backup, "camera.jpg"));
        assertNull(UploadRun.state("older.jpg")); // the server has it: the remote name comes without its extension
        // The movie is never queued because only pictures were chosen.
        assertNull(UploadRun.state("clip.mp4"));
        assertEquals(2, UploadRun.json("/folders/tree?FolderId=" + backup).getAsJsonArray("Files").size());

        settings.findViewById(R.id.settings_sync_turn_off_button).performClick();
        assertFalse(prefs.getBoolean("key_backup_enable", true));
    }

    /** A sync pass whose state request fails ends quietly; the next pass still runs (it threw, ending the service's thread). */
    @Test
    public void failedStateReplyLeavesTheNextPassWorking() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        AppRun.account("upsf", "secret123");
        AppRun.logIn("upsf", "secret123");
        media(Environment.DIRECTORY_PICTURES, "later.jpg", 3000, 12);
        // The current API host is kept so that the finally block can restore it for later tests
        // even when the wait fails.
        String host = System.getProperty("talrovel.api.host");
        ServiceController<SynchoService> sync = Robolectric.buildService(SynchoService.class, new Intent(app, SynchoService.class)).create();
        try {
            // With this host the state request cannot connect, so the pass ends with the
            // no-network toast.
            System.setProperty("talrovel.api.host", "http://127.0.0.1:1");
            sync.startCommand(0, 1);
            AppRun.waitUntil(() -> app.getString(R.string.toast_no_network).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("talrovel.api.host", host);
        }
        // The same service instance runs a second pass with the real host; it still scans and
        // starts an upload with later.jpg first in its "upload_item" list.
        sync.startCommand(0, 2);
        AppRun.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("later.jpg", shadowOf(app).getNextStartedService().<FileToUpload>getParcelableArrayListExtra("upload_item").get(0).getName());
    }
}
