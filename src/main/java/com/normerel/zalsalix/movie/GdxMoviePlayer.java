/*
 * Hands a movie list from any thread to the render thread. play(...) only stores the request under
 * the lock, and render() takes it over at the start of a frame, closes what was playing and opens
 * the first movie that can be opened. Each render feeds the video decoder the AVI frames whose
 * times have passed since the movie opened, uploads every picture it returns into one MovieTexture
 * and draws that texture. A movie ends when the reader has run out and the decoder reports END or
 * the clock passes the duration. A movie that fails to open or play is logged and skipped.
 */
package com.normerel.zalsalix.movie;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.normerel.zalsalix.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the movies on the render thread in place of the screen: each frame of the video is read
 * when its time has come, decoded by the platform's decoders and drawn letterboxed over the whole
 * window. When the last movie ends, the callback runs.
 */
public final class GdxMoviePlayer implements Movies.Player {
	private final MovieDecoders decoders;
	/** Movies asked for from any thread, taken over by the render thread. */
	private List<Movie> requested;
	private Runnable requestedFinished;
	private List<Movie> movies = new ArrayList<>();
	/**
	 * Cleared before it runs, so it runs at most once; a new request replaces it without running
	 * it.
	 */
	private Runnable onFinished;
	/**
	 * -1 before the first movie, since nextMovie() increments it before use.
	 */
	private int index;
	private AviReader reader;
	private MovieDecoders.VideoDecoder video;
	/**
	 * Reused for every frame of one movie and sized when the movie opens.
	 */
	private ByteBuffer frameData;
	private final MoviePicture picture = new MoviePicture();
	private MovieTexture texture;
	private SpriteBatch batch;
	private long startNanos;
	/**
	 * The index of the next frame to read; its frameTimeMicros decides whether its time has come.
	 */
	private long nextFrame;
	/**
	 * Set once readFrame returns a negative value; after that, only the decoder is drained.
	 */
	private boolean readerDone;

	public GdxMoviePlayer(final MovieDecoders decoders) {
		this.decoders = decoders;
	}

	@Override
	public synchronized void play(final List<Movie> movies, final Runnable onFinished) {
		// The list is copied, so the caller may change its own list afterwards.
		this.requested = new ArrayList<>(movies);
		this.requestedFinished = onFinished;
	}

	/**
	 * Draws the movie for this frame.
	 *
	 * @return whether a movie is playing, so the screen is not rendered
	 */
	public boolean render() {
		// Only the handover runs under the lock, so play(...) never waits for decoding or drawing.
		synchronized (this) {
			if (this.requested != null) {
				closeMovie();
				this.movies = this.requested;
				this.onFinished = this.requestedFinished;
				this.requested = null;
				// Starting at -1 lets nextMovie() open the first movie, or run the callback at
				// once for an empty list.
				this.index = -1;
				nextMovie();
			}
		}
		if (this.reader == null) {
			return false;
		}
		final long elapsedMicros = (System.nanoTime() - this.startNanos) / 1000L;
		try {
			// The frames whose time has come are fed to the decoder, and what it gives back is
			// uploaded.
			while (!this.readerDone && (this.reader.frameTimeMicros(this.nextFrame) <= elapsedMicros)) {
				// Cleared before the read and flipped after it, so send sees exactly the bytes
				// that were read.
				this.frameData.clear();
				final long frame = this.reader.readFrame(this.frameData);
				if (frame < 0) {
					this.readerDone = true;
					// A null packet at the duration marks the end of the stream; the check below
					// then waits for the decoder's END.
					this.video.send(null, this.reader.getDurationMicros());
					break;
				}
				this.frameData.flip();
				this.video.send(this.frameData, this.reader.frameTimeMicros(frame));
				// Follows the index that readFrame returned, not a count of reads.
				this.nextFrame = frame + 1;
				receivePictures();
			}
			// Passing the duration also ends the movie, so a decoder that never reports END cannot
			// hold the screen.
			if (this.readerDone && (receivePictures() == MovieDecoders.VideoDecoder.END
					|| elapsedMicros >= this.reader.getDurationMicros())) {
				nextMovie();
				// False only once the list is exhausted, after the callback has run.
				return this.reader != null;
			}
		}
		catch (final IOException | RuntimeException e) {
			// The failing movie is named before nextMovie() moves the index; returning true keeps
			// the screen from rendering this frame.
			Log.error("Unable to play the movie " + this.movies.get(this.index) + ": " + e);
			nextMovie();
			return true;
		}
		draw();
		return true;
	}

