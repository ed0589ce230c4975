/*
 * Connects the Android platform to the shared game and launcher code at process start, then
 * answers memory pressure. onCreate installs, in order, prefs repair, logging, a JPEG encoder for
 * bug shots, the launcher language, the signing certificate digest, storage, engine resources, the
 * LAN network and a launcher text lookup. getResources is routed through a LanguageResources
 * helper. Launcher texts come from a separately chosen resource set when one is given.
 */
package com.normerel.zalsalix.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;

import com.normerel.interpreter.ast.util.JassLog;
import com.normerel.zalsalix.BuildInfo;
import com.normerel.zalsalix.lan.LanSessions;
import com.normerel.zalsalix.launcher.BuildOrigin;
import com.normerel.zalsalix.launcher.LauncherLanguage;
import com.normerel.zalsalix.launcher.LauncherText;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.BugShot;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Wires the android services into the shared code at startup.
 */
public class ZalsalixApplication extends Application {
	/** Encodes ARGB pixels as a JPEG of the given quality. */
	private static byte[] jpeg(final int[] argbPixels, final int width, final int height, final int quality) {
		// The bitmap is recycled in the finally block even when compression throws; the stream
		// starts at 256 KiB and grows as needed.
		final Bitmap image = Bitmap.createBitmap(argbPixels, width, height, Bitmap.Config.ARGB_8888);
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream(256 * 1024);
			image.compress(Bitmap.CompressFormat.JPEG, quality, out);
			return out.toByteArray();
		} finally {
			image.recycle();
		}
	}

	private final LanguageResources languageResources = new LanguageResources();

	/** The launcher's resources when its language differs from the plain one, else null. */
	private static volatile Resources launcherResources;

	/** Launcher texts are looked up in these resources; null looks them up in the app's own. */
	static void useLanguageResources(final Resources resources) {
		launcherResources = resources;
	}

	private String lookupString(final String name, final Object[] fill) {
		// The volatile field is read on each call, so a change from useLanguageResources applies
		// to the next lookup.
		final Resources r = launcherResources != null ? launcherResources : getResources();
		final int id = r.getIdentifier(name, "string", getPackageName());
		// A missing string resource, id 0, falls back to returning its name.
		if (id == 0) {
			return name;
		}
		// Only format when arguments are given.
		return fill.length == 0 ? r.getString(id) : r.getString(id, fill);
	}

	// SHA-256 of the signing certificate, set in onCreate.
	private static volatile String signer = "";

	/** Label of where this build came from, from its debug flag and signer. */
	public static String originLabel(final Context context) {
		// Reads signer at call time, so a call before onCreate sees its initial value.
		return BuildOrigin.label((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0, signer);
	}
	
	/**
	 * Returns the lowercase hex SHA-256 of the sole signing certificate, 64 characters; with no
	 * signers, more than one, or any exception it returns an empty string.
	 */
	private String signingCertificateSha256() {
		try {
			final PackageManager packageManager = getPackageManager();
			final Signature[] signatures;
			// Android P and later expose certificates through signingInfo, older releases through
			// the signatures field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				final PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),
						PackageManager.GET_SIGNING_CERTIFICATES);

				// signingInfo can be null.
				if (packageInfo.signingInfo == null) {
					signatures = null;
				} else {
					signatures = packageInfo.signingInfo.getApkContentsSigners();
				}
			} else {
				final PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),
						PackageManager.GET_SIGNATURES);
				signatures = packageInfo.signatures;
			}
			if (signatures == null || signatures.length != 1) {
				return "";
			}
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
			final StringBuilder builder = new StringBuilder();
			for (final byte value : digest) {
				// Masking with 0xff gives each byte two hex digits; -1 becomes ff.
				builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
			}
			return builder.toString();
		} catch (final Exception ignored) {
			return "";
		}
	}

	@Override
	public Resources getResources() {
		final Resources base = super.getResources();
		// Before a base context is attached, super's resources are returned unchanged.
		if (getBaseContext() == null) {
			return base;
		}
		return languageResources.get(this, base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before the launcher preference is read below.
		PrefsRepair.run(this);
		AndroidSessionLog.start(this);
		JassLog.setFolder(CrashLogs.scriptLogFolder(this));
		BugShot.setEncoder((argbPixels, width, height, quality) -> jpeg(argbPixels, width, height, quality));
		// Without a saved choice the launcher language is enUS.
		LauncherLanguage.use(getSharedPreferences("launcher", MODE_PRIVATE).getString("LauncherLanguage", "enUS"));
		// The digest is kept in the static field for originLabel and also passed to BuildInfo.
		signer = signingCertificateSha256();
		BuildInfo.setSigningCertificate(signer);
		ProfileStorageAndroid.init(this);
		DataFolderActivity.useFolderCache(this);
		EngineResources.prepareInBackground(this);
		LanSessions.setNetwork(new AndroidLanNetwork(this));
		// Registered last; lookups go through lookupString.
		LauncherText.use(this::lookupString);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Same synchronous release as the severe trim levels.
		MemoryState.release(this, "low memory");
	}

	@Override
	public void onTrimMemory(final int level) {
		super.onTrimMemory(level);
		// Hidden UI or low running memory: free synchronously.
		if (level >= TRIM_MEMORY_UI_HIDDEN || level == TRIM_MEMORY_RUNNING_LOW
				|| level == TRIM_MEMORY_RUNNING_CRITICAL) {
			// Levels at or above UI_HIDDEN (20) cover background, moderate and complete;
			// RUNNING_LOW (10) and RUNNING_CRITICAL (15) sit below it, so they are listed
			// separately.
			MemoryState.release(this, "trim " + MemoryState.levelName(level));
		} else {
			// RUNNING_MODERATE (5) and any other level below UI_HIDDEN that is neither low nor
			// critical go to noteAsync instead of release.
			MemoryState.noteAsync(this, "trim " + MemoryState.levelName(level));
		}
	}
}
