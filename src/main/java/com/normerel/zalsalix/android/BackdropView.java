package com.normerel.zalsalix.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

/**
 * A still image with a looping backdrop video faded in above it once the video starts playing.
 */
final class BackdropView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private static final String TAG = "Zalsalix";
    private static final long FADE_MILLIS = 150;

    final File recording;
    TextureView video;
    LoopingVideo player;
    private Surface surface;
    /** The planned place, kept so a size change can rebuild the matrix. */
    private final RectF place;
    private final View still;

    /** The video's size, known once playback has started. */
    int videoWidth;
    int videoHeight;

    public BackdropView(final Context context, final Drawable frame, final File recording,
                 final RectF place) {
        super(context);
        this.recording = recording;
        this.place = place;
        this.still = new View(context);
        still.setBackground(frame);
        addView(still, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Maps the video onto its planned place; does nothing until both the video's and the view's
     * sizes are known.
     */
    final void fit() {
        final TextureView video = this.video;
        if (video == null || videoWidth <= 0 || videoHeight <= 0
                || video.getWidth() <= 0 || video.getHeight() <= 0) {
            return;
        }
        final Matrix matrix = new Matrix();
        // A TextureView stretches the video over the whole view by default. This scale shrinks it
        // onto place instead. Example: a 1000x500 view and an 800x450 place at (100, 25) give a
        // scale of 0.8 by 0.9, then a shift of (100, 25). The video's own size only gates this
        // step and does not enter the math.
        matrix.setScale(
            place.width() / video.getWidth(), place.height() / video.getHeight());
        matrix.postTranslate(place.left, place.top);
        video.setTransform(matrix);
    }

    /** Stops the player and frees the surface. */
    private void release() {
        if (player != null) {
            // The player stops before the surface it draws into is released.
            player.cancel();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public boolean hasRecording() {
        return recording != null;
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture texture, final int width, final int height) {
        surface = new Surface(texture);
        player = new LoopingVideo(recording, surface, new LoopingVideo.Listener() {
            @Override
            public void failed(final Exception exception) {
                // A backdrop that cannot play leaves the still showing.
                Log.w(TAG, "Backdrop " + recording.getName() + " cannot play", exception);
                // post runs stop on the UI thread, which also removes the video view.
                post(BackdropView.this::stop);
            }

            @Override
            public void started() {
                // post runs showVideo on the UI thread, where the view can be changed.
                post(this::showVideo);
            }

            private void showVideo() {
                final LoopingVideo player = BackdropView.this.player;
                // Playback may have been stopped between started and this run. In that case there
                // is nothing to show.
                if (player == null || video == null) {
                    return;
                }
                videoWidth = player.width();
                videoHeight = player.height();

                // Fade the video in above the still.
                fit();
                // The video starts at alpha 0 from play, so it fades in over the still.
                video.animate().alpha(1).setDuration(FADE_MILLIS);
            }
        });
        player.start();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture texture) {
        release();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture texture, final int width, final int height) {
        fit();
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture texture) {
    }

    /** Adds the hidden video view above the still; playback begins once its surface exists. */
    public void play() {
        // play does nothing without a recording or when the video view already exists, so calling
        // it twice is harmless.
        if (recording != null && video == null) {
            video = new TextureView(getContext());
            video.setAlpha(0);
            video.setSurfaceTextureListener(this);
            addView(video, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /** Fades out the still image. */
    public void reveal() {
        still.animate().alpha(0).setDuration(FADE_MILLIS);
    }

    /** Stops playback and removes the video view. */
    public void stop() {
        release();
        if (video != null) {
            removeView(video);
            video = null;
        }
    }
}
