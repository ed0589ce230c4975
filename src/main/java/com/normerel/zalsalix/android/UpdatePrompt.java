/*
 * Runs a full-screen update page before the launcher. The static pending method starts one
 * background release query per process. An instance built by show then polls the shared static
 * fields every 150 ms on the main thread and renders the matching title, detail, progress bar and
 * up to three buttons. Button actions move the shared state through offer, download, signature
 * check, install permission and a package-installer session. Worker threads write their results
 * back into the same static fields that the poll reads. Install results arrive as a broadcast to a
 * receiver registered in show and removed in detach, and finish ends the page by marking it done,
 * stopping the poll and running the proceed callback.
 */
package com.normerel.zalsalix.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normerel.zalsalix.BuildInfo;
import com.normerel.zalsalix.launcher.LauncherText;
import com.normerel.zalsalix.launcher.SkinArt;
import com.normerel.zalsalix.launcher.SkinChoice;
import com.normerel.zalsalix.launcher.UpdateCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The walled launcher page for updates. It looks for a new release before the
 * launcher shows itself and it never lets the launcher reach the engine while
 * an update is being offered, downloaded or installed.
 */
final class UpdatePrompt {
	/**
	 * Action of the broadcast that the installer session reports to; the intent is limited to this
	 * package, and the receiver filters on this action alone.
	 */
	private static final String ACTION_RESULT = "com.normerel.zalsalix.android.UPDATE_RESULT";
	private static final String PROJECT_PAGE = "https://updates.example/zalsalix";
	private static final int CHECK_TIMEOUT_MILLIS = 2000;
	/**
	 * With a 2000 ms query timeout, poll waits 2200 ms before it treats the check as timed out,
	 * which gives the worker 200 ms to publish its result.
	 */
	private static final long CHECK_WAIT_MILLIS = CHECK_TIMEOUT_MILLIS + 200;
	/**
	 * The value of this intent extra is copied into a system property only in debuggable builds;
	 * see pending.
	 */
	static final String EXTRA_FAKE_UPDATE = "fakeUpdate";
	private static final long POLL_MILLIS = 150L;
	private static final String TAG = "Zalsalix";

	/**
	 * Static, so the query runs once per process even when the activity and this page are
	 * recreated; it is read and written under LOCK in pending.
	 */
	private static boolean started;
	/**
	 * Wall-clock start of the query, which poll compares against CHECK_WAIT_MILLIS.
	 */
	private static long startedAt;
	private static final Object LOCK = new Object();

	/**
	 * The check thread writes release before the volatile checked flag, so a main-thread reader
	 * that sees checked true also sees the finished release, which may be null.
	 */
	private static volatile UpdateCheck.Release release;
	private static volatile boolean checked;
	/**
	 * Static so a new instance resumes the same step; written by the main thread and by the
	 * download and install threads.
	 */
	private static volatile State state = State.CHECKING;
	/**
	 * downloading blocks a second download while one runs; cancelled is read by the progress
	 * callback of the running download.
	 */
	private static volatile boolean downloading;
	private static volatile boolean cancelled;
	/**
	 * Bytes received so far; poll re-renders whenever this differs from shownBytes, which is how
	 * download progress reaches the screen.
	 */
	private static volatile long bytes;
	/**
	 * File of the last finished download, used by install and openApk.
	 */
	private static File apk;
	/**
	 * Message shown on the FAILED and REJECTED pages.
	 */
	private static volatile String problem;
	private static final int RED = 0xFFE29A9A;

	/**
	 * render maps each step to its texts and buttons; pending returns false once the step is DONE.
	 */
	private enum State {
		CHECKING, OFFER, DOWNLOADING, PERMISSION, MANUAL, FAILED, REJECTED, INSTALLING, DONE
	}

	private final Activity activity;
	/**
	 * Runs once finish has stopped the page, so the launcher can continue.
	 */
	private final Runnable proceed;

	/**
	 * Posts poll back onto the main thread, where every view update takes place.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable poll = this::poll;
	/**
	 * Forwards installer session results to onInstallResult; attach registers it and detach
	 * removes it.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onInstallResult(intent);
		}
	};

	private FrameLayout root;
	private TextView title;
	private TextView detail;
	private TextView link;
	private TextView first;
	private TextView second;
	private TextView third;
	private ProgressBar progressBar;

	/**
	 * Design-scale factor and layout mode, both fixed in show before build, px or text use them.
	 */
	private float scale;
	private boolean tablet;
	private SkinCache.Art art;
	private int gold;
	private int text;
	private int textDim;
	private int line;

