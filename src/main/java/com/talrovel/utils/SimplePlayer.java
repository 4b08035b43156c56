/*
 * Plays one local file at a time on the music stream through a single MediaPlayer, holding audio
 * focus while playing. The flags isPaused, lostFocus, closed and fileError decide which calls take
 * effect, and changes are pushed to the listener through updateUI. System focus callbacks pause or
 * resume playback and report a permanent loss through onShutdown. After close releases the player,
 * play, pause, setFile and seekTo return early, so a new instance is needed.
 */
package com.talrovel.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.talrovel.models.LocalFile;

import java.io.IOException;

public class SimplePlayer {
	private Context ctx;

	private AudioManager audioManager;

	private MediaPlayer player;
	private MediaPlayerListener mpListener;

	private SimplePlayerListener listener;

	private LocalFile file;
	/**
	 * Starts false, which setFile reads as playing, so the first file loaded starts at once.
	 */
	private boolean isPaused = false;
	/**
	 * Set on a transient focus loss so that a later focus gain resumes playback.
	 */
	private boolean lostFocus = false;
	private boolean closed = false;
	private boolean fileError = false;

	public SimplePlayer(Context context) {
		this.ctx = context.getApplicationContext();
		this.audioManager = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
		this.player = new MediaPlayer();
		this.mpListener = new MediaPlayerListener();
		this.player.setOnCompletionListener(mpListener);
		this.player.setOnErrorListener(mpListener);
		this.player.setLooping(false);
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	public synchronized void close() {
		this.closed = true;
		audioManager.abandonAudioFocus(mpListener);
		this.pause();
		this.file = null;
		this.player.stop();
		this.player.reset();
		this.listener = null;
		this.player.release();
	}

	public String getCurrentFilename() {
		if (file == null) {
			return null;
		}
		return file.getFileName();
	}

	public boolean isPlaying() {
		return !this.isPaused && this.file != null;
	}

	public synchronized void pause() {
		if (closed || isPaused || fileError) {
			return;
		}
		// After a transient loss focus is kept, so the listener still receives the gain that
		// resumes play.
		if (!lostFocus) {
			audioManager.abandonAudioFocus(mpListener);
		}
		player.pause();
		isPaused = true;
		updateUI();
	}

	public synchronized void play() {
		if (closed || !isPaused || fileError) {
			return;
		}

		// If focus is refused the player stays paused, but the UI is still refreshed.
		if (audioManager.requestAudioFocus(mpListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			player.start();
			isPaused = false;
			lostFocus = false;
		}
		updateUI();
	}

	public synchronized void setFile(LocalFile newFile) {
		if (closed) {
			return;
		}
		if (newFile == null) {
			throw new RuntimeException("Trying to play null file");
		}

		// The same path is ignored, keeping the current position and play state.
		if (file != null && file.getFullPath().equals(newFile.getFullPath())) {
			return;
		}

		fileError = false;
		file = newFile;
		// MediaPlayer must be back in the idle state before a new data source can be set.
		player.stop();
		player.reset();
		try {
			Uri uri = Uri.parse(newFile.getFullPath());
			player.setDataSource(ctx, uri);
			player.prepare();
			// If playback was running, isPaused is flipped so that play(), which acts only when
			// paused, restarts on the new file.
			if (!isPaused) {
				isPaused = true;
				play();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// fileError makes play, pause and seekTo no-ops until another file loads; updateUI
			// then reports an error with zero durations.
			fileError = true;
			isPaused = false;
		}
		updateUI();
	}

	public synchronized void seekTo(int miliseconds) {
		if (closed || fileError) {
			return;
		}
		player.seekTo(miliseconds);
	}

	private class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
			AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					if (lostFocus)
						play();
					break;
				// Unlike the transient cases, lostFocus is not set here, and the owner is told
				// through onShutdown after pausing.
				case AudioManager.AUDIOFOCUS_LOSS:
					pause();
					if (listener != null) {
						listener.onShutdown(SimplePlayer.this);
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					lostFocus = true;
					pause();
					break;
				default:
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (closed) {
				return;
			}
			if (listener != null) {
				listener.onCompletion(SimplePlayer.this);
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion.
			return false;
		}
	}

	public interface SimplePlayerListener {
		void updateUI(LocalFile file, boolean isPlaying, int currentDuration,
				int currentTotalDuration, boolean error);

		void onCompletion(SimplePlayer player);

		void onShutdown(SimplePlayer player);
	}

	public void setListener(SimplePlayerListener listener) {
		this.listener = listener;
	}

	public void updateUI() {
		if (listener == null || closed) {
			return;
		}
		if (fileError) {
			listener.updateUI(this.file, false, 0, 0, true);
		} else {
			listener.updateUI(this.file, !this.isPaused, this.player.getCurrentPosition(),
					this.player.getDuration(), false);
		}
	}
}
