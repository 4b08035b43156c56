/*
 * Plays a playlist of local audio files in a service that clients both start and bind.
 * onStartCommand supplies the playlist, and broadcasts carrying the ACTION_* strings drive
 * playback through MediaActionsReceiver into processAction. SimplePlayer callbacks feed back into
 * the same dispatcher: completion sends ACTION_NEXT and shutdown sends ACTION_CLOSE. Each player
 * UI update is sent to the ongoing notification, the lock-screen RemoteControlClient and all
 * registered listeners. The foreground flag and boundCounter together decide when the service
 * stops itself, and Gemius play and stop events are reported only while Gemius is enabled.
 */
package com.talrovel.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.talrovel.R;
import com.talrovel.models.FileListItem;
import com.talrovel.models.LocalFile;
import com.talrovel.receivers.MediaButtonReceiver;
import com.talrovel.utils.GAUtils;
import com.talrovel.utils.Gemius;
import com.talrovel.utils.SimplePlayer;
import com.gemius.sdk.stream.Player;
import com.gemius.sdk.stream.PlayerData;
import com.gemius.sdk.stream.ProgramData;

import java.util.ArrayList;

public class AudioBackgroundPlayerService extends Service {
    /**
     * BUNDLE_PLAYLIST keys the parcelable list read in onStartCommand. BUNDLE_SEEK_TO and
     * BUNDLE_SONG_INDEX are int extras on action broadcasts, and processAction treats them as -1
     * when absent.
     */
    public static final String BUNDLE_PLAYLIST = "playlist";
    public static final String BUNDLE_SEEK_TO = "seek_to";
    public static final String BUNDLE_SONG_INDEX = "song";
    /**
     * These strings form MediaActionsReceiver's filter, and the notification buttons broadcast
     * PREV, PLAY_PAUSE, NEXT and CLOSE.
     */
    public static final String ACTION_PAUSE = "AudioBackgroundPlayerService.pause";
    public static final String ACTION_PLAY = "AudioBackgroundPlayerService.play";
    public static final String ACTION_PLAY_PAUSE = "AudioBackgroundPlayerService.play_pause";
    public static final String ACTION_NEXT = "AudioBackgroundPlayerService.next";
    public static final String ACTION_PREV = "AudioBackgroundPlayerService.prev";
    public static final String ACTION_CLOSE = "AudioBackgroundPlayerService.close";
    public static final String ACTION_SEEK = "AudioBackgroundPlayerService.seek";
    /**
     * The same id serves startForeground and every later notify call, so progress updates replace
     * the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1524312;
    /**
     * Replaced wholesale by each start command and never left null there; index points into it.
     */
    private ArrayList<LocalFile> audioList = new ArrayList<>();
    private SimplePlayer player;
    private Player gemiusPlayer;
    private MediaActionsReceiver mediaActionsReceiver;
    private RemoteViews notificationView;
    private RemoteControlClient remoteControlClient;
    private AudioManager audioManager;
    private ArrayList<AudioUIListener> uiListeners;

    /**
     * Defaults to 0 and can be set from BUNDLE_SONG_INDEX without a range check; prepareSong
     * rejects out-of-range values by returning null.
     */
    private int index;
    /**
     * Raised in onBind and onRebind and lowered in onUnbind. The service stops itself only when
     * this is zero and foreground is false.
     */
    private int boundCounter = 0;
    /**
     * Becomes true once a song is prepared and false on close. While it is false, notification
     * updates are skipped and the last unbind is allowed to stop the service.
     */
    private boolean foreground = false;

    private Handler progressHandler;
    /**
     * Runs every second while playing. Removing itself before re-posting leaves at most one
     * pending copy, even if play posted it again while a cycle was already queued.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            player.updateUI();
            progressHandler.removeCallbacks(this);
            progressHandler.postDelayed(this, 1000);
        }
    };

    /**
     * The receiver and listener list must exist before onCreate registers the receiver and clients
     * bind.
     */
    public AudioBackgroundPlayerService() {
        mediaActionsReceiver = new MediaActionsReceiver();
        uiListeners = new ArrayList<>();
    }

