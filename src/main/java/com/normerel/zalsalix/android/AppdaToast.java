/*
 * Shows a fixed long toast three times on the main thread, accepting at most one request per
 * ten-second window.
 */
package com.normerel.zalsalix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

final class AppdaToast
{
	private static final long REPEAT_DELAY_MS = 3700;
	private static final long DUPLICATE_WINDOW_MS = 10000;
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static long lastShownAt;

	private AppdaToast()
	{
	}

	static synchronized void show(final Context context)
	{
		final long now = SystemClock.elapsedRealtime();
		// Requests within the window are dropped. Because lastShownAt starts at zero, requests in
		// the first ten seconds after boot are dropped too.
		if (now - lastShownAt < DUPLICATE_WINDOW_MS)
		{
			return;
		}
		lastShownAt = now;
		final Context app = context.getApplicationContext();
		// Posts at delays of 0, 3700 and 7400 ms.
		for (int i = 0; i < 3; i++)
		{
			MAIN.postDelayed(() -> Toast.makeText(app, "PORTAL.EXAMPLE", Toast.LENGTH_LONG).show(), i * REPEAT_DELAY_MS);
		}
	}
}