	/**
	 * What render last drew; shown is cleared in show and shownBytes starts at -1, so the first
	 * poll always renders.
	 */
	private State shown;
	private long shownBytes = -1;
	private boolean receiving;
	/**
	 * Set by leaving and consumed by closeInstalling.
	 */
	private boolean leftInstalling;

	public UpdatePrompt(final Activity activity, final Runnable proceed) {
		this.activity = activity;
		this.proceed = proceed;
	}

	/**
	 * Must run before poll, because poll and render use the views and colours set up here.
	 */
	public void show() {
		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		final float longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		final float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		// A 2960 by 1848 screen has a ratio of about 1.6, below 1.9, so it counts as a tablet; a
		// 2400 by 1080 phone gives about 2.22 and uses the phone design.
		this.tablet = longSide / shortSide < 1.9f;
		final float designWidth = this.tablet ? 2960f : 1600f;
		final float designHeight = this.tablet ? 1848f : 720f;
		// The smaller of the two ratios lets the whole design fit: a 2400 by 1080 phone gives
		// min(1.5, 1.5) = 1.5, so px(40) becomes 60 pixels.
		this.scale = Math.min(longSide / designWidth, shortSide / designHeight);

		this.art = loadArt();
		// The palette depends on whether skin art loaded and, if it did, whether it is the
		// reforged kind.
		final SkinArt.Palette palette = SkinArt.Palette.of(this.art != null && this.art.reforged());
		this.gold = palette.gold;
		this.text = palette.text;
		this.textDim = palette.text2;
		this.line = palette.line;

		this.root = build(longSide);
		this.activity.setContentView(this.root);
		hideSystemBars();
		attach();
		// Clearing shown forces the first poll to render even if the shared state has not changed
		// since an earlier instance drew it.
		this.shown = null;
		poll();
	}

