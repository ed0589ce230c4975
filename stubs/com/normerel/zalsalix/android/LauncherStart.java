/*
 * Prints the visible views of the activity that is shown. It first waits up to 400 steps of 25 ms
 * (about 10 s), each advancing the main looper, for the launcher to leave its preparation page. A
 * view with a content description prints as that description alone, without its children.
 */
package com.normerel.zalsalix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import com.normerel.zalsalix.stubs.ShadowAndroidGraphics;

/**
 * The launcher app's start on this machine: Robolectric stands in for the phone (with its shared
 * storage), and ShadowAndroidGraphics for its GPU check; nothing is drawn. The zalsalix.ini named by -Dzalsalix.ini (whose
 * [DataSources] names the game data folder) is put where the app keeps it, the launcher is started
 * as from its icon, and what its first page shows is printed, one line a text or a described
 * control ([...], * when selected).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class LauncherStart {
	@Test
	public void start() throws Exception {
		// The phone's shared storage.
		ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("storage").toPath());
		final String ini = System.getProperty("zalsalix.ini");
		if (ini != null) {
			final File target = SkinCache.iniFile(RuntimeEnvironment.getApplication());
			target.getParentFile().mkdirs();
			Files.copy(new File(ini).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		final ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class)
				.create();
		final LauncherActivity launcher = controller.get();
		Activity shown = launcher;
		if (launcher.isFinishing()) {
			// Without game data the data setup comes first.
			final Intent next = shadowOf(launcher).getNextStartedActivity();
			shown = Robolectric.buildActivity(DataFolderActivity.class, next).setup().get();
		} else {
			controller.start().postCreate(null).resume().visible();
		}
		for (int i = 0; i < 400 && launcher.shown == LauncherActivity.PAGE_PREP && !launcher.isFinishing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		System.out.println(shown.getClass().getSimpleName() + ":");
		print(shown.getWindow().getDecorView());
	}

	private static void print(final View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		final CharSequence description = view.getContentDescription();
		if (description != null && description.length() > 0) {
			System.out.println("[" + description + "]" + (view.isSelected() ? " *" : ""));
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
