package com.talrovel.z.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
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

/**
 * Plays an animated GIF with the platform's Movie decoder. The stream is read and decoded off the
 * UI thread when startGif is called; the listener hears onGifDecoded on the UI thread once the
 * first frame can be drawn, or outOfMemoryError when the file is too large to decode.
 */
public class GifDecoderView extends View {

    private static final int DEFAULT_FRAME_DURATION = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private GifLoadingIndicatorListener mListener;
    private InputStream mStream;
    private Movie mMovie;
    private long mMovieStart;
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
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setOnLoadListener(GifLoadingIndicatorListener listener) {
        mListener = listener;
    }

    /**
     * The stream is read on the next startGif. Setting one drops the movie decoded before.
     */
    public void setStream(InputStream stream) {
        stopRendering();
        closeStream();
        mStream = stream;
        mMovie = null;
    }

    /**
     * Decodes the stream set last and plays it. Without a stream, a movie decoded before plays
     * again; with neither, nothing happens.
     */
    public void startGif() {
        final int generation = ++mGeneration;
        final InputStream stream = mStream;
        mStream = null;

        if (stream == null) {
            if (mMovie != null) {
                startRendering();
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Movie movie = decode(stream);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != mGeneration || movie == null) {
                                return;
                            }
                            mMovie = movie;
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
        mGeneration++;
        mRendering = false;
        invalidate();
    }

    private void startRendering() {
        mMovieStart = 0;
        mRendering = true;
        invalidate();
    }

    private Movie decode(InputStream stream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            byte[] data = bytes.toByteArray();
            return Movie.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            Logs.e(GifDecoderView.class.getSimpleName(), "GIF read failed: " + e);
            return null;
        } finally {
            try {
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
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMovie == null || !mRendering) {
            return;
        }

        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = mMovie.duration();
        if (duration <= 0) {
            duration = DEFAULT_FRAME_DURATION;
        }
        mMovie.setTime((int) ((now - mMovieStart) % duration));

        // The movie is scaled to fit the view and centred in it.
        int movieWidth = Math.max(1, mMovie.width());
        int movieHeight = Math.max(1, mMovie.height());
        float scale = Math.min(getWidth() / (float) movieWidth, getHeight() / (float) movieHeight);
        if (scale <= 0) {
            return;
        }
        canvas.save();
        canvas.translate((getWidth() - movieWidth * scale) / 2f, (getHeight() - movieHeight * scale) / 2f);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();

        postInvalidateOnAnimation();
    }
}
