package com.normerel.zalsalix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.normerel.zalsalix.launcher.LauncherImages;
import com.normerel.zalsalix.launcher.MapListCache;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.ArgbImage;

import java.io.File;

/**
 * The launcher's game catalog, with Android's save folder, profile store and map list cache.
 */
final class GameCatalog extends com.normerel.zalsalix.launcher.GameCatalog {
	/** Delivers the catalog's callbacks on the main thread. */
	private GameCatalog(Context context, DataTable mpqLookup, String locale, Handler main) {
		// Callbacks are Runnables posted to the main handler. The current profile is read each time
		// it is asked for.
		super(mpqLookup, locale, Profiles.saves(context), () -> currentProfile(context),
				mapListFile(context), main::post);
		// Points the shared cache at the same file this catalog uses.
		MapListCache.setShared(mapListFile(context));
	}

	/** Converts a decoded image to a bitmap, or null when there is no image. */
	public static Bitmap bitmap(ArgbImage image) {
		if (image == null) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.setPixels(LauncherImages.pixels(image), 0, image.getWidth(), 0, 0, image.getWidth(),
				image.getHeight());
		return bitmap;
	}

	/** The profile whose saves are current, read the way the launcher reads it. */
	public static String currentProfile(Context context) {
		return com.normerel.zalsalix.launcher.GameCatalog.currentProfile(
				new AndroidStore(context.getSharedPreferences("WarsmashWC3Engine", Context.MODE_PRIVATE)));
	}

	/** Where the map list is cached. */
	public static File mapListFile(Context context) {
		// Under the cache directory, which the system may clear at any time.
		return new File(new File(context.getCacheDir(), "catalog"), "maps.txt");
	}

	public GameCatalog(Context context, DataTable mpqLookup, String locale) {
		// Keeps the application context, so the catalog holds no activity.
		this(context.getApplicationContext(), mpqLookup, locale, new Handler(Looper.getMainLooper()));
	}
}
