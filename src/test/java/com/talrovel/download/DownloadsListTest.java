/*
 * Drives the downloads list screen: pausing and resuming a download, deleting several picked rows
 * at once, and the filter tabs with cancel, rename, share and open. Each test uploads files
 * through Files, logs in, and starts downloads from the own-files screen. Every intent the app
 * hands to startService is fed into one DownloadService built by Robolectric, with the start id
 * raised each time. Progress is watched through DownloadMessage events on the default EventBus,
 * which the test object subscribes to while a download runs. State is watched through the
 * orm_files rows.
 */
package com.talrovel.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.enums.FiltersType;
import com.talrovel.managers.SessionManager;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsListTest {
    /**
     * Percentages from every DOWNLOAD_PROGRESS event, in arrival order; it fills only while the
     * test is registered on the EventBus, and is cleared between pause and resume.
     */
    private final List<Integer> progress = new ArrayList<>();

    /**
     * EventBus calls this for each DownloadMessage; other actions are ignored, so only progress
     * values enter the list.
     */
    @Subscribe
    public void on(DownloadMessage message) {
        if (message.getAction() == DownloadMessage.Action.DOWNLOAD_PROGRESS) progress.add(message.getLocalFile().percentage);
    }

    @Before
    public void freshProcess() {
        AppRun.fresh();
    }

    @Test
    public void pausedInTheListItResumesWhereItStoppedToTheLastByte() throws Exception {
        AppRun.account("dlpause", "secret123");
        // Large enough that, at the slow rate set below, the pause lands while bytes still flow.
        byte[] clip = Files.bytes(3_000_000);
        long clipId = Files.upload("dlpause", "secret123", "0", "clip.bin", clip);
        Activity files = Files.myFiles(AppRun.logIn("dlpause", "secret123"));
        Application app = files.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A file of that name is in the downloads folder already, so the new one gets another name.
        File folder = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "Jalridex/" + SessionManager.getInstance().getUserId());
        folder.mkdirs();
        // Three bytes under the same name; the final listing expects both this file and
        // clip(1).bin, so the download must not overwrite it.
        java.nio.file.Files.write(new File(folder, "clip.bin").toPath(), new byte[]{1, 2, 3});

        // A slow line, so that the pause comes while the bytes flow.
        AppRun.server(0).downloadRate = 1_000_000;
        // Registered before the download starts so no progress event is missed; the finally block
        // always restores the rate and unregisters, even when an assert fails, so no slow server
        // or leftover subscriber carries into later tests.
        EventBus.getDefault().register(this);
        try {
            AppRun.tap(files, "clip");
            ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
            AppRun.idle();
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            files.findViewById(R.id.navigation_downloaded).performClick();
            Activity list = AppRun.follow(files);
            // waitWithClock moves the app's clock with real time; more than one progress event
            // means bytes are flowing, so the pause comes mid-download.
            Files.waitWithClock(() -> progress.size() > 1);
            // The same button pauses a running row and resumes a paused one; each tap makes the
            // app start the service again, and that intent is delivered with the next start id.
            Files.rowButton(list, "clip", R.id.buttonPauseRetry);
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            AppRun.waitUntil(() -> Files.row(clipId).state == LocalFile.State.Paused);
            // The last percentage before the pause must lie strictly between 0 and 100, which
            // proves the pause came midway.
            int paused = progress.get(progress.size() - 1);
            assertTrue(paused > 0 && paused < 100);

            // Cleared so that progress.get(0) below is the first value reported after resuming.
            progress.clear();
            Files.rowButton(list, "clip", R.id.buttonPauseRetry);
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
            AppRun.waitUntil(() -> Files.row(clipId).state == LocalFile.State.Downloaded);
            // It went on from where it stopped, not from the start, and missed no byte.
            assertTrue(progress.get(0) >= paused);
        } finally {
            AppRun.server(0).downloadRate = 0;
            EventBus.getDefault().unregister(this);
        }
        // The whole file must match byte for byte; Files.bytes makes a skipped or doubled byte
        // show up as a mismatch.
        assertArrayEquals(clip, Files.onDisk(Files.row(clipId)));
        String[] names = folder.list();
        // Sorted, because File.list does not promise any order of names.
        Arrays.sort(names);
        assertEquals("[clip(1).bin, clip.bin]", Arrays.toString(names));
    }

    @Test
    public void severalPickedInTheListAreAllDeleted() {
        AppRun.account("dldelete", "secret123");
        long alphaId = Files.upload("dldelete", "secret123", "0", "alpha.txt", Files.bytes(2_000));
        long betaId = Files.upload("dldelete", "secret123", "0", "beta.txt", Files.bytes(3_000));
        Activity files = Files.myFiles(AppRun.logIn("dldelete", "secret123"));
        Application app = files.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each download starts from the file's dialog; the first intent creates the service, and
        // the second goes to the same instance with start id 2.
        AppRun.tap(files, "alpha");
        ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
        AppRun.idle();
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AppRun.tap(files, "beta");
        ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
        AppRun.idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        AppRun.waitUntil(() -> Files.rows().stream().filter(f -> f.state == LocalFile.State.Downloaded).count() == 2);
        File alpha = new File(android.net.Uri.parse(Files.row(alphaId).path).getPath());
        File beta = new File(android.net.Uri.parse(Files.row(betaId).path).getPath());
        files.findViewById(R.id.navigation_downloaded).performClick();
        Activity list = AppRun.follow(files);

        // The row menu's delete item, then beta's checkbox, then the action mode's delete button:
        // both rows end up picked and one confirmation deletes them.
        Files.more(list, "alpha");
        AppRun.tap(list, list.getString(R.string.button_delete_file));
        Files.rowButton(list, "beta", R.id.cell_file_checkbox);
        list.getWindow().getDecorView().findViewById(R.id.downloads_actionmode_delete).performClick();
        AppRun.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn_accept).performClick();
        AppRun.idle();
        Intent next;
        int id = 3;
        while ((next = shadowOf(app).getNextStartedService()) != null) service.withIntent(next).startCommand(0, id++);
        // No rows and no files on disk mean both the table entries and the downloaded files are
        // gone.
        AppRun.waitUntil(() -> Files.rows().isEmpty());
        assertTrue(!alpha.exists() && !beta.exists());
    }
    @Test
    public void theListFiltersByTabCancelsRenamesSharesAndOpens() throws Exception {
        AppRun.account("dllist", "secret123");
        long brokenId = Files.upload("dllist", "secret123", "0", "broken.txt", Files.bytes(4_000));
        Files.upload("dllist", "secret123", "0", "photo.jpg", Files.bytes(5_000));
        long paperId = Files.upload("dllist", "secret123", "0", "paper.txt", Files.bytes(6_000));
        Activity files = Files.myFiles(AppRun.logIn("dllist", "secret123"));
        Application app = files.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server refuses one download, so broken ends in the Error state and stays an
        // unfinished row in the list.
        AppRun.server(0).downloadsRefused = 1;
        AppRun.tap(files, "broken");
        ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
        AppRun.idle();
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AppRun.waitUntil(() -> Files.row(brokenId) != null && Files.row(brokenId).state == LocalFile.State.Error);
        AppRun.tap(files, "paper");
        ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
        AppRun.idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Files.more(files, "photo"); // a tap on a picture opens its preview
        AppRun.tap(files, files.getString(R.string.menu_bottom_sheet_download_file));
        // The photo's download intent goes to the same service; two Downloaded rows then mean
        // paper and photo, with broken left in Error.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        AppRun.waitUntil(() -> Files.rows().stream().filter(f -> f.state == LocalFile.State.Downloaded).count() == 2);
        files.findViewById(R.id.navigation_downloaded).performClick();
        Activity list = AppRun.follow(files);
        View root = list.getWindow().getDecorView();

        // Tabs: a type keeps its own files and every unfinished one; "in progress" only those.
        pick(list, FiltersType.TYPE_PICTURES);
        // With the pictures tab, photo shows and the unfinished broken shows, while the finished
        // text file paper is hidden.
        assertTrue(AppRun.find(root, "photo") != null && AppRun.find(root, "broken") != null && AppRun.find(root, "paper") == null);
        pick(list, FiltersType.TYPE_IN_PROGRESS);
        assertTrue(AppRun.find(root, "broken") != null && AppRun.find(root, "photo") == null);
        // Cancel takes the row away.
        Files.rowButton(list, "broken", R.id.buttonCancel);
        // The cancel also goes through the service; once it is handled the row is gone from
        // orm_files, and the in-progress tab shows its empty text.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        AppRun.waitUntil(() -> Files.row(brokenId) == null);
        assertTrue(AppRun.find(root, list.getString(R.string.textview_downloads_empty_progressdownload)) != null);
        // Clearing the filters brings the finished files back.
        list.findViewById(R.id.filters_button_clear).performClick();
        AppRun.idle();
        assertTrue(AppRun.find(root, "photo") != null && AppRun.find(root, "paper") != null);

        // Rename: an empty name is refused, another one renames the file on disk.
        File paper = new File(android.net.Uri.parse(Files.row(paperId).path).getPath());
        Files.more(list, "paper");
        AppRun.tap(list, list.getString(R.string.button_change_name));
        android.widget.EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_edittext);
        // A name of only a space counts as too short, and the error is set on the field itself;
        // the same dialog is found again for the second try.
        name.setText(" ");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_accept).performClick();
        assertEquals(list.getString(R.string.toast_name_to_short), String.valueOf(name.getError()));
        name.setText("draft");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input_accept).performClick();
        AppRun.idle();
        assertEquals(list.getString(R.string.toast_name_changed_success), ShadowToast.getTextOfLatestToast());
        // The extension is kept: "draft" becomes draft.txt in the folder where paper.txt was.
        File draft = new File(paper.getParent(), "draft.txt");
        assertTrue(!paper.exists() && draft.exists() && AppRun.find(root, "draft") != null);

        // Share hands the file to the chooser, when the device has an app to share with.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sharer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sharer, send);
        Files.more(list, "draft");
        AppRun.tap(list, list.getString(R.string.bottom_menu_share));
        // The app starts a chooser; the SEND intent sits in its EXTRA_INTENT, and the file URI
        // sits in that intent's EXTRA_STREAM.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The cast to Object makes String.valueOf take its Object overload; with the generic
        // return, the call would be ambiguous with the char[] one.
        assertTrue(String.valueOf((Object) shared.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith("/draft.txt"));

        // Open: a picture opens in the app's own viewer.
        AppRun.tap(list, "photo");
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(com.talrovel.activities.MediaActivity.class.getName(), open.getComponent().getClassName());
    }

    /** Opens the filters dialog, picks a type and accepts. */
    private static void pick(Activity screen, FiltersType type) {
        screen.findViewById(R.id.filters_text).performClick();
        AppRun.idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Filter entries are found by a tag equal to the FiltersType value, not by view id.
        dialog.findViewWithTag(type).performClick();
        dialog.findViewById(R.id.dialog_filters_button_accept).performClick();
        // The idle lets the list redraw with the new filter before the caller looks at it.
        AppRun.idle();
    }
}
