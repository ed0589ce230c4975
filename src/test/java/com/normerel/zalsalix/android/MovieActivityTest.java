/*
 * Plays lists of Movie values through MovieActivity under Robolectric and checks only what the
 * activity shows: taps sent to onTouchEvent, the picture view's drawable and isFinishing. Time
 * moves only when the test idles the main looper, so the test's clock sets each picture change and
 * each movie's end. Sound lengths are registered with ShadowMediaPlayer before the activity
 * starts. The two picture tests swap the static MovieActivity.decoders for FrameDecoders and
 * restore it in finally, because the field outlives a test.
 */
package com.normerel.zalsalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.normerel.zalsalix.movie.Movie;
import com.normerel.zalsalix.movie.MovieDecoders;
import com.normerel.zalsalix.stubs.FrameDecoders;

/**
 * The movies play one after the other, a tap skips one, and the activity ends after the last; a
 * movie's pictures are shown in step with its sound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MovieActivityTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void aTapSkipsToTheNextMovieAndTheLastEndsTheActivity() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final File sound = this.temp.newFile("intro.ogg");
		final File captions = this.temp.newFile("intro.srt");
		// The captions are one SubRip cue from 0 to 5 seconds, as long as the 5000 ms registered
		// for the sound just below.
		Files.write(captions.toPath(), "1\n00:00:00,000 --> 00:00:05,000\nHello\n".getBytes(StandardCharsets.UTF_8));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		final Movie intro = new Movie("intro", null, sound, captions);
		// The third movie has no pictures and a sound file that is never created on disk.
		final Movie silent = new Movie("silent", null, new File(this.temp.getRoot(), "missing.ogg"), null);
		final ActivityController<MovieActivity> controller = Robolectric.buildActivity(MovieActivity.class,
				MovieActivity.intent(app, Arrays.asList(intro, intro, silent))).setup();
		final MovieActivity activity = controller.get();
		assertFalse(activity.isFinishing());
		final long now = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertFalse(activity.isFinishing());
		// The test expects this second tap to finish the activity, so reaching the third movie,
		// with no pictures and no sound file, ends it at once.
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(activity.isFinishing());
		// Ending after the last movie sets RESULT_OK, not a cancel.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void eachPictureIsShownAtItsFrameTimeAndTheMovieEndsWithItsSound() throws Exception {
		final File sound = this.temp.newFile("intro.ogg");
		// The sound lasts 400 ms, while three frames at ten a second cover only 300 ms, so the
		// sound sets where the movie ends.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(400, 0));
		final Movie intro = new Movie("intro", avi(40, 80, 120), sound, null);
		final MovieDecoders phone = MovieActivity.decoders;
		MovieActivity.decoders = new FrameDecoders();
		try {
			final MovieActivity activity = Robolectric.buildActivity(MovieActivity.class,
					MovieActivity.intent(RuntimeEnvironment.getApplication(), Collections.singletonList(intro))).setup()
					.get();
			final ImageView pictures = (ImageView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
					.getChildAt(0)).getChildAt(0);
			// Ten frames a second: each picture is up for 100 ms.
			for (final int grey : new int[] { 40, 80, 120 }) {
				// The red channel at pixel (1,1) must equal the byte stored for that frame.
				assertEquals(grey, Color.red(((BitmapDrawable) pictures.getDrawable()).getBitmap().getPixel(1, 1)));
				assertFalse(activity.isFinishing());
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			// At 300 ms the third picture has had its time but the sound still runs; only the
			// extra 100 ms, up to 400 ms, ends the movie.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertTrue(activity.isFinishing());
		}
		finally {
			MovieActivity.decoders = phone;
		}
	}

	/** A dropped frame keeps the pictures after it on time; a silent movie ends after its last one. */
	@Test
	public void aPictureAfterAnEmptyFrameComesAtItsTimeAndASilentMovieEndsAfterItsLastPicture() throws Exception {
		// Frames fall at 0, 100, 200 and 300 ms and the third is empty; with no sound file, the
		// pictures alone set the length.
		final Movie silent = new Movie("silent", avi(40, 80, -1, 120), null, null);
		final MovieDecoders phone = MovieActivity.decoders;
		MovieActivity.decoders = new FrameDecoders();
		try {
			final MovieActivity activity = Robolectric.buildActivity(MovieActivity.class,
					MovieActivity.intent(RuntimeEnvironment.getApplication(), Collections.singletonList(silent))).setup()
					.get();
			final ImageView pictures = (ImageView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
					.getChildAt(0)).getChildAt(0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// At 200 ms the empty frame is due, and the second picture stays up rather than being
			// cleared.
			assertEquals(80, Color.red(((BitmapDrawable) pictures.getDrawable()).getBitmap().getPixel(1, 1)));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// At 300 ms the fourth frame shows at its own time, not delayed by the empty one.
			assertEquals(120, Color.red(((BitmapDrawable) pictures.getDrawable()).getBitmap().getPixel(1, 1)));
			assertFalse(activity.isFinishing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertTrue(activity.isFinishing());
		}
		finally {
			MovieActivity.decoders = phone;
		}
	}

	/** An AVI of 2 x 2 pictures, ten frames a second, whose frames are one byte each; -1 is an empty chunk. */
	private File avi(final int... frames) throws Exception {
		// The headers before the frame chunks take 160 bytes, which leaves 96 of the 256 for
		// ten-byte chunks, so more than nine frames overflow the buffer.
		final ByteBuffer avi = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		avi.put(fourcc("RIFF")).putInt(0).put(fourcc("AVI "));
		// Each LIST size counts its four-byte type plus its contents: 116 is strl plus the 64-byte
		// strh and 48-byte strf chunks, and 128 is hdrl plus the 124-byte strl list.
		avi.put(fourcc("LIST")).putInt(128).put(fourcc("hdrl")).put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
		// The stream header: type, handler, flags, priority, initial frames, scale, rate, start, length.
		avi.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("TEST")).putInt(0).putInt(0).putInt(0)
				.putInt(1).putInt(10).putInt(0).putInt(frames.length).position(avi.position() + 20);
		// The 20 bytes skipped here, and those in the stream header, stay zero from allocate.
		avi.put(fourcc("strf")).putInt(40).putInt(40).putInt(2).putInt(2).putShort((short) 1).putShort((short) 12)
				.put(fourcc("TEST")).position(avi.position() + 20);
		avi.put(fourcc("LIST")).putInt(4 + (10 * frames.length)).put(fourcc("movi"));
		for (final int frame : frames) {
			avi.put(fourcc("00dc")).putInt(frame < 0 ? 0 : 1);
			if (frame >= 0) {
				// A zero byte follows the one-byte frame because RIFF chunks are padded to an even
				// length.
				avi.put((byte) frame).put((byte) 0);
			}
		}
		// The RIFF size, left at 0 until now, excludes the eight bytes of its own id and size
		// field.
		avi.putInt(4, avi.position() - 8);
		final File file = this.temp.newFile("intro_640.avi");
		Files.write(file.toPath(), Arrays.copyOf(avi.array(), avi.position()));
		return file;
	}

	private static byte[] fourcc(final String code) {
		return code.getBytes(StandardCharsets.US_ASCII);
	}
}
