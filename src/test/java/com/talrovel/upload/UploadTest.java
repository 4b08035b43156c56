/*
 * Runs the upload feature end to end under Robolectric: an account is made and logged in through
 * AppRun, the files screen is opened, and files are picked through UploadRun. The outcome is
 * checked in three places: the local upload rows, the bytes the server streams back and the
 * notification. The first test uploads two files into a subfolder; the second makes the first
 * attempt fail offline and checks that a connectivity broadcast resumes it.
 */
package com.talrovel.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.activities.UserFilesActivity;
import com.talrovel.utils.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Running fresh both before and after gives each test a clean app state and leaves none behind
     * for the next test class.
     */
    @Before
    @After
    public void newProcess() throws Exception {
        AppRun.fresh();
    }

    /** Two picked files upload at once, in chunks, into the folder on screen; rows, list and notice follow. */
    @Test
    public void twoPickedFilesUploadIntoTheShownFolder() throws Exception {
        AppRun.account("uppa", "secret123");
        Activity home = AppRun.logIn("uppa", "secret123");
        // The folder is made through the API rather than the UI, and its id is kept to check where
        // the uploads land.
        String folderId = UploadRun.post("/folders/create", "{\"FolderName\":\"Docs\",\"ParentId\":\"0\"}").get("FolderId").getAsString();
        home.findViewById(R.id.navigation_user_files).performClick();
        ActivityController<UserFilesActivity> c = UploadRun.open(home, UserFilesActivity.class);
        Activity files = c.get();
        AppRun.tap(files, "Docs");
        // Waiting for the back label confirms the screen now shows the Docs folder, so the picks
        // target it.
        AppRun.waitUntil(() -> AppRun.screen(files).contains("Back to uppa"));

        // 700 KiB and 600 KiB, i.e. 716800 and 614400 bytes, with different seeds, so swapped
        // contents would fail the byte comparisons below.
        File a = UploadRun.file("report.pdf", 700 * 1024, 1), b = UploadRun.file("photo.jpg", 600 * 1024, 2);
        UploadRun.uploadAll(c, a, b);

        SwipeRefreshLayout refresh = files.findViewById(R.id.user_files_swipe_refresh_layout);
        // Both rows must reach Uploaded and the list must have stopped refreshing before the
        // folder is reopened.
        AppRun.waitUntil(() -> UploadRun.state("report.pdf") == FileToUpload.State.Uploaded
                && UploadRun.state("photo.jpg") == FileToUpload.State.Uploaded && !refresh.isRefreshing());
        // A listing asked for while another is in flight is dropped (BaseTreeFragment.sendRequest):
        // the user opens the folder again to see both.
        AppRun.tap(files, "Back to uppa");
        // Letting the root listing finish first keeps the next listing from being dropped as well.
        AppRun.waitUntil(() -> !refresh.isRefreshing());
        AppRun.tap(files, "Docs");
        AppRun.waitUntil(() -> AppRun.screen(files).contains("report") && AppRun.screen(files).contains("photo"));
        assertArrayEquals(Files.readAllBytes(a.toPath()), UploadRun.fileBytes(folderId, "report.pdf"));
        assertArrayEquals(Files.readAllBytes(b.toPath()), UploadRun.fileBytes(folderId, "photo.jpg"));
        List<FileToUpload> rows = DatabaseHelper.getHelper().getDao(FileToUpload.class).queryForAll();
        // Exactly one row per picked file, both pointing at the folder that was shown when they
        // were picked.
        assertEquals(2, rows.size());
        for (FileToUpload row : rows) {
            assertEquals(FileToUpload.State.Uploaded, row.state);
            assertEquals(folderId, row.folderId);
        }
        NotificationManager nm = (NotificationManager) files.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finished notice is looked up by id -101; its title must be the upload-finished
        // string.
        Notification done = shadowOf(nm).getNotification(-101);
        assertEquals(files.getString(R.string.notification_upload_once_finish), done.extras.getString(Notification.EXTRA_TITLE));
    }

    /** An upload that failed while the network was down goes on when the network returns (UploadNetworkReceiver). */
    @Test
    public void failedUploadResumesWhenTheNetworkReturns() throws Exception {
        AppRun.account("upnr", "secret123");
        Activity home = AppRun.logIn("upnr", "secret123");
        home.findViewById(R.id.navigation_user_files).performClick();
        ActivityController<UserFilesActivity> c = UploadRun.open(home, UserFilesActivity.class);
        ShadowConnectivityManager network = shadowOf(home.getSystemService(ConnectivityManager.class));
        // The connected network info is kept before it is replaced, so the same one can be
        // restored later.
        NetworkInfo up = home.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        File a = UploadRun.file("offline.pdf", 700 * 1024, 6);
        // With broken, the resumed part of the transfer fails while the gate is closed, which with
        // the network shown as down must leave the row in Error.
        CountDownLatch gate = UploadRun.slow(a, true);
        UploadRun.upload(c, a);
        // Only one file is picked, so the service is started here directly instead of through
        // uploadAll.
        UploadRun.runService(UploadService.class);
        AppRun.waitUntil(() -> UploadRun.state("offline.pdf") == FileToUpload.State.Error);

        // The gate opens before the network returns so the resumed transfer can read the rest;
        // then the connectivity broadcast is sent for the app to act on.
        gate.countDown();
        network.setActiveNetworkInfo(up);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.waitUntil(() -> UploadRun.state("offline.pdf") == FileToUpload.State.Uploaded);
        // With no folder opened, the file lands in folder "0" and must match byte for byte.
        assertArrayEquals(Files.readAllBytes(a.toPath()), UploadRun.fileBytes("0", "offline.pdf"));
    }
}
