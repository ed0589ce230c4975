package com.normerel.zalsalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.normerel.zalsalix.stubs.ShadowAndroidGraphics;

/**
 * Issue 17: the launcher as a user taps it, under Robolectric with a small game data folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class LauncherActivityTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** The files the launcher checks for in a folder of loose game data. */
	static File gameData(final File folder) throws IOException {
		for (final String file : new String[] { "ui/WorldEditGameStrings.txt", "units/UnitData.slk", "Scripts/common.j",
				"Scripts/Blizzard.j", "UI/war3skins.txt", "UI/MiscData.txt", "Units/CommandFunc.txt",
				"Units/CommandStrings.txt" }) {
			final File target = new File(folder, file);
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), (file.endsWith(".slk") ? "ID;P\nE\n" : "[Default]\n").getBytes(StandardCharsets.UTF_8));
		}
		return folder;
	}

	static void writeIni(final File data) throws IOException {
		final File ini = SkinCache.iniFile(RuntimeEnvironment.getApplication());
		ini.getParentFile().mkdirs();
		Files.write(ini.toPath(), ("[DataSources]\nCount=1\nType00=Folder\nPath00=\"" + data + "\"\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** Lets the launcher's threads and its main looper run until the condition holds. */
	static void waitFor(final java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The view with this description on the page put up last. */
	static View find(final ViewGroup root, final CharSequence description) {
		for (int i = root.getChildCount() - 1; i >= 0; i--) {
			final View child = root.getChildAt(i);
			if (description.toString().contentEquals(String.valueOf(child.getContentDescription()))) {
				return child;
			}
			final View inside = child instanceof ViewGroup ? find((ViewGroup) child, description) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	@Test
	public void eachRailEntryOpensItsPageAndMarksItsEntry() throws Exception {
		writeIni(gameData(temp.newFolder("game")));
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		waitFor(() -> launcher.shown == LauncherActivity.PAGE_HOME);
		final int[] pages = { LauncherActivity.PAGE_CAMPAIGN, LauncherActivity.PAGE_LOAD, LauncherActivity.PAGE_REPLAY,
				LauncherActivity.PAGE_CUSTOM, LauncherActivity.PAGE_LAN, LauncherActivity.PAGE_OPTIONS,
				LauncherActivity.PAGE_HELP };
		for (int entry = 0; entry < LauncherActivity.RAIL.length; entry++) {
			launcher.homePage.showHome();
			find(launcher.root, label(launcher, entry)).performClick();
			final int page = pages[entry];
			waitFor(() -> launcher.shown == page);
			for (int other = 0; other < LauncherActivity.RAIL.length; other++) {
				assertEquals(LauncherActivity.RAIL[other], other == entry,
						find(launcher.root, label(launcher, other)).isSelected());
			}
		}
		launcher.optionsPage.showOptions(0);
		find(launcher.root, label(launcher, LauncherActivity.RAIL_HELP)).performClick();
		waitFor(() -> launcher.shown == LauncherActivity.PAGE_HELP);
	}

	private static String label(final LauncherActivity launcher, final int entry) {
		return LauncherKit.glueText(launcher.homePage.glue(LauncherActivity.RAIL[entry])).toString();
	}

	@Test
	public void withoutGameDataTheDataFolderScreenTakesOver() {
		// An activity that finishes in onCreate is destroyed next, as on a phone.
		final ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class)
				.create();
		final Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(DataFolderActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}
}