    private SimplePlayer.SimplePlayerListener playerListener = new SimplePlayer.SimplePlayerListener() {

        @Override
        public void updateUI(LocalFile localFile, boolean isPlaying, int progress, int max, boolean firstUpdate) {
            // updateUINotification returns early unless foreground is set, so remote devices and
            // listeners still update after close.
            updateUINotification(localFile, max, progress);
            updateUIRemoteDevices(localFile, isPlaying, progress, max);
            for (AudioUIListener listener : uiListeners) {
                listener.updateUI(localFile, isPlaying, progress, max, firstUpdate);
            }
        }

        @Override
        public void onCompletion(SimplePlayer player) {
            // Reaching the end of a track goes through goNext, so the last track pauses instead of
            // wrapping to the first.
            processAction(ACTION_NEXT);
        }

        @Override
        public void onShutdown(SimplePlayer player) {
            processAction(ACTION_CLOSE);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and the count decides whether onUnbind may stop the
        // service.
        boundCounter++;
        return new AudioServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the thread running onCreate, so progressRunnable and player.updateUI run
        // there too.
        progressHandler = new Handler();
        player = new SimplePlayer(getApplicationContext());
        player.setListener(playerListener);
        // register receiver
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33, runtime receivers must declare their export state. NOT_EXPORTED still
            // receives the app's own notification PendingIntents.
            registerReceiver(mediaActionsReceiver, mediaActionsReceiver.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mediaActionsReceiver, mediaActionsReceiver.getIntentFilter());
        }
        // register remote control client
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The MediaButtonReceiver component takes hardware media button events, and a broadcast to
        // it backs the RemoteControlClient that shows lock-screen controls.
        ComponentName compName = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        audioManager.registerMediaButtonEventReceiver(compName);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(compName);

        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
        remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        audioManager.registerRemoteControlClient(remoteControlClient);
    }

