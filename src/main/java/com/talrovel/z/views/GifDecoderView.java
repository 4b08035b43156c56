/*
 * Holds at most one decoded picture, either a Movie or an animated Drawable depending on the API
 * level, and draws it scaled and centred. setStream hands over a stream, and startGif passes it to
 * a worker thread that reads it whole, decodes it and posts the result to the main looper;
 * stopRendering halts playback. The fields are used on the UI thread only, and mGeneration ties
 * each worker's result to the start that launched it, so that a later stopRendering, setStream or
 * startGif makes that result be dropped. The Movie is advanced from the clock on each draw, while
 * the Drawable animates itself through its callback.
 */
package com.talrovel.z.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.talrovel.interfaces.GifLoadingIndicatorListener;
import com.talrovel.utils.Logs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Plays an animated GIF with the platform's decoder: ImageDecoder's animated drawable from Android 9
 * on, Movie before. The stream is read and decoded off the UI thread when startGif is called; the
 * listener hears onGifDecoded on the UI thread once the first frame can be drawn, or
 * outOfMemoryError when the file is too large to decode.
 */
public class GifDecoderView extends View {

    /**
     * The cycle length in ms, used when a Movie reports a duration of zero or less, so that the
     * modulo in onDraw never divides by zero.
     */
    private static final int DEFAULT_FRAME_DURATION = 1000;

    /**
     * Carries decode results from the worker thread back to the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private GifLoadingIndicatorListener mListener;
    private InputStream mStream;
    private Movie mMovie;
    private Drawable mDrawable;
    /**
     * The uptime in ms of the first frame drawn since startRendering; 0 means it has not been
     * taken yet.
     */
    private long mMovieStart;
    /**
     * False after stopRendering; onDraw then draws nothing, although the picture is kept.
     */
    private boolean mRendering;
    // Counts starts and stops, so a decode that finishes after a stop or a newer start is dropped.
    private int mGeneration;

