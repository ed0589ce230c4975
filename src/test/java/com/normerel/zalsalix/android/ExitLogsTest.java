/*
 * Records the exit history twice. The first call finds none. Then a crash exit for this package is
 * added to the shadow ActivityManager. After the second call a summary must exist.
 */
package com.normerel.zalsalix.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** What ended the previous run is noted on the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExitLogsTest {

	@Test
	public void theFirstCrashAfterAFreshInstallIsNoted() {
		final Application app = RuntimeEnvironment.getApplication();
		// The first start finds no exit history.
		ExitLogs.recordQuietly(app);
		// The exit is added only after the first record, so the second call is the first to see
		// it. Its process name matches the package and its time is 1000 ms.
		shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder
				.newBuilder().setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_CRASH)
				.setTimestamp(1_000L).build());
		ExitLogs.recordQuietly(app);
		// Only the summary's presence is checked, not its text.
		assertNotNull(ExitLogs.lastSummary(app));
	}
}
