package com.normerel.zalsalix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.normerel.zalsalix.movie.AviReader;
import com.normerel.zalsalix.movie.Movie;
import com.normerel.zalsalix.movie.MovieCaptions;
import com.normerel.zalsalix.movie.MovieDecoders;
import com.normerel.zalsalix.movie.MoviePicture;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Plays the movies one after the other: the pictures of each, decoded by the phone, in step with
 * its sound track and captions; a movie whose pictures the phone cannot decode plays over black. A
 * tap skips the movie that plays; after the last one the activity finishes with RESULT_OK.
 */
public final class MovieActivity extends Activity {
	private static final String TAG = "Zalsalix";
	private static final String EXTRA_NAMES = "movieNames";
	private static final String EXTRA_VIDEO = "movieVideo";
	private static final String EXTRA_AUDIO = "movieAudio";
	private static final String EXTRA_CAPTIONS = "movieCaptions";
	/** How often the picture and the caption are brought up to date, in milliseconds. */
	private static final long STEP = 10;
	/** How far ahead of the sound the frames go to the decoder, so that its pictures are ready in time. */
	private static final long LEAD_MICROS = 200_000;

	/** The decoders of the movies' pictures: the phone's, or a test's own. */
	static MovieDecoders decoders = new AndroidMovieDecoders();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String[] names;
	private String[] videos;
	private String[] audio;
	private String[] captionFiles;
	private int index = -1;
	private MediaPlayer player;
	/** When the movie started, for a movie without sound. */
	private long startMillis;
	private MovieCaptions captions;
	private TextView captionView;
	private ImageView pictureView;
	private AviReader reader;
	private MovieDecoders.VideoDecoder video;
	/** The encoded frame read from the movie; null once every frame has gone to the decoder. */
	private ByteBuffer frameData;
	private long nextFrame;
	private final MoviePicture picture = new MoviePicture();
	/** Whether the picture is decoded and waits for its time. */
	private boolean pending;
	private Bitmap bitmap;
	private int[] pixels;
	private final Runnable update = new Runnable() {
		@Override
		public void run() {
			final long millis = player != null ? player.getCurrentPosition()
					: SystemClock.uptimeMillis() - startMillis;
			if (captions != null) {
				final String text = captions.at(millis);
				captionView.setText(text == null ? "" : text);
			}
			if (video != null) {
				showPictures(millis * 1000L);
			}
			// A movie with sound ends with it; one without ends with its pictures.
			if ((player == null) && (video == null)) {
				next();
				return;
			}
			handler.postDelayed(this, STEP);
		}
	};

	/** The intent that plays the movies; files that a movie lacks travel as empty paths. */
	public static Intent intent(final Context context, final List<Movie> movies) {
		final String[] names = new String[movies.size()];
		final String[] videos = new String[movies.size()];
		final String[] audio = new String[movies.size()];
		final String[] captions = new String[movies.size()];
		for (int i = 0; i < movies.size(); i++) {
			final Movie movie = movies.get(i);
			names[i] = movie.getName();
			videos[i] = path(movie.getVideo());
			audio[i] = path(movie.getAudio());
			captions[i] = path(movie.getCaptions());
		}
		return new Intent(context, MovieActivity.class).putExtra(EXTRA_NAMES, names).putExtra(EXTRA_VIDEO, videos)
				.putExtra(EXTRA_AUDIO, audio).putExtra(EXTRA_CAPTIONS, captions);
	}

	private static String path(final File file) {
		return file == null ? "" : file.getAbsolutePath();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.names = getIntent().getStringArrayExtra(EXTRA_NAMES);
		this.videos = getIntent().getStringArrayExtra(EXTRA_VIDEO);
		this.audio = getIntent().getStringArrayExtra(EXTRA_AUDIO);
		this.captionFiles = getIntent().getStringArrayExtra(EXTRA_CAPTIONS);
		final FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		this.pictureView = new ImageView(this);
		root.addView(this.pictureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		this.captionView = new TextView(this);
		this.captionView.setTextColor(Color.WHITE);
		this.captionView.setGravity(Gravity.CENTER_HORIZONTAL);
		root.addView(this.captionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);
		next();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			next();
		}
		return true;
	}

	/** Stops the movie that plays and starts the next one, or finishes after the last. */
	private void next() {
		stop();
		if ((this.names == null) || (++this.index >= this.names.length)) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		final File captionFile = new File(this.captionFiles[this.index]);
		this.captions = captionFile.isFile() ? MovieCaptions.read(captionFile) : null;
		this.captionView.setText("");
		this.pictureView.setImageDrawable(null);
		openVideo(new File(this.videos[this.index]));
		final File sound = new File(this.audio[this.index]);
		if (!sound.isFile() && (this.video == null)) {
			Log.w(TAG, "The movie " + this.names[this.index] + " has no sound or pictures to play");
			next();
			return;
		}
		try {
			if (sound.isFile()) {
				this.player = new MediaPlayer();
				this.player.setDataSource(sound.getAbsolutePath());
				this.player.setOnCompletionListener(done -> next());
				this.player.prepare();
				this.player.start();
			}
			this.startMillis = SystemClock.uptimeMillis();
			this.handler.post(this.update);
		}
		catch (final IOException | RuntimeException e) {
			Log.w(TAG, "Unable to play the movie " + this.names[this.index], e);
			next();
		}
	}

