/*
 * Follows downloads from a tap in the app to bytes on disk. Files are uploaded with Files.upload,
 * a row is tapped, and the dialog's download entry is pressed. The DownloadService intent the app
 * queued is then run by hand through a ServiceController. The tests wait on the local file rows
 * for their state and compare the stored bytes with what was uploaded. The server's
 * downloadsRefused and transferLeft settings drive the failure cases, and DownloadMessage events
 * are collected through EventBus.
 */
package com.talrovel.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.models.LocalFile;
import com.talrovel.z.download.DownloadMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTest {
    /**
     * Holds the action of every DownloadMessage posted while this test object is registered on the
     * default EventBus, in arrival order.
     */
    private final List<DownloadMessage.Action> messages = new ArrayList<>();

    @Subscribe
    public void on(DownloadMessage message) {
        messages.add(message.getAction());
    }

    @Before
    public void freshProcess() {
        // This class has no ServerData rule, so the app state is reset by hand before each test.
        AppRun.fresh();
    }

    @Test
    public void twoFilesTappedInMyFilesLandOnDiskAsTheServerHasThem() {
        AppRun.account("dlone", "secret123");
        byte[] report = Files.bytes(300_000);
        byte[] notes = Files.bytes(7_000);
        long reportId = Files.upload("dlone", "secret123", "0", "report.pdf", report);
        long notesId = Files.upload("dlone", "secret123", "0", "notes.txt", notes);
        Activity files = Files.myFiles(AppRun.logIn("dlone", "secret123"));
        // Registered only after setup, so messages holds the events from the two downloads alone.
        EventBus.getDefault().register(this);

        AppRun.tap(files, "report");
        ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
        AppRun.idle();
        // Storage is asked for first; the user allows it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(files).getLastRequestedPermission().requestedPermissions[0]);
        // No service starts until the permission answer arrives. The app then starts
        // DownloadService, and its queued intent is run with start id 1.
        assertEquals(null, shadowOf(files.getApplication()).peekNextStartedService());
        shadowOf(files.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        files.onRequestPermissionsResult(shadowOf(files).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                shadowOf(files.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        AppRun.tap(files, "notes");
        ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
        AppRun.idle();
        // The second file reuses the same service instance with a new intent and start id 2.
        service.withIntent(shadowOf(files.getApplication()).getNextStartedService()).startCommand(0, 2);

        AppRun.waitUntil(() -> Files.rows().stream().filter(f -> f.state == LocalFile.State.Downloaded).count() == 2);
        // Unregistered before the assertions, so a failure cannot leave this object on the default
        // EventBus for later tests.
        EventBus.getDefault().unregister(this);
        assertArrayEquals(report, Files.onDisk(Files.row(reportId)));
        assertArrayEquals(notes, Files.onDisk(Files.row(notesId)));
        assertTrue(Files.row(reportId).path.endsWith("/Download/Jalridex/" + com.talrovel.managers.SessionManager.getInstance().getUserId() + "/report.pdf"));
        assertTrue(messages.contains(DownloadMessage.Action.DOWNLOAD_PROGRESS));
        // Exactly four change events arrive for the two files, and the finished notification is
        // found under id -1.
        assertEquals(4, messages.stream().filter(a -> a == DownloadMessage.Action.DOWNLOAD_CHANGE).count());
        NotificationManager manager = (NotificationManager) files.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(manager).getNotification(-1);
        assertEquals(files.getString(R.string.notification_download_success), shadowOf(done).getContentTitle());
    }

    @Test
    public void aFailedDownloadIsNotifiedAndGoesOnWhenTheNetworkReturns() {
        AppRun.account("dlnet", "secret123");
        byte[] memo = Files.bytes(9_000);
        long memoId = Files.upload("dlnet", "secret123", "0", "memo.txt", memo);
        Activity files = Files.myFiles(AppRun.logIn("dlnet", "secret123"));
        shadowOf(files.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Setting downloadsRefused to 1 makes the first attempt fail with ERROR_HTTP_RESPONSE_NOK,
        // and the retry below then succeeds.
        AppRun.server(0).downloadsRefused = 1;

        AppRun.tap(files, "memo");
        ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
        AppRun.idle();
        Robolectric.buildService(DownloadService.class, shadowOf(files.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        AppRun.waitUntil(() -> Files.row(memoId) != null && Files.row(memoId).state == LocalFile.State.Error);
        assertEquals(DownloadQueue.ERROR_HTTP_RESPONSE_NOK, Files.row(memoId).downloadError);
        NotificationManager manager = (NotificationManager) files.getSystemService(Context.NOTIFICATION_SERVICE);
        // The error notification is found under id -2, apart from the success one at -1.
        assertEquals(files.getString(R.string.notification_download_error), shadowOf(shadowOf(manager).getNotification(-2)).getContentTitle());

        // A connectivity broadcast resumes the failed row, which then reaches Downloaded with the
        // uploaded bytes.
        files.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.waitUntil(() -> Files.row(memoId).state == LocalFile.State.Downloaded);
        assertArrayEquals(memo, Files.onDisk(Files.row(memoId)));
    }

    @Test
    public void withoutEnoughTransferTheRowFailsAndOnlyThePreviewToastsTheCodesMessage() {
        AppRun.account("dlrich", "secret123");
        long tallyId = Files.upload("dlrich", "secret123", "0", "tally.txt", Files.bytes(5_000));
        Files.upload("dlrich", "secret123", "0", "tallyphoto.jpg", Files.bytes(6_000));
        AppRun.account("dlpoor", "secret123");
        Activity home = AppRun.logIn("dlpoor", "secret123");
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.widget.EditText box = home.findViewById(R.id.main_search);
        box.setText("tally");
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Activity found = AppRun.follow(home);
        // transferLeft is set only after the search has loaded. 1,000 bytes left is less than the
        // 5,000-byte tally.txt, so its download fails with code 605.
        AppRun.server(0).transferLeft = 1_000;
        try {
            // From the search list the download goes without toasts: the row fails with the code.
            AppRun.tap(found, "tally");
            ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
            AppRun.idle();
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                    shadowOf(found.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            AppRun.waitUntil(() -> Files.row(tallyId) != null && Files.row(tallyId).state == LocalFile.State.Error);
            assertEquals(605, Files.row(tallyId).downloadError);
            // A download started from the search list shows no toast; the failure shows only in
            // the row and as the error text in the downloaded list.
            assertEquals(null, ShadowToast.getTextOfLatestToast());
            found.findViewById(R.id.navigation_downloaded).performClick();
            Activity list = AppRun.follow(found);
            Files.waitWithClock(() -> AppRun.find(list.getWindow().getDecorView(), list.getString(R.string.downloaded_error)) != null);

            // The picture's preview downloads with toasts on: the code's message shows.
            AppRun.tap(found, "tallyphoto");
            // Tapping the picture opens its preview, and the preview's bottom button starts a
            // download that does toast; the existing service takes it as start id 2.
            Activity preview = AppRun.follow(found);
            AppRun.waitUntil(() -> preview.findViewById(R.id.button_bottom) != null);
            preview.findViewById(R.id.button_bottom).performClick();
            AppRun.idle();
            service.withIntent(shadowOf(found.getApplication()).getNextStartedService()).startCommand(0, 2);
            AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(found.getString(R.string.error_not_enough_transfer), ShadowToast.getTextOfLatestToast());
        } finally {
            // transferLeft goes back to -1 in finally, so a failed assertion does not leave the
            // limit on the server that other tests reach through AppRun.server(0).
            AppRun.server(0).transferLeft = -1;
        }
    }

    @Test
    public void theDownloadAndTheUploadServiceEachKeepTheirOwnNotification() {
        Context app = androidx.test.core.app.ApplicationProvider.getApplicationContext();
        Robolectric.buildService(com.talrovel.upload.UploadService.class, new Intent(app, com.talrovel.upload.UploadService.class)).create().startCommand(0, 1);
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications, not one, show that each service posts under its own id.
        assertEquals(2, shadowOf(manager).size());
    }
}
