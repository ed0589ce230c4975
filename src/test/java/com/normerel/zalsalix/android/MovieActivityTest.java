package com.normerel.zalsalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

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

/** The movies play one after the other, a tap skips one, and the activity ends after the last. */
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
		Files.write(captions.toPath(), "1\n00:00:00,000 --> 00:00:05,000\nHello\n".getBytes(StandardCharsets.UTF_8));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		final Movie intro = new Movie("intro", null, sound, captions);
		final Movie silent = new Movie("silent", null, new File(this.temp.getRoot(), "missing.ogg"), null);
		final ActivityController<MovieActivity> controller = Robolectric.buildActivity(MovieActivity.class,
				MovieActivity.intent(app, Arrays.asList(intro, intro, silent))).setup();
		final MovieActivity activity = controller.get();
		assertFalse(activity.isFinishing());
		final long now = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertFalse(activity.isFinishing());
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