	/** Opens the movie's frames and their decoder; without them the movie plays over black. */
	private void openVideo(final File file) {
		if (!file.isFile()) {
			return;
		}
		try {
			this.reader = new AviReader(file);
			this.video = decoders.openVideo(this.reader.getCodec(), this.reader.getWidth(), this.reader.getHeight());
			// A compressed frame is never larger than the raw YUV 4:2:0 picture.
			this.frameData = ByteBuffer.allocateDirect(
					Math.max(1 << 16, this.reader.getWidth() * this.reader.getHeight() * 2));
			this.nextFrame = 0;
			this.pending = false;
		}
		catch (final IOException | RuntimeException e) {
			Log.w(TAG, "Unable to read the pictures of the movie " + this.names[this.index], e);
		}
		if (this.video == null) {
			closeVideo();
		}
	}

	/**
	 * Hands the decoder the frames due up to a little ahead of the time, and shows each decoded
	 * picture when the time reaches its frame.
	 */
	private void showPictures(final long micros) {
		try {
			while (true) {
				if (!this.pending) {
					final int received = this.video.receive(this.picture);
					if (received == MovieDecoders.VideoDecoder.END) {
						// The last picture stays up until the movie's end time.
						if (this.reader.frameTimeMicros(this.nextFrame) <= micros) {
							closeVideo();
						}
						return;
					}
					this.pending = received == MovieDecoders.VideoDecoder.PICTURE;
				}
				if (this.pending) {
					// The decoder gives each picture the time that its frame was sent with.
					if (this.picture.getFrame() > micros) {
						return;
					}
					show(this.picture);
					this.pending = false;
				}
				else if ((this.frameData != null)
						&& (this.reader.frameTimeMicros(this.nextFrame) <= (micros + LEAD_MICROS))) {
					this.frameData.clear();
					final long frame = this.reader.readFrame(this.frameData);
					this.frameData.flip();
					if (frame < 0) {
						this.frameData = null;
						this.video.send(null, this.reader.frameTimeMicros(this.nextFrame));
					}
					else {
						this.video.send(this.frameData, this.reader.frameTimeMicros(frame));
						this.nextFrame = frame + 1;
					}
				}
				else {
					return;
				}
			}
		}
		catch (final IOException | RuntimeException e) {
			Log.w(TAG, "Unable to show the pictures of the movie " + this.names[this.index], e);
			closeVideo();
		}
	}

	/** Shows the picture, its planes turned into colours by its colour matrix as MovieTexture turns them. */
	private void show(final MoviePicture picture) {
		final int width = picture.getWidth();
		final int height = picture.getHeight();
		if ((this.bitmap == null) || (this.bitmap.getWidth() != width) || (this.bitmap.getHeight() != height)) {
			this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			this.pixels = new int[width * height];
		}
		final float kr = picture.isBt709() ? 0.2126F : 0.299F;
		final float kb = picture.isBt709() ? 0.0722F : 0.114F;
		final float kg = 1 - kr - kb;
		final float lumaOffset = picture.isFullRange() ? 0 : 16;
		final float lumaScale = picture.isFullRange() ? 1 : 255 / 219F;
		final float chromaScale = picture.isFullRange() ? 1 : 255 / 224F;
		int red = 0;
		int green = 0;
		int blue = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Two pixels side by side share their chroma.
				if ((x & 1) == 0) {
					final int chroma = ((y >> 1) * picture.getChromaWidth()) + (x >> 1);
					final float u = ((picture.getU().get(chroma) & 0xFF) - 128) * chromaScale;
					final float v = ((picture.getV().get(chroma) & 0xFF) - 128) * chromaScale;
					red = Math.round(2 * (1 - kr) * v);
					green = Math.round(-((2 * kb * (1 - kb) * u) + (2 * kr * (1 - kr) * v)) / kg);
					blue = Math.round(2 * (1 - kb) * u);
				}
				final int luma = Math.round(((picture.getY().get((y * width) + x) & 0xFF) - lumaOffset) * lumaScale);
				this.pixels[(y * width) + x] = Color.rgb(clamp(luma + red), clamp(luma + green), clamp(luma + blue));
			}
		}
		this.bitmap.setPixels(this.pixels, 0, width, 0, 0, width, height);
		this.pictureView.setImageBitmap(this.bitmap);
	}

	private static int clamp(final int value) {
		return Math.max(0, Math.min(255, value));
	}

	private void closeVideo() {
		try {
			if (this.video != null) {
				this.video.close();
			}
			if (this.reader != null) {
				this.reader.close();
			}
		}
		catch (final IOException e) {
			Log.w(TAG, "Unable to close the movie", e);
		}
		this.video = null;
		this.reader = null;
		this.frameData = null;
	}

	private void stop() {
		this.handler.removeCallbacks(this.update);
		closeVideo();
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	@Override
	protected void onDestroy() {
		stop();
		super.onDestroy();
	}
}
