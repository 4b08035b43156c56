/*
 * Checks that downloading a whole folder from the own-files screen writes each of its files, byte
 * for byte, under a subfolder named after that folder. The test puts a folder and two files into
 * the account over HTTP through Files, then logs in through the app and picks the folder's
 * download item. After confirming the dialog, it starts DownloadService itself with the intent the
 * app asked to start. It learns that both downloads finished from the orm_files rows, not from the
 * screen.
 */
package com.talrovel.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.models.LocalFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadFolderTest {

    @Before
    public void freshProcess() {
        AppRun.fresh();
    }

    @Test
    public void aFolderFromMyFilesLandsInItsOwnFolderOnDisk() {
        AppRun.account("dlfolder", "secret123");
        String holiday = Files.folder("dlfolder", "secret123", "Holiday");
        byte[] beach = Files.bytes(40_000);
        byte[] hotel = Files.bytes(3_000);
        long beachId = Files.upload("dlfolder", "secret123", holiday, "beach.pdf", beach);
        long hotelId = Files.upload("dlfolder", "secret123", holiday, "hotel.txt", hotel);
        Activity files = Files.myFiles(AppRun.logIn("dlfolder", "secret123"));
        // Grants the storage permission before the download is asked for, so no runtime prompt
        // stands between the tap and the download.
        shadowOf(files.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Files.more(files, "Holiday");
        AppRun.tap(files, files.getString(R.string.menu_bottom_sheet_download_folder));
        // The confirmation dialog can appear only after the main looper runs, so the test waits
        // for both the dialog and its OK button before clicking.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_download_folder_ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download_folder_ok).performClick();
        AppRun.idle();
        // Robolectric only records startService calls; the recorded intent goes to a service built
        // here, and startCommand(0, 1) runs it as start id 1.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                shadowOf(files.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        // Two Downloaded rows mean both files of the folder finished; the path check then shows
        // that the folder name was kept as a directory on disk.
        AppRun.waitUntil(() -> Files.rows().stream().filter(f -> f.state == LocalFile.State.Downloaded).count() == 2);
        assertArrayEquals(beach, Files.onDisk(Files.row(beachId)));
        assertArrayEquals(hotel, Files.onDisk(Files.row(hotelId)));
        assertTrue(Files.row(hotelId).path.endsWith("/Holiday/hotel.txt"));
    }
}