    @Override
    public void onDestroy() {
        // Undoes each registration made in onCreate. Removing progressRunnable first keeps it from
        // calling a player that has just been closed and nulled.
        audioManager.unregisterRemoteControlClient(remoteControlClient);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getApplicationContext(), MediaButtonReceiver.class));
        // unregister receiver
        unregisterReceiver(mediaActionsReceiver);
        // remove progress callbacks
        progressHandler.removeCallbacks(progressRunnable);
        // close player
        if (player != null) {
            player.close();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only swaps the playlist; it neither resets index nor starts playback, which waits for an
        // ACTION_PLAY broadcast. START_NOT_STICKY means the system will not recreate the service
        // after killing it.
        audioList = intent.getParcelableArrayListExtra(BUNDLE_PLAYLIST);
        if (audioList == null) {
            audioList = new ArrayList<>();
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for the next client, which restores the
        // count.
        boundCounter--;
        if (!foreground && boundCounter == 0) {
            stopSelf();
        }
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        boundCounter++;
    }


    public void goNext() {
        // On the last item it pauses. For example, with size 3 and index 2, 3 == 3 leads to pause.
        // Otherwise it prepares the next file without calling player.play or restarting the
        // progress loop.
        if ((index + 1) == audioList.size()) {
            pause();
            return;
        }
        int tmpIndex = index + 1;
        // This guards an index set beyond the list. With index 5 and size 3, 6 is not below 3, so
        // nothing changes.
        if (tmpIndex < audioList.size()) {
            index = tmpIndex;
            prepareSong();
        }
    }

    /**
     * Prepares the current song, starts playback and progress updates
     * and shows the foreground notification.
     */
    private void play() {
        // This is null when the list is empty or index is out of range, and then nothing starts
        // and no foreground notification is posted.
        FileListItem song = prepareSong();
        if(song == null){
            return;
        }
        player.play();

        gemiusPlayerPlayEvent(player.getCurrentFilename());    // gemius trigger

        progressHandler.post(progressRunnable);

        // This first notification is replaced by updateUINotification on the next progress tick.
        startForeground(NOTIFICATION_ID,
            buildNotification(song.getFileName(), 0, 100)
                    .build());
    }

    public void playerStopEvent() {
        // STOP is sent only if an earlier play event created gemiusPlayer.
        if (!Gemius.isEnabled()) {
            return;
        }
        if (gemiusPlayer == null) {
            return;
        }

        gemiusPlayer.programEvent("program", 0, Player.EventType.STOP, null);
    }

    public void gemiusPlayerPlayEvent(String filename) {
        if (!Gemius.isEnabled()) {
            return;
        }
        if (gemiusPlayer == null) {
            // Created lazily on the first play event and reused afterwards.
            gemiusPlayer = new Player("player", "interia.hit.gemius.pl", "YOUR_GEMIUS_IDENTIFIER", new PlayerData());
            gemiusPlayer.setContext(getApplicationContext());
        }
        ProgramData programData = new ProgramData();
        if (filename != null) {
            programData.setName(filename);
        }
        // Each play event redeclares the program under the same id with the current filename, then
        // reports PLAY at offset 0.
        gemiusPlayer.newProgram("program", programData);
        gemiusPlayer.programEvent("program", 0, Player.EventType.PLAY, null);

    }

    /**
     * Prepare song on the player.
     */
    private LocalFile prepareSong() {
        if (index >= 0 && index < audioList.size()) {
            // Setting foreground here lets updateUINotification post updates even when the song
            // was prepared by goNext or goPrev.
            foreground = true;
            LocalFile song = audioList.get(index);
            player.setFile(song);
            return song;
        }
        return null;
    }

    public void goPrev() {
        // At index 0 nothing happens, so there is no wrap to the end.
        int tmpIndex = index - 1;
        if (tmpIndex >= 0) {
            index = tmpIndex;
            prepareSong();
        }
    }

    public void pause() {
        // Pausing also reports STOP and halts the progress loop, so no further ticks update the UI
        // until play runs again.
        player.pause();
        playerStopEvent();
        progressHandler.removeCallbacks(progressRunnable);
    }

    public void seekTo(int position) {
        player.seekTo(position);
        // Pushes an immediate update so the progress bar and listeners show the new position
        // without waiting up to a second.
        player.updateUI();
    }

    private void processAction(String action) {
        processAction(action, null);
    }

    private void processAction(String action, Bundle extras) {
        // The -1 sentinels mean "not supplied" for both the song index and the seek position.
        int songIndex = -1;
        int seekTo = -1;
        if (extras != null) {
            songIndex = extras.getInt(BUNDLE_SONG_INDEX, -1);
            seekTo = extras.getInt(BUNDLE_SEEK_TO, -1);
        }
        switch (action) {
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_PLAY_PAUSE:
                // When the player is not playing there is no break, so control falls through into
                // ACTION_PLAY and honours a supplied song index.
                if (player.isPlaying()) {
                    pause();
                    break;
                }
            case ACTION_PLAY:
                if (songIndex != -1) {
                    index = songIndex;
                }
                play();
                break;
            case ACTION_NEXT:
                goNext();
                break;
            case ACTION_PREV:
                goPrev();
                break;
            case ACTION_CLOSE:
                // Close pauses, drops the foreground state and notification, and stops now only if
                // no client is bound; otherwise the last onUnbind stops the service.
                pause();
                foreground = false;
                stopForeground(true);
                if (boundCounter == 0) {
                    stopSelf();
                }
                break;
            case ACTION_SEEK:
                if (seekTo != -1) {
                    seekTo(seekTo);
                }
                break;
        }
    }

    public void registerUIListener(AudioUIListener listener) {
        // Duplicates are ignored, so a listener is notified once per update and must be removed
        // with unregisterUIListener.
        if (uiListeners.contains(listener)) {
            return;
        }
        uiListeners.add(listener);
    }

    private Notification.Builder buildNotification(String title, int max, int progress) {
        // One RemoteViews is reused across calls. All four PendingIntents use request code 0 with
        // FLAG_CANCEL_CURRENT, but their distinct actions keep them from replacing each other.
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(player.isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        // buildNotification version >= OREO
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("JALRIDEX_CHANNEL_ID");
        }
        if (notificationView == null) {
            notificationView = new RemoteViews(getPackageName(), R.layout.notification_audio_background_player);
        }
        Intent intentPrev = new Intent(ACTION_PREV);
        PendingIntent pendingPrev = PendingIntent.getBroadcast(this, 0, intentPrev, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.notification_audioBackgroundPlayer_prev, pendingPrev);
        Intent intentPlayPause = new Intent(ACTION_PLAY_PAUSE);
        PendingIntent pendingPlayPause = PendingIntent.getBroadcast(this, 0, intentPlayPause, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationView.setImageViewResource(R.id.notification_audioBackgroundPlayer_playpause, player.isPlaying() ? R.drawable.notification_pause : R.drawable.notification_play);
        notificationView.setOnClickPendingIntent(R.id.notification_audioBackgroundPlayer_playpause, pendingPlayPause);
        Intent intentNext = new Intent(ACTION_NEXT);
        PendingIntent pendingNext = PendingIntent.getBroadcast(this, 0, intentNext, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.notification_audioBackgroundPlayer_next, pendingNext);
        Intent intentClose = new Intent(ACTION_CLOSE);
        PendingIntent pendingClose = PendingIntent.getBroadcast(this, 0, intentClose, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.notification_audioBackgroundPlayer_cancel, pendingClose);
        notificationView.setTextViewText(R.id.notification_audioBackgroundPlayer_title, title);
        notificationView.setProgressBar(R.id.notification_audioBackgroundPlayer_progress, max, progress, false);
        builder.setContent(notificationView);
        // build notification version >=21
        builder.setVisibility(Notification.VISIBILITY_SECRET);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km.isKeyguardLocked()) {
                builder.setPriority(Notification.PRIORITY_MIN);
            } else {
                builder.setPriority(Notification.PRIORITY_MAX);
            }
        }
        return builder;
    }

    private void updateUINotification(LocalFile song, int max, int progress) {
        if (song == null || !foreground) {
            return;
        }
        try {
            // Any exception from building or posting is printed and reported as an analytics event
            // rather than thrown, so a failed update leaves the progress loop running.
            Notification.Builder builder = buildNotification(song.getFileName(), max, progress);
            // buildNotification version >= OREO
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId("JALRIDEX_CHANNEL_ID");
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            GAUtils.sendEvent("PlayerBehavior", "Player update progress error", "");
        }
    }

    private void updateUIRemoteDevices(LocalFile song, boolean isPlaying, int progress, int max) {
        if (remoteControlClient == null) {
            return;
        }
        // Passing true clears earlier metadata, so the title and duration are rewritten on every
        // update. The title is empty when no song is given.
        RemoteControlClient.MetadataEditor metaEditor = remoteControlClient.editMetadata(true);
        metaEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, max);
        if (song != null) {
            metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song.getFileName());
        } else {
            metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
        }
        metaEditor.apply();
        // Before API 18 only the play state is set. From 18 on, position and speed (1.0 playing,
        // 0.0 paused) are set so the remote display can advance the position itself between
        // updates.
        if (Build.VERSION.SDK_INT < 18) {
            remoteControlClient.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        } else {
            if (isPlaying) {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING, progress, 1.0f);
            } else {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED, progress, 0.0f);
            }
        }

    }

    public void unregisterUIListener(AudioUIListener listener) {
        uiListeners.remove(listener);
    }

    /**
     * The binder only exposes listener registration; clients control playback by sending the
     * ACTION_* broadcasts.
     */
    public class AudioServiceBinder extends Binder {
        public void registerUIListener(AudioUIListener listener) {
            AudioBackgroundPlayerService.this.registerUIListener(listener);
        }

        public void unregisterUIListener(AudioUIListener listener) {
            AudioBackgroundPlayerService.this.unregisterUIListener(listener);
        }
    }

    public interface AudioUIListener {
        /**
         * This is called on each player update with the values SimplePlayer reports, and
         * firstUpdate is passed through unchanged.
         */
        void updateUI(LocalFile localFile, boolean isPlaying, int progress, int max, boolean firstUpdate);
    }

    private class MediaActionsReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            // The filter covers exactly the seven ACTION_* strings that processAction handles.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_PAUSE);
            intentFilter.addAction(ACTION_PLAY);
            intentFilter.addAction(ACTION_PLAY_PAUSE);
            intentFilter.addAction(ACTION_NEXT);
            intentFilter.addAction(ACTION_PREV);
            intentFilter.addAction(ACTION_CLOSE);
            intentFilter.addAction(ACTION_SEEK);
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras may be null, and processAction then uses its -1 defaults.
            processAction(intent.getAction(), intent.getExtras());
        }
    }

}