    public GifDecoderView(Context context) {
        super(context);
        init();
    }

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifDecoderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Movie draws through the software canvas only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // The software layer applies to this view only, and only below Android 9, where Movie
            // is used.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setOnLoadListener(GifLoadingIndicatorListener listener) {
        mListener = listener;
    }

    /**
     * The stream is read on the next startGif. Setting one drops the movie decoded before.
     */
    public void setStream(InputStream stream) {
        // Raising the generation first drops any decode still running for the previous stream.
        stopRendering();
        // A stream that was set but never started is closed here, because no worker will close it.
        closeStream();
        mStream = stream;
        // Detaches the old drawable's callback so that it no longer invalidates this view.
        setDecoded(null, null);
    }

    /**
     * Decodes the stream set last and plays it. Without a stream, a picture decoded before plays
     * again; with neither, nothing happens.
     */
    public void startGif() {
        // Taken before the thread starts; the posted result compares it with mGeneration to tell
        // whether a stop or another start came in between.
        final int generation = ++mGeneration;
        final InputStream stream = mStream;
        // The stream passes to the worker, which closes it in read, so a second startGif without
        // setStream replays the old picture instead of reading again.
        mStream = null;

        if (stream == null) {
            if (mMovie != null || mDrawable != null) {
                startRendering();
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = read(stream);
                    // Only one decoder runs for each API level: the drawable from P on and the
                    // Movie below it. A read failure leaves both null.
                    final Drawable drawable = data != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? decodeDrawable(data) : null;
                    final Movie movie = data != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                            ? Movie.decodeByteArray(data, 0, data.length) : null;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A stale result or a failed decode is dropped without a call to the
                            // listener.
                            if (generation != mGeneration || (movie == null && drawable == null)) {
                                return;
                            }
                            setDecoded(movie, drawable);
                            startRendering();
                            if (mListener != null) {
                                mListener.onGifDecoded();
                            }
                        }
                    });
                } catch (OutOfMemoryError e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This is also gated on the generation, so a stop that follows the
                            // failure silences it.
                            if (generation == mGeneration && mListener != null) {
                                mListener.outOfMemoryError();
                            }
                        }
                    });
                }
            }
        }, GifDecoderView.class.getSimpleName()).start();
    }

    public void stopRendering() {
        // Besides halting playback, this makes any pending decode result stale.
        mGeneration++;
        mRendering = false;
        if (mDrawable instanceof Animatable) {
            ((Animatable) mDrawable).stop();
        }
        invalidate();
    }

    private void startRendering() {
        // Resetting the start makes the Movie play from its first frame at the next draw.
        mMovieStart = 0;
        mRendering = true;
        if (mDrawable instanceof Animatable) {
            ((Animatable) mDrawable).start();
        }
        invalidate();
    }

    private void setDecoded(Movie movie, Drawable drawable) {
        if (mDrawable != null) {
            // Clearing the old callback keeps a replaced drawable from invalidating this view. The
            // new drawable gets this view, so its frames call invalidateDrawable, which
            // verifyDrawable accepts.
            mDrawable.setCallback(null);
        }
        mMovie = movie;
        mDrawable = drawable;
        if (mDrawable != null) {
            mDrawable.setCallback(this);
        }
    }

    private Drawable decodeDrawable(byte[] data) {
        try {
            // The bytes are wrapped into the decoder source rather than copied; an IOException
            // covers data that cannot be decoded.
            return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
        } catch (IOException e) {
            Logs.e(GifDecoderView.class.getSimpleName(), "GIF decoding failed: " + e);
            return null;
        }
    }

    private byte[] read(InputStream stream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 16 KiB chunks until the end of the stream, so the whole file ends up in
            // memory; a 3 MB GIF takes about 3 MB before decoding starts.
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            Logs.e(GifDecoderView.class.getSimpleName(), "GIF read failed: " + e);
            return null;
        } finally {
            try {
                // The stream is closed whether reading succeeded or not, so the worker fully owns
                // it.
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void closeStream() {
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException ignored) {
            }
            mStream = null;
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidations from the animated drawable would not redraw the view.
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before a picture is decoded or after stopRendering.
        if ((mMovie == null && mDrawable == null) || !mRendering) {
            return;
        }

        int contentWidth;
        int contentHeight;
        if (mDrawable != null) {
            // Math.max(1, …) keeps the divisor positive when a size is unknown (-1) or zero.
            contentWidth = Math.max(1, mDrawable.getIntrinsicWidth());
            contentHeight = Math.max(1, mDrawable.getIntrinsicHeight());
        } else {
            long now = SystemClock.uptimeMillis();
            if (mMovieStart == 0) {
                mMovieStart = now;
            }
            int duration = mMovie.duration();
            if (duration <= 0) {
                duration = DEFAULT_FRAME_DURATION;
            }
            // Elapsed time wraps around the duration: with a duration of 800 ms and 2100 ms
            // elapsed, frame time 500 is shown.
            mMovie.setTime((int) ((now - mMovieStart) % duration));
            contentWidth = Math.max(1, mMovie.width());
            contentHeight = Math.max(1, mMovie.height());
        }

        // The picture is scaled to fit the view and centred in it.
        float scale = Math.min(getWidth() / (float) contentWidth, getHeight() / (float) contentHeight);
        // The scale is zero while the view has no width or height, e.g. before layout.
        if (scale <= 0) {
            return;
        }
        canvas.save();
        // For a 300×200 view and 100×50 content, the scale is min(3, 4) = 3, so the picture
        // becomes 300×150 and is moved down by 25.
        canvas.translate((getWidth() - contentWidth * scale) / 2f, (getHeight() - contentHeight * scale) / 2f);
        canvas.scale(scale, scale);
        if (mDrawable != null) {
            // An animated drawable invalidates the view itself for each frame.
            mDrawable.setBounds(0, 0, contentWidth, contentHeight);
            // The bounds use the unscaled size, and the canvas scale enlarges the picture.
            mDrawable.draw(canvas);
        } else {
            mMovie.draw(canvas, 0, 0);
            // The Movie has no timer of its own, so each frame schedules the next draw for as long
            // as rendering lasts.
            postInvalidateOnAnimation();
        }
        canvas.restore();
    }
}
