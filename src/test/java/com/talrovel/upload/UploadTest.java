package com.talrovel.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.activities.UserFilesActivity;
import com.talrovel.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private static File file(String name, int size, int seed) throws Exception {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        File file = new File(ApplicationProvider.getApplicationContext().getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static long uploaded() {
        try {
            return DatabaseHelper.getHelper().getDao(FileToUpload.class).queryForEq(FileToUpload.FIELD_STATUS, FileToUpload.State.Uploaded).size();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Two picked files upload at once, in chunks, into the folder on screen; rows, list and notice follow. */
    @Test
    public void twoPickedFilesUploadIntoTheShownFolder() throws Exception {
        AppRun.account("uppa", "secret123");
        Activity home = AppRun.logIn("uppa", "secret123");
        String folderId = UploadRun.post("/folders/create", "{\"FolderName\":\"Docs\",\"ParentId\":\"0\"}").get("FolderId").getAsString();
        home.findViewById(R.id.navigation_user_files).performClick();
        ActivityController<UserFilesActivity> c = UploadRun.open(home, UserFilesActivity.class);
        Activity files = c.get();
        UploadRun.tap(files, "Docs");
        AppRun.waitUntil(() -> AppRun.screen(files).contains("Back to uppa"));

        File a = file("report.pdf", 700 * 1024, 1), b = file("photo.jpg", 600 * 1024, 2);
        files.findViewById(R.id.userfiles_plus_file).performClick();
        Intent pick = shadowOf(files).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        UploadRun.pick(c, pick, a);
        UploadService service = UploadRun.runService(UploadService.class).get();
        files.findViewById(R.id.userfiles_plus_file).performClick();
        UploadRun.pick(c, shadowOf(files).getNextStartedActivityForResult().intent, b);
        service.onStartCommand(shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).getNextStartedService(), 0, 1);

        SwipeRefreshLayout refresh = files.findViewById(R.id.user_files_swipe_refresh_layout);
        AppRun.waitUntil(() -> uploaded() == 2 && !refresh.isRefreshing());
        // A listing asked for while another is in flight is dropped (BaseTreeFragment.sendRequest):
        // the user opens the folder again to see both.
        UploadRun.tap(files, "Back to uppa");
        AppRun.waitUntil(() -> !refresh.isRefreshing());
        UploadRun.tap(files, "Docs");
        AppRun.waitUntil(() -> AppRun.screen(files).contains("report") && AppRun.screen(files).contains("photo"));
        assertArrayEquals(Files.readAllBytes(a.toPath()), UploadRun.fileBytes(folderId, "report.pdf"));
        assertArrayEquals(Files.readAllBytes(b.toPath()), UploadRun.fileBytes(folderId, "photo.jpg"));
        List<FileToUpload> rows = DatabaseHelper.getHelper().getDao(FileToUpload.class).queryForAll();
        assertEquals(2, rows.size());
        for (FileToUpload row : rows) {
            assertEquals(FileToUpload.State.Uploaded, row.state);
            assertEquals(folderId, row.folderId);
        }
        NotificationManager nm = (NotificationManager) files.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(nm).getNotification(-101);
        assertEquals(files.getString(R.string.notification_upload_once_finish), done.extras.getString(Notification.EXTRA_TITLE));
    }
}
