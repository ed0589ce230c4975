/*
 * Builds launcher Profiles on the app's "launcher" shared preferences and checks what each
 * operation leaves behind: the current profile, the order of names, the folders, the match list
 * and the portrait. The first test takes one profile through create, rename and delete. The second
 * records games as the launcher does, record before recordMatch, and checks that each game counts
 * once and that an older stats file is taken over.
 */
package com.normerel.zalsalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.normerel.zalsalix.launcher.GameResult;

/** Profiles are created, renamed, switched and deleted, with their folders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfilesTest {

	@Test
	public void createRenameSwitchAndDelete() {
		final Context context = RuntimeEnvironment.getApplication();
		final Profiles profiles = new Profiles(context, context.getSharedPreferences("launcher", Context.MODE_PRIVATE));
		// Ann is created first and made current; the 3 comes back as her portrait after the
		// rename.
		profiles.create("Ann", 3, true);
		profiles.create("Bob", 1, false);
		assertEquals("Ann", profiles.current());
		final GameResult won = new GameResult();
		won.result = "victory";
		won.source = "custom";
		won.profile = "Ann";
		won.map = "Maps\\(2)Bridge.w3x";
		// A logged match gives the rename below a match list to carry over along with the folder.
		profiles.recordMatch(won, 0);
		assertTrue(profiles.folder("Ann").isDirectory());

		// The new name is trimmed, the current profile follows it, and it keeps Ann's place ahead
		// of Bob.
		assertTrue(profiles.rename("Ann", " Cat "));
		assertEquals("Cat", profiles.current());
		assertEquals(Arrays.asList("Cat", "Bob"), profiles.names());
		assertFalse(profiles.folder("Ann").exists());
		assertEquals(1, profiles.matches("Cat").size());
		assertEquals(3, profiles.portrait("Cat"));

		profiles.delete("Cat");
		assertEquals("Bob", profiles.current());
		assertFalse(profiles.folder("Cat").exists());
		// The deleted name is also marked retired in the launcher's saves folder.
		assertTrue(com.normerel.zalsalix.launcher.Profiles.retired(Profiles.saves(context), "Cat"));
		profiles.delete("Bob");
		// Deleting the only remaining profile leaves it in place.
		assertEquals(Collections.singletonList("Bob"), profiles.names());
	}

	/**
	 * The launcher writes a custom game to the old statistics and then to the match
	 * log; the game is one entry with its score, and statistics from before the log are taken over once.
	 */
	@Test
	public void aReturnedGameIsOneEntryInTheMatchList() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final Profiles profiles = new Profiles(context, context.getSharedPreferences("launcher", Context.MODE_PRIVATE));
		profiles.create("P", 0, true);
		profiles.create("Q", 0, false);
		profiles.folder("Q").mkdirs();
		// Before any match is logged, Q gets a one-line stats file holding a defeat.
		Files.write(new File(profiles.folder("Q"), "stats").toPath(), "1000\tdefeat\t1\n".getBytes(StandardCharsets.UTF_8));
		for (final String name : new String[] { "P", "Q" }) {
			final GameResult won = new GameResult();
			won.result = "victory";
			won.source = "custom";
			won.profile = name;
			won.score = new GameResult.Score();
			won.score.totalScore = 1234;
			profiles.record(name, won.result, 0);
			profiles.recordMatch(won, 0);
		}
		// P's game is a single entry, although both record and recordMatch saw it.
		assertEquals(1, profiles.matches("P").size());
		assertEquals(1234, profiles.matches("P").get(0).totalScore);
		assertEquals(2, profiles.matches("Q").size());
		// Q's list holds the taken-over defeat first and the new game after it.
		assertTrue(profiles.matches("Q").get(0).legacy());
	}
}
