/*
 * Runs one shared GameImportRunner, kept in a static field and created lazily by runner(context),
 * from a foreground service. onCreate shows the notification, takes a partial wake lock and posts
 * tick on the main looper. Each tick feeds battery readings to the runner, advances it, refreshes
 * the notification and posts itself again a second later. Once no runner exists or it is no longer
 * busy, tick removes the notification and stops the service, and onDestroy drops the pending tick
 * and releases the lock. A system timeout cancels the import and stops the service.
 */
package com.normerel.zalsalix.android;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.normerel.zalsalix.BuildInfo;
import com.normerel.zalsalix.launcher.GameImport;
import com.normerel.zalsalix.launcher.GameImportRunner;
import com.normerel.zalsalix.launcher.PackerBackend;

import java.io.File;
import java.util.Locale;

/**
 * The import, as a foreground service.
 *
 * <p>While the import is busy, it holds a partial wake lock, shows the progress in a notification, and feeds the
 * import the battery readings once a second.</p>
 */
public final class GameImportService extends Service {
	private static final String CHANNEL = "game-import";
	/**
	 * Every startForeground call uses this same ID, so each call replaces the one notification
	 * instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 6113;
	private static final long TICK_MILLIS = 1000;

	/** The one import. */
	private static GameImportRunner runner;

	/**
	 * Bound to the main looper, so ticks run on the main thread between lifecycle callbacks and
	 * never race with onDestroy.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private PowerManager.WakeLock wakeLock;

	private Notification.Builder notification;

	/**
	 * Kept in a field so that postDelayed and removeCallbacks see the same Runnable; a fresh
	 * method reference would not match and could not be removed.
	 */
	private final Runnable tick = this::tick;

	public GameImportService() {
		super();
	}

	/** The import, or {@code null} when there hasn't been one. */
	public static synchronized GameImportRunner existing() {
		return runner;
	}

	/**
	 * Available system memory in bytes; the runner gets it through a supplier, so each read is
	 * current.
	 */
	public static @IntRange(from = 0) long freeMemory(@NonNull final Context context) {
		final ActivityManager activityManager = context.getSystemService(ActivityManager.class);

		final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		return memoryInfo.availMem;
	}

	/** The import, creating it on the first call. */
	public static synchronized @NonNull GameImportRunner runner(@NonNull final Context context) {
		if (GameImportService.runner == null) {
			// The runner and its lambdas outlive any caller, so they hold the application context
			// rather than an activity.
			final Context application = context.getApplicationContext();
			GameImportService.runner = new GameImportRunner(new GameImport(true),
					new PackerBackend("Zalsalix launcher " + BuildInfo.current().getVersionName()),
					new File(EngineResources.appFolder(application), "data"), () -> freeMemory(application),
					root -> SkinCache.invalidateAll(application));
		}

		return GameImportService.runner;
	}

	private void showNotification() {
		final Context context = getApplicationContext();
		final NotificationManager notifications = getSystemService(NotificationManager.class);

		if (this.notification == null) {
			notifications.createNotificationChannel(new NotificationChannel(GameImportService.CHANNEL,
					context.getString(R.string.import_channel_name), NotificationManager.IMPORTANCE_LOW));

			// Opens the screen the import can be followed on
			final PendingIntent open = PendingIntent.getActivity(this, 0,
					new Intent(this, DataFolderActivity.class).putExtra("openLauncher", true)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			// Built up front, so that the tick only updates it
			this.notification = new Notification.Builder(this, GameImportService.CHANNEL)
					.setSmallIcon(R.drawable.ic_folder)
					.setContentTitle(context.getString(R.string.import_notification_title)).setContentIntent(open)
					.setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_PROGRESS);
		}

		final GameImportRunner runner = existing();
		final GameImport.Progress progress = runner == null ? null : runner.flow.progress();
		// Progress is scaled to thousandths; a fraction of 0.4567 gives 457, which the status
		// below shows as 457 / 10 = 45%.
		final int completed = progress == null ? 0 : (int) Math.round(progress.fraction * 1000.0);
		final boolean paused = runner != null && runner.flow.phase() == GameImport.Phase.PAUSED;

		final String status;
		if (paused) {
			status = context.getString(runner.flow.pause() == GameImport.Pause.HOT ? R.string.import_paused_hot
					: R.string.import_paused_battery);
		}
		else {
			status = String.format(Locale.ROOT, "%d%%", Integer.valueOf(completed / 10));
		}

		// With no progress known yet, the bar is indeterminate.
		this.notification.setProgress(1000, completed, progress == null).setContentText(status);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// From Android 14 on, a foreground service has to state its type
			startForeground(GameImportService.NOTIFICATION_ID, this.notification.build(),
					ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		}
		else {
			startForeground(GameImportService.NOTIFICATION_ID, this.notification.build());
		}
	}

	/** Starts (or tells again) the import's service. */
	public static void start(@NonNull final Context context) {
		// The system expects startForeground soon after this; onCreate and onStartCommand both
		// call it through showNotification.
		context.startForegroundService(new Intent(context, GameImportService.class));
	}

	/**
	 * Feeds the import what it cannot measure for itself, and lets it run; stops the service once the import is no
	 * longer busy.
	 */
	private void tick() {
		final GameImportRunner runner = existing();
		if ((runner == null) || !runner.flow.busy()) {
			// Also removes the notification, so a finished import leaves nothing ongoing behind.
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf();
			return;
		}

		// With a null receiver, this returns the last sticky battery broadcast without registering
		// anything.
		final Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			final int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
			final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// Temperature comes in tenths of a degree, so 315 gives 31.5; a level of 45 on a scale
			// of 100 gives 45. Missing values become NaN or -1.
			runner.device(temperature == Integer.MIN_VALUE ? Float.NaN : temperature / 10F,
					battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0,
					(level < 0) || (scale <= 0) ? -1 : level * 100 / scale);
		}

		// The readings are handed over before the runner steps, and the notification is drawn
		// after it, so both reflect this tick.
		runner.tick();
		showNotification();
		this.handler.postDelayed(this.tick, GameImportService.TICK_MILLIS);
	}

	/** Handles the case where the service has used up its time: the import is cancelled. */
	private void timedOut() {
		final GameImportRunner runner = existing();
		if (runner != null) {
			runner.flow.log("service time used up");
			runner.cancel();
		}

		// onDestroy then stops the ticks and releases the wake lock.
		stopSelf();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		showNotification();

		final PowerManager power = getSystemService(PowerManager.class);
		this.wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalsalix:game-import");
		// Not reference counted, so the single release in onDestroy frees it however often it was
		// acquired.
		this.wakeLock.setReferenceCounted(false);
		this.wakeLock.acquire();

		this.handler.post(this.tick);
	}

	@Override
	public void onDestroy() {
		this.handler.removeCallbacks(this.tick);
		if ((this.wakeLock != null) && this.wakeLock.isHeld()) {
			this.wakeLock.release();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		showNotification();

		// Not restarted once killed
		return START_NOT_STICKY;
	}

	/**
	 * Android 14 calls this form, and later versions call the two-argument form; both end in
	 * timedOut.
	 */
	@RequiresApi(api = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
	@Override
	public void onTimeout(final int startId) {
		timedOut();
	}

	@RequiresApi(api = Build.VERSION_CODES.VANILLA_ICE_CREAM)
	@Override
	public void onTimeout(final int startId, final int reason) {
		timedOut();
	}
}
