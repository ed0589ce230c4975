/*
 * Acquires the session lock twice and releases it twice on one AndroidLanNetwork. Only the first
 * acquire starts the session service, and the CPU wake lock stays held until the second release.
 * The service is run from the intent that was recorded, so its foreground notification can be
 * read. The last release stops the service, so holds are counted rather than simply on or off.
 */
package com.normerel.zalsalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * A LAN session holds the Wi-Fi and CPU locks and runs the session service in the foreground until
 * its last hold is released.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanSessionLockTest {

	@Test
	public void sessionHoldsKeepTheServiceAndLocksUntilTheLastRelease() {
		final Application app = RuntimeEnvironment.getApplication();
		final AndroidLanNetwork network = new AndroidLanNetwork(app);
		network.acquireSessionLock();
		network.acquireSessionLock();
		// Removes the recorded start. The null check after it shows the second acquire started
		// nothing more.
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LanSessionService.class.getName(), started.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		// The most recent wake lock the shadow PowerManager saw, which is the one the first
		// acquire took.
		final PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
		assertTrue(cpu.isHeld());

		// Runs create and onStartCommand with flags 0 and start id 1 on the recorded intent, which
		// puts the service in the foreground.
		final LanSessionService service = Robolectric.buildService(LanSessionService.class, started).create()
				.startCommand(0, 1).get();
		final Notification shown = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.lan_notification_text),
				shown.extras.getString(Notification.EXTRA_TEXT));

		network.releaseSessionLock();
		// One release against two holds leaves the lock held.
		assertTrue(cpu.isHeld());
		network.releaseSessionLock();
		assertFalse(cpu.isHeld());
		// The final release also stops the service that the first acquire started.
		assertEquals(LanSessionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
