package com.talrovel.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.talrovel.AppRun;
import com.talrovel.R;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsListTest {
    private final List<Integer> progress = new ArrayList<>();

    @Subscribe
    public void on(DownloadMessage message) {
        if (message.getAction() == DownloadMessage.Action.DOWNLOAD_PROGRESS) progress.add(message.getLocalFile().percentage);
    }

    @Before
    public void freshProcess() {
        Files.freshProcess();
    }

    @Test
    public void pausedInTheListItResumesWhereItStoppedToTheLastByte() throws Exception {
        AppRun.account("dlpause", "secret123");
        byte[] clip = Files.bytes(3_000_000);
        long clipId = Files.upload("dlpause", "secret123", "0", "clip.bin", clip);
        Activity files = Files.myFiles(AppRun.logIn("dlpause", "secret123"));
        Application app = files.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A file of that name is in the downloads folder already, so the new one gets another name.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Jalridex/" + SessionManager.getInstance().getUserId());
        folder.mkdirs();
        java.nio.file.Files.write(new File(folder, "clip.bin").toPath(), new byte[]{1, 2, 3});

        // A slow line, so that the pause comes while the bytes flow.
        AppRun.server(0).downloadRate = 1_000_000;
        EventBus.getDefault().register(this);
        try {
            Files.tap(files, "clip");
            ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
            AppRun.idle();
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            files.findViewById(R.id.navigation_downloaded).performClick();
            Activity list = AppRun.follow(files);
            Files.waitWithClock(() -> progress.size() > 1);
            Files.rowButton(list, "clip", R.id.buttonPauseRetry);
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            AppRun.waitUntil(() -> Files.row(clipId).state == LocalFile.State.Paused);
            int paused = progress.get(progress.size() - 1);
            assertTrue(paused > 0 && paused < 100);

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
        assertArrayEquals(clip, Files.onDisk(Files.row(clipId)));
        String[] names = folder.list();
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
        Files.tap(files, "alpha");
        ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
        AppRun.idle();
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Files.tap(files, "beta");
        ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
        AppRun.idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        AppRun.waitUntil(() -> Files.rows().stream().filter(f -> f.state == LocalFile.State.Downloaded).count() == 2);
        File alpha = new File(android.net.Uri.parse(Files.row(alphaId).path).getPath());
        File beta = new File(android.net.Uri.parse(Files.row(betaId).path).getPath());
        files.findViewById(R.id.navigation_downloaded).performClick();
        Activity list = AppRun.follow(files);

        Files.more(list, "alpha");
        Files.tap(list, list.getString(R.string.button_delete_file));
        Files.rowButton(list, "beta", R.id.cell_file_checkbox);
        list.getWindow().getDecorView().findViewById(R.id.downloads_actionmode_delete).performClick();
        AppRun.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn_accept).performClick();
        AppRun.idle();
        Intent next;
        int id = 3;
        while ((next = shadowOf(app).getNextStartedService()) != null) service.withIntent(next).startCommand(0, id++);
        AppRun.waitUntil(() -> Files.rows().isEmpty());
        assertTrue(!alpha.exists() && !beta.exists());
    }
}