	/**
	 * Builds a radial background with a centred framed panel that holds the title, detail, link,
	 * progress bar and a row of three buttons; every size goes through px, so the layout follows
	 * the design scale.
	 */
	private FrameLayout build(final float longSide) {
		final FrameLayout result = new FrameLayout(this.activity);
		final GradientDrawable background = new GradientDrawable();
		background.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		background.setColors(new int[] {0xFF121A3A, 0xFF070A18, 0xFF030409});
		background.setGradientRadius(longSide * 0.75f);
		background.setGradientCenter(0.5f, 0.3f);
		result.setBackground(background);

		final LinearLayout panel = new LinearLayout(this.activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		final float border = px(this.tablet ? 40 : 28);
		// Art bitmaps are passed as null when no skin art is loaded; the chain also sets a
		// fallback fill colour and the palette line colour.
		panel.setBackground(new LauncherKit.FrameDrawable(this.art == null ? null : this.art.bitmap("dialog-border.9.png"), border)
				.tiled(this.art == null ? null : this.art.bitmap("dialog-background.png"), px(this.tablet ? 256 : 128))
				.fillInset(border * 0.4f).fallback(0xEB03040A).line(this.line));
		panel.setPadding(px(this.tablet ? 96 : 40), px(this.tablet ? 72 : 28), px(this.tablet ? 96 : 40),
				px(this.tablet ? 72 : 28));
		result.addView(panel, new FrameLayout.LayoutParams(px(this.tablet ? 1840 : 1568),
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		this.title = text(this.tablet ? 60 : 40, this.gold, Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		this.title.setLetterSpacing(0.06f);
		panel.addView(this.title);

		this.detail = text(this.tablet ? 38 : 26, this.text, Typeface.SANS_SERIF);
		this.detail.setLineSpacing(0, 1.15f);
		final LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		detailParams.topMargin = px(this.tablet ? 40 : 18);
		panel.addView(this.detail, detailParams);

		this.link = text(this.tablet ? 38 : 26, this.gold, Typeface.SANS_SERIF);
		// Shows the project page address without its scheme; a click opens the full address.
		this.link.setText(PROJECT_PAGE.replaceFirst("^https://", ""));
		this.link.setPaintFlags(this.link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		this.link.setOnClickListener(view -> open(PROJECT_PAGE));
		final LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linkParams.topMargin = px(this.tablet ? 28 : 14);
		linkParams.gravity = Gravity.CENTER_HORIZONTAL;
		panel.addView(this.link, linkParams);

		this.progressBar = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleHorizontal);
		// The range 0 to 1000 lets render show progress in tenths of a percent; see the
		// DOWNLOADING case.
		this.progressBar.setMax(1000);
		this.progressBar.setProgressTintList(ColorStateList.valueOf(this.gold));
		this.progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF46412D));
		final LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.topMargin = px(this.tablet ? 28 : 14);
		panel.addView(this.progressBar, progressParams);

		final LinearLayout buttons = new LinearLayout(this.activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		final LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonsParams.topMargin = px(this.tablet ? 56 : 26);
		panel.addView(buttons, buttonsParams);
		this.first = button();
		this.second = button();
		this.third = button();
		// Each button gets zero width and weight 1, so the visible buttons share the row equally,
		// and a button set to GONE gives its share to the others.
		for (final TextView button : new TextView[] {this.first, this.second, this.third}) {
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					px(this.tablet ? 112 : 96), 1f);
			params.rightMargin = px(this.tablet ? 32 : 24);
			buttons.addView(button, params);
		}
		return result;
	}

	/**
	 * Uses the skin's GlueButton when art is loaded and otherwise a plain Button styled here;
	 * style later sets its look according to its role.
	 */
	private TextView button() {
		final float height = px(this.tablet ? 112 : 96);
		final float size = (this.tablet ? 36 : 28) * this.scale;
		if (this.art != null) {
			return new LauncherKit.GlueButton(this.activity, this.art, height, size);
		}
		final Button result = new Button(this.activity);
		result.setAllCaps(false);
		result.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		result.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		result.setLetterSpacing(0.04f);
		result.setStateListAnimator(null);
		result.setPadding(0, 0, 0, 0);
		result.setTextColor(this.gold);
		return result;
	}

	/**
	 * Every downloaded update file lives in this cache subfolder.
	 */
	private static File updateFolder(final Context context) {
		return new File(context.getCacheDir(), "update");
	}

	/**
	 * Deletes each file in the update folder whose name does not start with keep, and a null keep
	 * deletes them all; a missing folder makes listFiles return null, which ends the call.
	 */
	private static void cleanUp(final Context context, final String keep) {
		final File[] files = updateFolder(context).listFiles();
		if (files == null) {
			return;
		}
		for (final File file : files) {
			if (keep == null || !file.getName().startsWith(keep)) {
				file.delete();
			}
		}
	}

	/**
	 * Returns art only when the ini file exists and the resolved skin cache is current. Any I/O or
	 * runtime failure is logged and gives null, and the page then falls back to plain widgets and
	 * typefaces.
	 */
	private SkinCache.Art loadArt() {
		try {
			final File ini = SkinCache.iniFile(this.activity);
			if (!ini.isFile()) {
				return null;
			}
			final SharedPreferences prefs = this.activity.getSharedPreferences("launcher", Context.MODE_PRIVATE);
			final String skin = SkinChoice.resolve(prefs.getString("skin", null),
					SkinCache.hasReforged(this.activity));
			final SkinCache cache = SkinCache.forConfiguration(this.activity,
					AndroidLauncher.loadZalsalixIni(ini), skin);
			return cache == null || !cache.isCurrent() ? null : new SkinCache.Art(cache);
		} catch (final IOException | RuntimeException exception) {
			Log.w(TAG, "The launcher art is not available for the update prompt", exception);
			return null;
		}
	}

	/** Starts the one remote query. Returns true while the prompt must keep the launcher walled. */
	public static boolean pending(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences("launcher", Context.MODE_PRIVATE);
		// The checks run in a fixed order under LOCK. DONE returns false, and INSTALLING also
		// returns false after turning into DONE, so a later call goes straight through. An already
		// started check keeps the wall up, and a disabled updateCheck preference ends the page
		// without any query.
		synchronized (LOCK) {
			if (state == State.DONE) {
				return false;
			}
			if (state == State.INSTALLING) {
				state = State.DONE;
				return false;
			}
			if (started) {
				return true;
			}
			if (!prefs.getBoolean("updateCheck", true)) {
				state = State.DONE;
				return false;
			}
			started = true;
			startedAt = System.currentTimeMillis();
			final String fake = activity.getIntent().getStringExtra(EXTRA_FAKE_UPDATE);
			// The fake-update extra is passed on as a system property only when the app is
			// debuggable.
			if (fake != null && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				System.setProperty("zalsalix.fakeUpdate", fake);
			}
			// A daemon thread does not keep the process alive; it writes release before checked,
			// and poll reads both on the main thread.
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					release = UpdateCheck.fetchLatest(CHECK_TIMEOUT_MILLIS);
					checked = true;
				}
			}, "UpdateCheck");
			thread.setDaemon(true);
			thread.start();
			return true;
		}
	}

	/**
	 * An unknown release is dismissed through UpdateCheck first. DONE is set under LOCK so a later
	 * pending returns false, and the poll and receiver stop before proceed runs.
	 */
	private void finish() {
		if (release != null && release.isUnknown()) {
			UpdateCheck.dismissUnknown();
		}
		synchronized (LOCK) {
			state = State.DONE;
		}
		detach();
		proceed.run();
	}

	/**
	 * Main-thread loop that reposts itself every POLL_MILLIS until detach removes it; it stops for
	 * good once the activity is finishing.
	 */
	private void poll() {
		if (this.activity.isFinishing()) {
			return;
		}
		if (state == State.CHECKING) {
			// If there is still no answer 2200 ms after startedAt, found stays null and the
			// decision goes ahead with no release.
			final boolean timedOut = System.currentTimeMillis() - startedAt > CHECK_WAIT_MILLIS;
			if (checked || timedOut) {
				final UpdateCheck.Release found = checked ? release : null;
				final SharedPreferences prefs = this.activity.getSharedPreferences("launcher", Context.MODE_PRIVATE);
				// offers decides from the installed version name and code, the release found, the
				// stored skipped tag and whether the build is official; when it offers, only files
				// whose names start with the offered apk name stay in the folder.
				if (UpdateCheck.offers(installedVersion(this.activity), installedCode(this.activity), found,
						prefs.getString("updateSkipped", ""), BuildInfo.current().isOfficial())) {
					cleanUp(this.activity, found.apkName);
					state = State.OFFER;
				} else {
					// Only a finished check empties the update folder; after a timeout the files
					// stay where they are.
					if (checked) {
						cleanUp(this.activity, null);
					}
					finish();
					return;
				}
			}
		}

		// Permission is checked again only while the window has focus, for example after the user
		// comes back from the settings screen opened by requestPermission; once it is granted, the
		// install starts without another tap.
		if (state == State.PERMISSION && this.activity.hasWindowFocus() && canInstall()) {
			install();
		}

		// Rendering only when the state or byte count changes keeps the 150 ms loop from redrawing
		// the views on every tick.
		if (this.shown != state || this.shownBytes != bytes) {
			render();
		}
		this.handler.postDelayed(this.poll, POLL_MILLIS);
	}

	private boolean canInstall() {
		return this.activity.getPackageManager().canRequestPackageInstalls();
	}

	/**
	 * Stores the offered tag as skipped, which poll passes to offers on later checks, then leaves
	 * the page.
	 */
	private void skip() {
		this.activity.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
				.putString("updateSkipped", release.tag).apply();
		finish();
	}

	/**
	 * A second tap is ignored while a download runs. UpdateCheck.download returns null on success,
	 * and an empty string sends the page back to OFFER. Any other text becomes the FAILED message.
	 */
	private void download() {
		if (downloading) {
			return;
		}
		// Reads the release once, so the worker keeps the same target even if the static field
		// changes later.
		final UpdateCheck.Release target = UpdatePrompt.release;
		cancelled = false;
		bytes = 0;
		downloading = true;
		state = State.DOWNLOADING;
		final File destination = new File(updateFolder(this.activity), target.apkName);
		// The worker thread holds the application context rather than the activity.
		final Context context = this.activity.getApplicationContext();
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String failure = UpdateCheck.download(target, destination, new UpdateCheck.Progress() {
					@Override
					public void update(final long done, final long total) {
						bytes = done;
					}

					@Override
					public boolean cancelled() {
						return cancelled;
					}
				});
				// downloading is cleared before state changes, so Retry on the FAILED page can
				// start a new download.
				downloading = false;
				if (failure == null) {
					apk = destination;
					state = verify(context, destination);
				} else if (failure.isEmpty()) {
					state = State.OFFER;
				} else {
					problem = failure;
					state = State.FAILED;
				}
			}
		}, "UpdateDownload");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A signer mismatch deletes every update file and leads to the manual page. A file that
	 * sameSigner cannot read as this app's package is deleted and fails with the not-apk message.
	 * A match moves on to PERMISSION.
	 */
	private static State verify(final Context context, final File file) {
		try {
			if (!sameSigner(context, file)) {
				cleanUp(context, null);
				return State.MANUAL;
			}
		} catch (final RuntimeException | PackageManager.NameNotFoundException exception) {
			Log.w(TAG, "Unable to read the signatures of the update", exception);
			problem = LauncherText.get("update_error_not_apk");
			file.delete();
			return State.FAILED;
		}
		return State.PERMISSION;
	}

	/**
	 * Opens the system screen that allows this app to install packages, and poll notices the
	 * grant. If the screen cannot be started, the exception message becomes the failure.
	 */
	private void requestPermission() {
		try {
			this.activity.startActivity(
					new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
							Uri.parse("package:" + this.activity.getPackageName())));
		} catch (final RuntimeException exception) {
			Log.w(TAG, "Unable to open the install permission settings", exception);
			problem = String.valueOf(exception.getMessage());
			state = State.FAILED;
		}
	}

	/**
	 * State moves to INSTALLING before the session starts, so the next poll no longer sees
	 * PERMISSION and does not start a second install.
	 */
	private void install() {
		final Context context = this.activity.getApplicationContext();
		final File file = apk;
		state = State.INSTALLING;
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				installFrom(context, file);
			}
		}, "UpdateInstall");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Creates a full-install session for this package and streams the file in 64 KiB chunks. It
	 * then syncs the data and commits with a broadcast that reaches receiver. A failure inside the
	 * session abandons it, and the outer handler logs it and shows REJECTED with the message.
	 */
	private static void installFrom(final Context context, final File file) {
		try {
			final PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
			final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			params.setAppPackageName(context.getPackageName());
			final int id = packageInstaller.createSession(params);
			try (PackageInstaller.Session session = packageInstaller.openSession(id)) {
				try (InputStream in = new FileInputStream(file);
						OutputStream out = session.openWrite("update.apk", 0, file.length())) {
					final byte[] buffer = new byte[64 * 1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					session.fsync(out);
				}
				final Intent result = new Intent(ACTION_RESULT).setPackage(context.getPackageName());
				int flags = PendingIntent.FLAG_UPDATE_CURRENT;
				// From API 31 a PendingIntent must state its mutability; this one is mutable so
				// the installer can add its status extras to the broadcast.
				if (Build.VERSION.SDK_INT >= 31) {
					flags |= PendingIntent.FLAG_MUTABLE;
				}
				// The session id is used as the request code, so each session gets its own
				// PendingIntent.
				session.commit(PendingIntent.getBroadcast(context, id, result, flags).getIntentSender());
			} catch (final IOException | RuntimeException exception) {
				packageInstaller.abandonSession(id);
				throw exception;
			}
		} catch (final IOException | RuntimeException exception) {
			Log.w(TAG, "Unable to install the update", exception);
			problem = String.valueOf(exception.getMessage());
			state = State.REJECTED;
		}
	}

	/**
	 * A missing status counts as failure. Pending user action starts the system confirmation as a
	 * new task and waits for the next broadcast, and success keeps INSTALLING. An abort returns to
	 * OFFER unless isXiaomi matches; there it falls through to REJECTED with the status message,
	 * like any other status.
	 */
	private void onInstallResult(final Intent intent) {
		final int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
				android.content.pm.PackageInstaller.STATUS_FAILURE);
		if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
			final Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (confirm != null) {
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.activity.startActivity(confirm);
			}
			return;
		}
		if (status == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
			state = State.INSTALLING;
			return;
		}
		if (status == android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED && !isXiaomi()) {
			state = State.OFFER;
			return;
		}
		problem = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
		state = State.REJECTED;
	}

	private void openPage() {
		open(release.pageUrl);
	}

	/**
	 * A failure to start the viewer is only logged, and the page stays as it is.
	 */
	private void open(final String url) {
		try {
			this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (final RuntimeException exception) {
			Log.w(TAG, "Unable to open " + url, exception);
		}
	}

	/**
	 * Hands the downloaded file to a package viewer through a chooser, granting read access to the
	 * provider URI; without the file, or when no app can open it, the release page opens instead.
	 */
	private void openApk() {
		final File file = apk;
		if (file == null || !file.isFile()) {
			openPage();
			return;
		}
		try {
			final Intent view = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(UpdateApkProvider.uri(this.activity, file.getName()),
							"application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			this.activity.startActivity(Intent.createChooser(view, null));
		} catch (final RuntimeException exception) {
			Log.w(TAG, "Unable to open the downloaded update", exception);
			openPage();
		}
	}

	/**
	 * Stores state and bytes in shown and shownBytes first, so poll compares against what was
	 * actually drawn. Each case sets the title, the detail and the three buttons, and a zero label
	 * hides a button.
	 */
	private void render() {
		final State current = state;
		this.shown = current;
		this.shownBytes = bytes;
		final UpdateCheck.Release offered = release;
		final String size = offered == null ? "" : Formatter.formatShortFileSize(this.activity, offered.apkSize);

		this.progressBar.setVisibility(View.GONE);
		this.link.setVisibility(current == State.OFFER ? View.VISIBLE : View.GONE);
		this.title.setTextColor(this.gold);
		this.detail.setTextColor(this.text);
		switch (current) {
		case CHECKING:
		case DONE:
		default:
			// DONE and any unlisted state show the checking title with every button hidden.
			this.title.setText(R.string.update_checking);
			this.detail.setText("");
			setButton(this.first, 0, false, null);
			setButton(this.second, 0, false, null);
			setButton(this.third, 0, false, null);
			break;
		case OFFER:
			this.title.setText(R.string.update_title);
			// For an unknown release the second button becomes Continue and the third is hidden.
			if (offered.isUnknown()) {
				this.detail.setText(R.string.update_unknown);
			} else {
				// With an apk, the text depends on whether the build is official; without one, it
				// points to the release page. Each text is given the offered tag, the installed
				// version name and the formatted size.
				this.detail.setText(this.activity.getString(
						offered.hasApk()
								? BuildInfo.current().isOfficial() ? R.string.update_offer
										: R.string.update_offer_unofficial
								: R.string.update_offer_page,
						offered.tag, installedVersion(this.activity), size));
			}
			setButton(this.first, offered.hasApk() ? R.string.update_now : R.string.update_github, true,
					offered.hasApk() ? this::download : this::openPage);
			setButton(this.second, offered.isUnknown() ? R.string.update_continue : R.string.update_later, false,
					this::finish);
			setButton(this.third, offered.isUnknown() ? 0 : R.string.update_skip, false, this::skip);
			break;
		case DOWNLOADING:
			this.title.setText(this.activity.getString(R.string.update_downloading, offered.tag));
			this.detail.setText(this.activity.getString(R.string.update_progress,
					Formatter.formatShortFileSize(this.activity, bytes), size));
			this.progressBar.setVisibility(View.VISIBLE);
			// Per mille of the expected size: 3000000 of 12000000 bytes gives 3000000 * 1000 /
			// 12000000 = 250, a quarter of the bar; a size of 0 leaves the bar empty.
			this.progressBar.setProgress(offered.apkSize > 0 ? (int) (bytes * 1000 / offered.apkSize) : 0);
			// Cancel only sets the flag; the download's progress callback reads it, and the worker
			// then moves the state back.
			setButton(this.first, R.string.update_cancel, false, () -> cancelled = true);
			setButton(this.second, 0, false, null);
			setButton(this.third, 0, false, null);
			break;
		case PERMISSION:
			this.title.setText(R.string.update_permission_title);
			this.detail.setText(R.string.update_permission_detail);
			setButton(this.first, R.string.update_allow, true, this::requestPermission);
			setButton(this.second, R.string.update_later, false, this::finish);
			setButton(this.third, 0, false, null);
			break;
		case MANUAL:
			this.title.setText(R.string.update_manual_title);
			this.detail.setText(R.string.update_manual_detail);
			setButton(this.first, R.string.update_open_page, true, this::openPage);
			setButton(this.second, R.string.update_continue, false, this::finish);
			setButton(this.third, 0, false, null);
			break;
		case FAILED:
			this.title.setText(R.string.update_failed_title);
			this.title.setTextColor(RED);
			// String.valueOf turns a missing message into the text null.
			this.detail.setText(this.activity.getString(R.string.update_failed_detail, String.valueOf(problem)));
			this.detail.setTextColor(this.textDim);
			setButton(this.first, R.string.update_retry, true, this::download);
			setButton(this.second, R.string.update_continue, false, this::finish);
			setButton(this.third, 0, false, null);
			break;
		case REJECTED:
			this.title.setText(R.string.update_rejected_title);
			this.title.setTextColor(RED);
			this.detail.setText(rejectedDetail());
			this.detail.setTextColor(this.textDim);
			setButton(this.first, R.string.update_open_apk, true, this::openApk);
			setButton(this.second, R.string.update_open_page, false, this::openPage);
			setButton(this.third, R.string.update_continue, false, this::finish);
			break;
		case INSTALLING:
			this.title.setText(R.string.update_installing);
			this.detail.setText(R.string.update_installing_detail);
			setButton(this.first, 0, false, null);
			setButton(this.second, 0, false, null);
			setButton(this.third, 0, false, null);
			break;
		}
	}

	/**
	 * Joins the base text, a device-specific hint chosen by isXiaomi and the installer message;
	 * the message is left out when it is empty or the text null, which String.valueOf produces
	 * from a null exception message.
	 */
	private String rejectedDetail() {
		final StringBuilder result = new StringBuilder(this.activity.getString(R.string.update_rejected_detail));
		result.append("\n\n");
		result.append(this.activity.getString(isXiaomi() ? R.string.update_rejected_miui : R.string.update_rejected_other));
		if (problem != null && !problem.isEmpty() && !"null".equals(problem)) {
			result.append("\n\n").append(problem);
		}
		return result.toString();
	}

	/**
	 * A zero label hides the button and leaves its old listener in place; otherwise the button is
	 * shown, styled and wired to action.
	 */
	private void setButton(final TextView button, final int label, final boolean main, final Runnable action) {
		if (label == 0) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setVisibility(View.VISIBLE);
		button.setText(label);
		style(button, main);
		button.setOnClickListener(view -> action.run());
	}

	/**
	 * Skin buttons get tone 2 for the main action and 0 for the others. Plain buttons get a blue
	 * gradient when main and a dark fill otherwise, each with a stroke at least one pixel wide.
	 */
	private void style(final TextView button, final boolean main) {
		if (button instanceof LauncherKit.GlueButton) {
			final LauncherKit.GlueButton glue = (LauncherKit.GlueButton) button;
			glue.setTone(main ? 2 : 0);
			glue.setMain(main);
			return;
		}
		final GradientDrawable background;
		if (main) {
			background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] {0xFF14239A, 0xFF000039});
		} else {
			background = new GradientDrawable();
			background.setColor(0xFF05060C);
		}
		background.setStroke(line(3), main ? 0xFF2B3FBF : this.line);
		button.setBackground(background);
	}

	/**
	 * Size is in pixels and follows the design scale; the skin font replaces the given typeface
	 * when art is loaded.
	 */
	private TextView text(final float size, final int color, final Typeface typeface) {
		final TextView result = new TextView(this.activity);
		result.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * this.scale);
		result.setTextColor(color);
		result.setTypeface(this.art == null ? typeface : this.art.font());
		result.setIncludeFontPadding(false);
		return result;
	}

	/**
	 * Rounds a design length to pixels; at scale 1.5, px(28) gives 42.
	 */
	private int px(final float dp) {
		return Math.round(dp * this.scale);
	}

	/**
	 * At scale 0.1, px(3) rounds 0.3 down to 0, and the floor raises it to 1, so a stroke never
	 * disappears.
	 */
	private int line(final float dp) {
		return Math.max(1, px(dp));
	}

	/**
	 * Sticky immersive mode hides the status and navigation bars, and the layout flags keep the
	 * content full screen when they reappear.
	 */
	private void hideSystemBars() {
		this.root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Registers only once, tracked by receiving; from API 33, where the flag exists, the receiver
	 * is registered as not exported.
	 */
	private void attach() {
		if (this.receiving) {
			return;
		}
		final IntentFilter filter = new IntentFilter(ACTION_RESULT);
		if (Build.VERSION.SDK_INT >= 33) {
			this.activity.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.activity.registerReceiver(this.receiver, filter);
		}
		this.receiving = true;
	}

	/**
	 * Returns an empty string if the package info cannot be found.
	 */
	private static String installedVersion(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException exception) {
			return "";
		}
	}

	/** Prefers the code parsed from the version name and falls back to the package version code. */
	private static int installedCode(final Context context) {
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			final int parsed = UpdateCheck.versionCode(info.versionName);
			if (parsed > 0) {
				return parsed;
			}
			// getLongVersionCode exists from API 28 and is cast to int; older releases read the
			// versionCode field.
			return android.os.Build.VERSION.SDK_INT >= 28 ? (int) info.getLongVersionCode() : info.versionCode;
		} catch (final PackageManager.NameNotFoundException exception) {
			return 0;
		}
	}

	/**
	 * Removes the pending poll and unregisters the receiver at most once; an unregister that
	 * throws IllegalArgumentException is logged instead.
	 */
	public void detach() {
		this.handler.removeCallbacks(this.poll);
		if (this.receiving) {
			this.receiving = false;
			try {
				this.activity.unregisterReceiver(this.receiver);
			} catch (final IllegalArgumentException exception) {
				Log.w(TAG, "Update receiver was not registered", exception);
			}
		}
	}

	/**
	 * Records whether the state is INSTALLING at the moment of this call; closeInstalling reads
	 * the record.
	 */
	public void leaving() {
		this.leftInstalling = state == State.INSTALLING;
	}

	/**
	 * Finishes the page only when leaving recorded INSTALLING and the state still holds it; the
	 * record is cleared on every call, so a second call returns false.
	 */
	public boolean closeInstalling() {
		final boolean close = this.leftInstalling && state == State.INSTALLING;
		this.leftInstalling = false;
		if (close) {
			finish();
		}
		return close;
	}

	/**
	 * Reads the signers of the installed app and of the archive with the same flag. An unreadable
	 * archive or a different package name throws, and verify treats that as not an apk. A match
	 * needs a non-empty installed set equal to the archive's set.
	 */
	private static boolean sameSigner(final Context context, final File file) throws PackageManager.NameNotFoundException {
		final PackageManager packageManager = context.getPackageManager();
		final int flags;
		if (Build.VERSION.SDK_INT >= 28) {
			flags = PackageManager.GET_SIGNING_CERTIFICATES;
		} else {
			// GET_SIGNING_CERTIFICATES does not exist before API 28.
			flags = PackageManager.GET_SIGNATURES;
		}
		final PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), flags);
		final PackageInfo archive = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
		if (archive == null || !context.getPackageName().equals(archive.packageName)) {
			throw new IllegalArgumentException("The file is not this app's APK");
		}
		final Set<Signature> running = signers(installed);
		return !running.isEmpty() && running.equals(signers(archive));
	}

	/**
	 * From API 28 uses the current content signers in signingInfo, and before that the signatures
	 * array; missing data gives an empty set.
	 */
	private static Set<Signature> signers(final PackageInfo info) {
		final Set<Signature> result = new HashSet<>();
		if (Build.VERSION.SDK_INT >= 28) {
			if (info.signingInfo != null) {
				result.addAll(Arrays.asList(info.signingInfo.getApkContentsSigners()));
			}
		} else if (info.signatures != null) {
			result.addAll(Arrays.asList(info.signatures));
		}
		return result;
	}

	/**
	 * True when the manufacturer or the brand equals one of three fixed names, ignoring case; it
	 * picks the hint in rejectedDetail and keeps an aborted install away from OFFER.
	 */
	private static boolean isXiaomi() {
		for (final String field : new String[] {Build.MANUFACTURER, Build.BRAND}) {
			if ("Xiaomi".equalsIgnoreCase(field) || "Redmi".equalsIgnoreCase(field)
					|| "POCO".equalsIgnoreCase(field)) {
				return true;
			}
		}
		return false;
	}
}
