package com.normerel.zalsalix.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.view.Surface;
import android.view.WindowInsetsController;

import java.util.List;

/**
 * Call sites for platform APIs newer than <code>minSdk</code>, kept in their own class so they are
 * only loaded where the caller has checked the API level.
 */
public abstract class ApiHelpers
{

	/**
	 * Needs API 30. Pid 0 asks for every process of the package, and at most 8 records are
	 * returned, the same as LOOK_BACK.
	 */
	public static List<ApplicationExitInfo> exitReasons(ActivityManager manager, String packageName) {
		return manager.getHistoricalProcessExitReasons(packageName, 0, 8);
	}

	/**
	 * Needs API 30.
	 */
	public static void setFrameRate(Surface surface, float frameRate) {
		surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
	}

	/**
	 * Needs API 30.
	 */
	public static void setSystemBarsBehavior(WindowInsetsController controller) {
		controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}
}