	private int receivePictures() {
		int received;
		// Drains every picture the decoder has ready and returns the status that stopped the loop,
		// END included.
		while ((received = this.video.receive(this.picture)) == MovieDecoders.VideoDecoder.PICTURE) {
			this.texture.upload(this.picture);
		}
		return received;
	}

	private void draw() {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		if (!this.texture.hasPicture()) {
			return;
		}
		final float screenWidth = Gdx.graphics.getWidth();
		final float screenHeight = Gdx.graphics.getHeight();
		// The picture keeps its aspect, with black bars on the sides that it does not fill.
		final float scale = Math.min(screenWidth / this.texture.getWidth(), screenHeight / this.texture.getHeight());
		final float width = this.texture.getWidth() * scale;
		final float height = this.texture.getHeight() * scale;
		// Set on every frame so a resized window is followed.
		this.batch.getProjectionMatrix().setToOrtho2D(0, 0, screenWidth, screenHeight);
		this.batch.begin();
		this.texture.draw(this.batch, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height, 0, 1, 1,
				0);
		this.batch.end();
	}

	/** Opens the next movie that can be opened; after the last one the callback runs. */
	private void nextMovie() {
		closeMovie();
		// A movie that fails to open is closed and the loop tries the next one.
		while (++this.index < this.movies.size()) {
			final Movie movie = this.movies.get(this.index);
			try {
				this.reader = new AviReader(movie.getVideo());
				this.video = this.decoders.openVideo(this.reader.getCodec(), this.reader.getWidth(),
						this.reader.getHeight());
				// A compressed frame is never larger than the raw YUV 4:2:0 picture.
				this.frameData = ByteBuffer.allocateDirect(Math.max(1 << 16,
						this.reader.getWidth() * this.reader.getHeight() * 2));
				// Created lazily on the render thread, together, and kept across movies and
				// requests until dispose().
				if (this.texture == null) {
					this.texture = new MovieTexture();
					this.batch = new SpriteBatch();
				}
				// Clears the previous movie's picture, so draw() shows black until the new movie
				// decodes one.
				this.texture.forget();
				this.nextFrame = 0;
				this.readerDone = false;
				this.startNanos = System.nanoTime();
				return;
			}
			catch (final IOException | RuntimeException e) {
				Log.error("Unable to open the movie " + movie + ": " + e);
				closeMovie();
			}
		}
		// Cleared before running, so the callback runs only once even if it leads to further
		// calls.
		final Runnable finished = this.onFinished;
		this.onFinished = null;
		this.movies = new ArrayList<>();
		if (finished != null) {
			finished.run();
		}
	}

	private void closeMovie() {
		try {
			if (this.video != null) {
				this.video.close();
			}
			if (this.reader != null) {
				this.reader.close();
			}
		}
		catch (final IOException e) {
			Log.error(e);
		}
		// Both are nulled even when closing throws, so render() treats the movie as gone.
		this.video = null;
		this.reader = null;
	}

	/** Stops the movie without running the callback, and frees the texture. */
	public void dispose() {
		closeMovie();
		this.onFinished = null;
		// The texture and the batch are made together in nextMovie(), so one null check covers
		// both.
		if (this.texture != null) {
			this.texture.dispose();
			this.batch.dispose();
			this.texture = null;
			this.batch = null;
		}
	}
}
