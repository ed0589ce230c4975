package com.normerel.zalsalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.normerel.zalsalix.launcher.GameResult;

/** Issue 10, job 1: profiles are created, renamed, switched and deleted, with their folders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfilesTest {

	@Test
	public void createRenameSwitchAndDelete() {
		final Context context = RuntimeEnvironment.getApplication();
		final Profiles profiles = new Profiles(context, context.getSharedPreferences("launcher", Context.MODE_PRIVATE));
		profiles.create("Ann", 3, true);
		profiles.create("Bob", 1, false);
		assertEquals("Ann", profiles.current());
		final GameResult won = new GameResult();
		won.result = "victory";
		won.source = "custom";
		won.profile = "Ann";
		won.map = "Maps\\(2)Bridge.w3x";
		profiles.recordMatch(won, 0);
		assertTrue(profiles.folder("Ann").isDirectory());

		assertTrue(profiles.rename("Ann", " Cat "));
		assertEquals("Cat", profiles.current());
		assertEquals(Arrays.asList("Cat", "Bob"), profiles.names());
		assertFalse(profiles.folder("Ann").exists());
		assertEquals(1, profiles.matches("Cat").size());
		assertEquals(3, profiles.portrait("Cat"));

		profiles.delete("Cat");
		assertEquals("Bob", profiles.current());
		assertFalse(profiles.folder("Cat").exists());
		assertTrue(com.normerel.zalsalix.launcher.Profiles.retired(Profiles.saves(context), "Cat"));
		profiles.delete("Bob");
		assertEquals(Collections.singletonList("Bob"), profiles.names());
	}
}
