/*
 * Fetches the single newest exit record; a null package means the calling app's own.
 */
package com.normerel.zalsalix.android;

import android.app.ActivityManager;

import java.util.List;

public abstract class LatestExitReasons
{
	public static List latest(ActivityManager activities) {
		return activities.getHistoricalProcessExitReasons(null, 0, 1);
	}
}
