/*
 * Robolectric tests of the uploads list in UploadActivity. Uploads are started from
 * UserFilesActivity with UploadRun.uploadAll and held mid-transfer by UploadRun.slow gates. They
 * are then paused, resumed, cancelled, filtered, selected and deleted through the rows' buttons,
 * while UploadRun.state reads each file's stored FileToUpload state. UploadRun.serve is called
 * after each row action, before its effect is checked. Other tests check the text of finished
 * rows, the order of a long list loaded from the database, and that one user's uploads are hidden
 * from the next user who logs in.
 */
package com.talrovel.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.activities.UploadActivity;
import com.talrovel.activities.UserFilesActivity;
import com.talrovel.utils.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UploadListTest {

    @Before
    @After
    public void newProcess() throws Exception {
        AppRun.fresh();
    }

    /** In the uploads list: pause and resume one running upload, remove another, filter, then select two and delete. */
    @Test
    public void pauseResumeRemoveFilterAndDeleteInTheUploadsList() throws Exception {
        AppRun.account("upli", "secret123");
        Activity home = AppRun.logIn("upli", "secret123");
        home.findViewById(R.id.navigation_user_files).performClick();
        ActivityController<UserFilesActivity> c = UploadRun.open(home, UserFilesActivity.class);
        Activity files = c.get();
        // Two large files that are held by slow gates, and a small note that can finish at once.
        File a = UploadRun.file("big.pdf", 1500 * 1024, 3), b = UploadRun.file("pack.zip", 1500 * 1024, 4), n = UploadRun.file("note.jpg", 9000, 5);
        // Only big.pdf's gate is kept, so pack.zip stays held until it is cancelled.
        CountDownLatch gate = UploadRun.slow(a);
        UploadRun.slow(b);
        UploadService service = UploadRun.uploadAll(c, a, b, n);

        files.findViewById(R.id.navigation_upload).performClick();
        Activity list = UploadRun.open(files, UploadActivity.class).get();
        String uploading = list.getString(R.string.upload_cell_status_uploading);
        // A split with limit -1 keeps trailing empty pieces, so a length of 3 means the uploading
        // status shows exactly twice.
        AppRun.waitUntil(() -> AppRun.screen(list).split(uploading, -1).length == 3);
        UploadRun.row(list, "big").findViewById(R.id.upload_cell_btn_pause).performClick();
        UploadRun.serve(service);
        list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the network changes: big stays paused
        AppRun.idle();
        assertEquals(FileToUpload.State.Paused, UploadRun.state("big.pdf"));
        UploadRun.row(list, "pack").findViewById(R.id.upload_cell_btn_cancel).performClick();
        UploadRun.serve(service);
        // Releasing the gate lets big.pdf's held chunk end while the upload is paused; the wait
        // confirms it stays paused, the note finishes and the cancelled pack row leaves the
        // screen.
        gate.countDown();
        AppRun.waitUntil(() -> UploadRun.state("big.pdf") == FileToUpload.State.Paused && UploadRun.state("note.jpg") == FileToUpload.State.Uploaded
                && !AppRun.screen(list).contains("pack"));
        // Cancelling also removes the row from the database.
        assertEquals(null, UploadRun.state("pack.zip"));
        // The same button resumes the paused upload, which then completes with the file's exact
        // bytes.
        UploadRun.row(list, "big").findViewById(R.id.upload_cell_btn_pause).performClick();
        UploadRun.serve(service);
        AppRun.waitUntil(() -> UploadRun.state("big.pdf") == FileToUpload.State.Uploaded);
        assertArrayEquals(Files.readAllBytes(a.toPath()), UploadRun.fileBytes("0", "big.pdf"));
        // Nothing of the cancelled file reached folder "0".
        assertEquals(null, UploadRun.fileBytes("0", "pack.zip"));

        list.findViewById(R.id.filters_text).performClick();
        AppRun.idle();
        View filters = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The pictures filter hides big.pdf, which is not a picture, and clearing the filter
        // brings the row back.
        AppRun.tap(filters, list.getString(R.string.button_searchname_pictures));
        filters.findViewById(R.id.dialog_filters_button_accept).performClick();
        AppRun.idle();
        assertFalse(AppRun.screen(list).contains("big"));
        list.findViewById(R.id.filters_button_clear).performClick();
        AppRun.idle();

        // A long click starts selection with big checked, and the note's checkbox adds the second
        // row.
        UploadRun.row(list, "big").performLongClick();
        AppRun.idle();
        UploadRun.row(list, "note").findViewById(R.id.upload_cell_checkbox).performClick();
        AppRun.tap(list, list.getString(R.string.menu_delete));
        // After the delete is confirmed and the service is served, both the rows and the database
        // table are emptied.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn_accept).performClick();
        UploadRun.serve(service);
        // The uploads screen says there are no uploads (it showed the downloads' empty text).
        AppRun.waitUntil(() -> AppRun.screen(list).contains(list.getString(R.string.textview_upload_empty_uploaded)));
        // A DAO count of zero shows that the deletion also cleared the stored uploads.
        assertEquals(0, DatabaseHelper.getHelper().getDao(FileToUpload.class).countOf());
    }

    /** With the list open, two uploads finish: each row shows its own name, "Uploaded" and its own size once. */
    @Test
    public void finishedRowsShowOnlyTheirOwnSize() throws Exception {
        AppRun.account("upsz", "secret123");
        Activity home = AppRun.logIn("upsz", "secret123");
        home.findViewById(R.id.navigation_user_files).performClick();
        ActivityController<UserFilesActivity> c = UploadRun.open(home, UserFilesActivity.class);
        // 1500*1024 bytes is about 1.46 MB and 1100*1024 about 1.07 MB, which show rounded to one
        // decimal as 1.5 MB and 1.1 MB.
        File a = UploadRun.file("archive.zip", 1500 * 1024, 6), b = UploadRun.file("photo.jpg", 1100 * 1024, 7);
        CountDownLatch gateA = UploadRun.slow(a), gateB = UploadRun.slow(b);
        UploadRun.uploadAll(c, a, b);

        c.get().findViewById(R.id.navigation_upload).performClick();
        Activity list = UploadRun.open(c.get(), UploadActivity.class).get();
        String uploading = list.getString(R.string.upload_cell_status_uploading), uploaded = list.getString(R.string.upload_cell_status_uploaded);
        // Both uploads must show the uploading status before the gates open, so each row is seen
        // to change from running to finished.
        AppRun.waitUntil(() -> AppRun.screen(list).split(uploading, -1).length == 3);
        gateA.countDown();
        gateB.countDown();
        AppRun.waitUntil(() -> UploadRun.state("archive.zip") == FileToUpload.State.Uploaded && UploadRun.state("photo.jpg") == FileToUpload.State.Uploaded
                && !AppRun.screen(list).contains(uploading));
        String screen = AppRun.screen(list);
        // A finished row's lines are its name without extension, the uploaded status, then its
        // size and extension, and each row carries its own size.
        assertTrue(screen, screen.contains("  archive\n  " + uploaded + "\n  1.5 MB | zip\n"));
        assertTrue(screen, screen.contains("  photo\n  " + uploaded + "\n  1.1 MB | jpg\n"));
    }

    /** With many rows (as a backup leaves), unfinished uploads stay on top of finished ones, newest first. */
    @Test
    public void longListKeepsUnfinishedUploadsOnTop() {
        AppRun.account("uplo", "secret123");
        Activity home = AppRun.logIn("uplo", "secret123");
        // i modulo 3 picks the state: 0 gives Paused (3, 6 … 39, 13 rows), 1 gives Error (1, 4 …
        // 40, 14 rows) and 2 gives Uploaded (2, 5 … 38, 13 rows).
        for (int i = 1; i <= 40; i++) {
            FileToUpload row = new FileToUpload();
            row.setName("pic" + i + ".jpg", null);
            row.uriString = "file:///sdcard/Pictures/pic" + i + ".jpg";
            row.state = i % 3 == 0 ? FileToUpload.State.Paused : i % 3 == 1 ? FileToUpload.State.Error : FileToUpload.State.Uploaded;
            row.save();
        }
        home.findViewById(R.id.navigation_upload).performClick();
        Activity list = UploadRun.open(home, UploadActivity.class).get();
        android.widget.Adapter rows = ((android.widget.ListView) list.findViewById(R.id.upload_listview)).getAdapter();
        assertEquals(40, rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            FileToUpload row = (FileToUpload) rows.getItem(i);
            // The expected order is Paused at positions 0 to 12, Error at 13 to 26 and Uploaded at
            // 27 to 39, following the counts above.
            assertEquals(i < 13 ? FileToUpload.State.Paused : i < 27 ? FileToUpload.State.Error : FileToUpload.State.Uploaded, row.state);
            // Within a group each id is lower than the one above it, newest first; the first row
            // of each group has no predecessor in its group and is skipped.
            if (i != 0 && i != 13 && i != 27) assertTrue(row.id < ((FileToUpload) rows.getItem(i - 1)).id);
        }
    }

    /** The next user to log in, in the same run of the app, sees none of the uploads of the one who logged out. */
    @Test
    public void theNextUserSeesNoneOfTheUploadsOfTheOneWhoLoggedOut() throws Exception {
        AppRun.account("uplf", "secret123");
        AppRun.account("uplg", "secret123");
        Activity home = AppRun.logIn("uplf", "secret123");
        home.findViewById(R.id.navigation_user_files).performClick();
        ActivityController<UserFilesActivity> c = UploadRun.open(home, UserFilesActivity.class);
        UploadRun.uploadAll(c, UploadRun.file("diary.txt", 9000, 6));
        // The first user's upload is finished before the logout.
        AppRun.waitUntil(() -> UploadRun.state("diary.txt") == FileToUpload.State.Uploaded);

        // Logging out records a start of the authentication screen, which the test then starts
        // itself.
        home.findViewById(R.id.navigation_logout).performClick();
        AppRun.idle();
        Activity auth = AppRun.start(shadowOf(home).getNextStartedActivity());
        shadowOf(home).clearNextStartedActivities(); // the document picker's intent, answered above
        Activity next = AppRun.logIn(auth, "uplg", "secret123");
        next.findViewById(R.id.navigation_upload).performClick();
        Activity list = UploadRun.open(next, UploadActivity.class).get();
        // The second user's uploads list has no row for the first user's file.
        assertFalse(AppRun.screen(list).contains("diary"));
    }
}
