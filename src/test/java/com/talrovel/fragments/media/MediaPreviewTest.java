/*
 * Robolectric tests that drive the media preview from the file lists. A picture, video, GIF or
 * audio file is uploaded to the test server through Files, tapped in a list, and the MediaActivity
 * page it opens is checked. Each test logs in and follows started intents into new activities with
 * AppRun.follow or Robolectric controllers. Robolectric only records service starts, so the tests
 * build DownloadService and AudioBackgroundPlayerService themselves from the recorded intents. The
 * helpers page, icon and notificationTitle read back which fragment is shown, which drawable an
 * icon came from and the title on the player's notification.
 */
package com.talrovel.fragments.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.activities.MediaActivity;
import com.talrovel.download.DownloadService;
import com.talrovel.download.Files;
import com.talrovel.models.LocalFile;
import com.talrovel.receivers.MediaButtonReceiver;
import com.talrovel.services.AudioBackgroundPlayerService;
import com.talrovel.z.views.GifDecoderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MediaPreviewTest {

    @Before
    public void freshProcess() {
        // Runs before every test, so each one starts from the state AppRun.fresh sets up rather
        // than from what the previous test left.
        AppRun.fresh();
    }

    @Test
    public void aPictureTappedInMyFilesOpensInTheGalleryPage() {
        AppRun.account("mediapic", "secret123");
        // A 4x3 bitmap filled with red and encoded as lossless PNG, so the decoded image shown
        // later can be checked pixel by pixel against it.
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Uploaded into folder "0" of the new account; the list row is then found by the name
        // without its extension.
        Files.upload("mediapic", "secret123", "0", "photo.png", png.toByteArray());
        Activity files = Files.myFiles(AppRun.logIn("mediapic", "secret123"));

        AppRun.tap(files, "photo");
        // Robolectric only records the activity the tap starts, so the test builds MediaActivity
        // from that intent and takes it through setup.
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class, shadowOf(files).getNextStartedActivity()).setup();
        RuntimeEnvironment.setQualifiers("+land"); // the phone turns: the page stays
        // configurationChange recreates the activity under the landscape qualifier, and
        // controller.get() then returns the new instance, so the checks below prove the pager and
        // page are rebuilt after rotation.
        controller.configurationChange();
        Activity media = controller.get();
        ViewPager pager = media.findViewById(R.id.view_pager_media);
        assertNotNull(pager.getAdapter());
        GalleryFragment page = page(media, GalleryFragment.class);
        ImageView image = page.getView().findViewById(R.id.pageradapter_gallery_image);
        // The picture loads off the main thread, so the wait ends only once the image view holds a
        // bitmap.
        AppRun.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A width of 4 and a red pixel at (1,1) show that the uploaded PNG itself is displayed.
        assertEquals(4, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(1, 1));
    }

    @Test
    public void aVideoTappedInMyFilesPlaysOnTheVideoPage() {
        AppRun.account("mediaclip", "secret123");
        // 600 bytes are enough here because the video is streamed from the server, not decoded.
        long clipId = Files.upload("mediaclip", "secret123", "0", "clip.mp4", Files.bytes(600));
        Activity files = Files.myFiles(AppRun.logIn("mediaclip", "secret123"));

        AppRun.tap(files, "clip");
        View video = page(AppRun.follow(files), VideoFragment.class).getView();
        // Pressing play hands the VideoView the stream address, which is the server URL plus
        // "/stream/" plus the file id, and starts it.
        video.findViewById(R.id.image_view_play_icon).performClick();
        AppRun.idle();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_view));
        assertEquals(AppRun.server(0).url() + "/stream/" + clipId, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // The platform reports the stream prepared.
        player.setDuration(4000);
        // The shadow never prepares on its own, so the fragment's own prepared listener is called
        // after a 4000 ms duration is set; the controls bar is then expected to be visible.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        AppRun.idle();
        assertEquals(View.VISIBLE, video.findViewById(R.id.linear_layout_play).getVisibility());
        // The pause button in the controls bar moves the VideoView from START to PAUSE.
        video.findViewById(R.id.image_view_play).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onATabletInLandscapeAPictureShowsInTheDetailsPane() {
        AppRun.account("mediatab", "secret123");
        Files.upload("mediatab", "secret123", "0", "photo.png", GIF); // any picture the decoder reads
        Activity files = Files.myFiles(AppRun.logIn("mediatab", "secret123"));

        AppRun.tap(files, "photo");
        // On a screen of at least 600dp in landscape no activity starts; the tap puts the
        // GalleryFragment into the details frame of the files activity itself.
        assertEquals(null, shadowOf(files).peekNextStartedActivity());
        Fragment pane = ((FragmentActivity) files).getSupportFragmentManager().findFragmentById(R.id.base_fragment_frame_details);
        assertTrue(pane instanceof GalleryFragment);
        ImageView image = pane.getView().findViewById(R.id.pageradapter_gallery_image);
        AppRun.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
    }

    /** A 2x1 GIF of two frames, written by hand. */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x44, 0x0a, 0,
            0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x0c, 0x0a, 0, 0x3b};

    @Test
    public void aGifDownloadedFromItsRemotePagePlaysFromTheDownloadsList() {
        AppRun.account("mediagif", "secret123");
        long gifId = Files.upload("mediagif", "secret123", "0", "wave.gif", GIF);
        Activity files = Files.myFiles(AppRun.logIn("mediagif", "secret123"));
        Application app = files.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AppRun.tap(files, "wave");
        Activity remote = AppRun.follow(files);
        View remotePlay = page(remote, GifFragment.class).getView().findViewById(R.id.image_gif_play);
        AppRun.waitUntil(remotePlay::isShown); // once the preview picture shows
        // The remote page's bottom button downloads the file.
        remote.findViewById(R.id.button_bottom).performClick();
        AppRun.idle();
        // The bottom button only records a DownloadService start, so the test builds that service
        // from the recorded intent and delivers start id 1 to run the download.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The local row exists only once the download registers it, so the wait checks for null
        // before it reads the state.
        AppRun.waitUntil(() -> Files.row(gifId) != null && Files.row(gifId).state == LocalFile.State.Downloaded);

        // The downloads tab lists local copies, and tapping the same name there opens the local
        // page instead of the remote one.
        files.findViewById(R.id.navigation_downloaded).performClick();
        Activity list = AppRun.follow(files);
        AppRun.tap(list, "wave");
        Activity local = AppRun.follow(list);
        GifFragment gif = page(local, GifFragment.class);
        View play = gif.getView().findViewById(R.id.image_gif_play);
        AppRun.waitUntil(play::isShown);
        // Play swaps the still preview for the animating GifDecoderView: the preview must be GONE
        // once the decoder view is VISIBLE.
        play.performClick();
        GifDecoderView view = gif.getView().findViewById(R.id.main_view);
        AppRun.waitUntil(() -> view.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, gif.getView().findViewById(R.id.imageview_preview).getVisibility());
        // "Open outside" with no app for pictures says so.
        local.findViewById(R.id.button_bottom).performClick();
        AppRun.idle();
        // Nothing resolves the outside-view intent here, so the page shows the no-application
        // toast and starts no activity.
        assertEquals(local.getString(R.string.error_no_application), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(local).getNextStartedActivity());
    }

    /** A WAV header and a few silent samples. */
    static byte[] wav() {
        // 44 header bytes are followed by 800 bytes of sample data, left zero as allocated; the
        // RIFF size is the total length less 8, which is 36 + 800.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 800).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // PCM (format 1), one channel, 8000 samples a second, 8000 bytes a second and one byte per
        // 8-bit frame, so the 800 data bytes last 100 ms.
        b.put("RIFF".getBytes()).putInt(36 + 800).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(800);
        return b.array();
    }

    /**
     * Returns the resource id that the image view's drawable was created from, which lets tests
     * tell the play icon from the pause icon.
     */
    static int icon(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void remoteAudioThatBrokeOffPlaysAgainAfterReload() {
        AppRun.account("mediasong", "secret123");
        Files.upload("mediasong", "secret123", "0", "song.wav", wav());
        Activity files = Files.myFiles(AppRun.logIn("mediasong", "secret123"));
        // The platform's player: the first stream breaks off as it starts, the next one plays.
        int[] streams = {0};
        // The one-element array is a counter the lambda can change; it counts the sources the
        // shadow player is asked about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            // Only the first source gets an I/O error scheduled 100 ms into its 3000 ms, and every
            // later source plays through.
            if (streams[0]++ == 0) info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });

        AppRun.tap(files, "song");
        View audio = page(AppRun.follow(files), AudioFragment.class).getView();
        audio.findViewById(R.id.image_view_play_icon).performClick();
        // Moving the main looper on by 500 ms carries playback past the 100 ms error, after which
        // the page shows its no-preview layout.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.VISIBLE, audio.findViewById(R.id.linear_layout_no_preview).getVisibility());

        // Reload opens a second stream, and with the counter now at 1 no error is scheduled, so
        // the page reaches playing with the pause icon.
        audio.findViewById(R.id.image_reload).performClick();
        AppRun.idle();
        assertEquals(View.GONE, audio.findViewById(R.id.linear_layout_loading_indicator).getVisibility());
        assertEquals(R.drawable.prev_audio_pause, icon(audio, R.id.image_view_play_icon));
        audio.findViewById(R.id.image_view_play_icon).performClick();
        // A click on the playing icon pauses playback and brings back the play icon.
        assertEquals(R.drawable.prev_audio_play, icon(audio, R.id.image_view_play_icon));
    }

    @Test
    public void downloadedSongsPlayInTheBackgroundAndTheMediaButtonSkipsToTheNext() {
        AppRun.account("mediaplay", "secret123");
        long oneId = Files.upload("mediaplay", "secret123", "0", "one.wav", wav());
        long twoId = Files.upload("mediaplay", "secret123", "0", "two.wav", wav());
        Activity files = Files.myFiles(AppRun.logIn("mediaplay", "secret123"));
        Application app = files.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every source reports 3000 ms and no errors.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class);
        int id = 0;
        // Each song is downloaded from its remote page, and the recorded DownloadService intents
        // go into one controller that is created only on the first pass, so a single service
        // instance gets start ids 1 and 2.
        for (String song : new String[]{"one", "two"}) {
            AppRun.tap(files, song);
            AppRun.follow(files).findViewById(R.id.button_bottom).performClick();
            AppRun.idle();
            downloads.withIntent(shadowOf(app).getNextStartedService());
            if (id == 0) downloads.create();
            downloads.startCommand(0, ++id);
        }
        AppRun.waitUntil(() -> Files.row(oneId) != null && Files.row(oneId).state == LocalFile.State.Downloaded
                && Files.row(twoId) != null && Files.row(twoId).state == LocalFile.State.Downloaded);
        // The system's one instance of the player service, which the page binds to.
        ServiceController<AudioBackgroundPlayerService> player = Robolectric.buildService(AudioBackgroundPlayerService.class).create();
        // Binding to the player service resolves to this instance's binder, so the page and the
        // test drive the same player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioBackgroundPlayerService.class), player.get().onBind(null));

        files.findViewById(R.id.navigation_downloaded).performClick();
        Activity list = AppRun.follow(files);
        AppRun.tap(list, "one");
        Activity media = AppRun.follow(list);
        View page = page(media, AudioBackgroundPlayerFragment.class).getView();
        Intent started;
        while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(AudioBackgroundPlayerService.class.getName())) ;
        // The start command goes to the same instance the page is bound to.
        player.withIntent(started).startCommand(0, 1);
        AppRun.idle();

        page.findViewById(R.id.image_view_play_icon).performClick();
        AppRun.idle();
        // While playing, the page shows the pause icon and the foreground notification is titled
        // with the first song.
        assertEquals(R.drawable.prev_audio_pause, icon(page, R.id.image_view_play_icon));
        assertEquals("one", notificationTitle(player.get()));
        page.findViewById(R.id.image_view_play_icon).performClick();
        AppRun.idle();
        assertEquals(R.drawable.prev_audio_play, icon(page, R.id.image_view_play_icon));
        // Pausing leaves the service in the foreground with the same notification.
        assertTrue(!shadowOf(player.get()).isForegroundStopped() && notificationTitle(player.get()).equals("one"));

        // An explicit media-button broadcast carrying a next-track key release reaches
        // MediaButtonReceiver, and the player moves to the second song.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        AppRun.idle();
        assertEquals("two", notificationTitle(player.get()));
        // This page's song no longer plays.
        assertEquals(R.drawable.prev_audio_play, icon(page, R.id.image_view_play_icon));
    }

    /**
     * Inflates the RemoteViews of the service's last foreground notification and reads the title
     * text from them.
     */
    static String notificationTitle(android.app.Service service) {
        android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
        View view = shown.contentView.apply(service, null);
        return ((android.widget.TextView) view.findViewById(R.id.notification_audioBackgroundPlayer_title)).getText().toString();
    }

    /**
     * Checks that the activity is a MediaActivity, then returns its first attached fragment of the
     * given type, or null when there is none.
     */
    static <T extends Fragment> T page(Activity media, Class<T> type) {
        assertEquals(MediaActivity.class, media.getClass());
        return ((FragmentActivity) media).getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
