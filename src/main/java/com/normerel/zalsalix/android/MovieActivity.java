package com.normerel.zalsalix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.normerel.zalsalix.movie.Movie;
import com.normerel.zalsalix.movie.MovieCaptions;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Plays the movies one after the other over black: the sound track of each with its captions (the
 * pictures need a video decoder, which this build has not). A tap skips the movie that plays; after
 * the last one the activity finishes with RESULT_OK.
 */
public final class MovieActivity extends Activity {
	private static final String TAG = "Zalsalix";
	private static final String EXTRA_NAMES = "movieNames";
	private static final String EXTRA_AUDIO = "movieAudio";
	private static final String EXTRA_CAPTIONS = "movieCaptions";
	/** How often the caption is brought up to date, in milliseconds. */
	private static final long CAPTION_STEP = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String[] names;
	private String[] audio;
	private String[] captionFiles;
	private int index = -1;
	private MediaPlayer player;
	private MovieCaptions captions;
	private TextView captionView;
	private final Runnable captionUpdate = new Runnable() {
		@Override
		public void run() {
			if ((player != null) && (captions != null)) {
				final String text = captions.at(player.getCurrentPosition());
				captionView.setText(text == null ? "" : text);
				handler.postDelayed(this, CAPTION_STEP);
			}
		}
	};

	/** The intent that plays the movies; files that a movie lacks travel as empty paths. */
	public static Intent intent(final Context context, final List<Movie> movies) {
		final String[] names = new String[movies.size()];
		final String[] audio = new String[movies.size()];
		final String[] captions = new String[movies.size()];
		for (int i = 0; i < movies.size(); i++) {
			final Movie movie = movies.get(i);
			names[i] = movie.getName();
			audio[i] = path(movie.getAudio());
			captions[i] = path(movie.getCaptions());
		}
		return new Intent(context, MovieActivity.class).putExtra(EXTRA_NAMES, names).putExtra(EXTRA_AUDIO, audio)
				.putExtra(EXTRA_CAPTIONS, captions);
	}

	private static String path(final File file) {
		return file == null ? "" : file.getAbsolutePath();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.names = getIntent().getStringArrayExtra(EXTRA_NAMES);
		this.audio = getIntent().getStringArrayExtra(EXTRA_AUDIO);
		this.captionFiles = getIntent().getStringArrayExtra(EXTRA_CAPTIONS);
		final FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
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
		final File sound = new File(this.audio[this.index]);
		if (!sound.isFile()) {
			Log.w(TAG, "The movie " + this.names[this.index] + " has no sound to play");
			next();
			return;
		}
		try {
			this.player = new MediaPlayer();
			this.player.setDataSource(sound.getAbsolutePath());
			this.player.setOnCompletionListener(done -> next());
			this.player.prepare();
			this.player.start();
			this.handler.post(this.captionUpdate);
		}
		catch (final IOException | RuntimeException e) {
			Log.w(TAG, "Unable to play the movie " + this.names[this.index], e);
			next();
		}
	}

	private void stop() {
		this.handler.removeCallbacks(this.captionUpdate);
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
