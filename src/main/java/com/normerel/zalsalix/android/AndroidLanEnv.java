/*
 * Adapts the Android app to the environment the LAN launcher model needs. Player name, portrait,
 * skin and control scheme are read fresh on each call from the "launcher" preferences and engine
 * settings. The map index and rejoin store are built once, on first use, under this object's lock.
 * UI work is posted to the main thread. Launching and map checks go through the current launcher
 * activity, with a fallback answer when there is none.
 */
package com.normerel.zalsalix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.normerel.zalsalix.input.touch.ControlScheme;
import com.normerel.zalsalix.lan.LanGameStart;
import com.normerel.zalsalix.lan.LanSessions;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.launcher.lan.LanLauncherModel;
import com.normerel.zalsalix.launcher.lan.LanPortraitId;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.zalsalix.lan.FileRejoinStore;
import net.zalsalix.lan.RejoinStore;
import net.zalsalix.lan.maps.LanMapIndex;
import net.zalsalix.lan.transport.LanNetwork;

/**
 * The Android environment of the LAN launcher model: network, map index,
 * player settings and the main thread for UI work.
 */
final class AndroidLanEnv implements LanLauncherModel.Env {
	private final Context context;
	/**
	 * Bound to the main looper, so tasks given to the ui() executor run on the main thread
	 * whatever thread submits them.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Volatile, so a checksum set on one thread is seen by reads on another.
	 */
	private volatile long dataChecksum;
	private LanMapIndex index;
	private RejoinStore rejoinStore;

	AndroidLanEnv(final Context context) {
		// Only the application context is kept, so this object never holds on to an activity.
		this.context = context.getApplicationContext();
	}

	/** Sets the data checksum reported by {@link #dataChecksum()}. */
	void setDataChecksum(final long dataChecksum) {
		this.dataChecksum = dataChecksum;
	}

	@Override
	public LanNetwork network() {
		return LanSessions.network();
	}

	@Override
	public synchronized LanMapIndex mapIndex() {
		// Built on the first call only; the lock makes concurrent first callers share one index.
		if (index == null) {
			final File maps = new File(context.getFilesDir(), "Maps");
			final File download = new File(maps, "Download");
			// Creates the download folder before the index uses it; an existing folder is left as
			// it is.
			download.mkdirs();
			final LanMapIndex made = new LanMapIndex(new File(context.getCacheDir(), "lan-maps.txt"), download);
			made.addRoot(maps);
			made.cleanStaleParts();
			index = made;
		}
		return index;
	}

	@Override
	public String playerName() {
		return GameCatalog.currentProfile(context);
	}

	@Override
	public String portrait() {
		return LanPortraitId.encode(new Profiles(context, context.getSharedPreferences("launcher", Context.MODE_PRIVATE))
			.portrait(playerName()), reforgedSkin());
	}

	@Override
	public boolean reforgedSkin() {
		final String skin = context.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString("skin", "classic");
		// Only the stored value "reforged" counts, and only if the reforged skin is present; with
		// no stored value the default "classic" gives false.
		return "reforged".equals(skin) && SkinCache.hasReforged(context);
	}

	@Override
	public int controlScheme() {
		// translated to the number the LAN protocol carries
		return LanSessions.protocolScheme(new EngineSettings(context)
			.controlScheme(ControlScheme.TOUCH));
	}

	@Override
	public String engineVersion() {
		return LanGameStart.localVersion();
	}

	@Override
	public String buildCommit() {
		return LanGameStart.localCommit();
	}

	@Override
	public boolean official() {
		return LanGameStart.localOfficial();
	}

	@Override
	public long dataChecksum() {
		return dataChecksum;
	}

	@Override
	public Executor ui() {
		final Handler main = this.main;
		Objects.requireNonNull(main);
		return runnable -> main.post(runnable);
	}

	@Override
	public void launch(final LaunchRequest request) {
		final LauncherActivity activity = LauncherActivity.current();
		if (activity != null) {
			activity.launchGame(request, 9);
		}
	}

	@Override
	public void mapIssue(final File map, final Consumer<MapIssue> done) {
		final LauncherActivity activity = LauncherActivity.current();
		// With no map, activity or catalog, the callback gets NONE at once, so it is still always
		// answered.
		if ((map == null) || (activity == null) || (activity.catalog == null)) {
			done.accept(MapIssue.NONE);
		}
		else {
			activity.catalog.mapIssue(map.getAbsolutePath(), done);
		}
	}

	@Override
	public boolean hasMapNamed(final String fileName) {
		final LauncherActivity activity = LauncherActivity.current();
		// With no activity, every name is reported as present.
		return (activity == null) || activity.lanPage.hasMapNamed(fileName);
	}

	@Override
	public synchronized RejoinStore rejoinStore() {
		// Created on the first call, which is also the only call that registers the store with
		// LanSessions.
		if (rejoinStore == null) {
			rejoinStore = new FileRejoinStore(new File(context.getFilesDir(), "Lan/Rejoin"));
			LanSessions.setRejoinStore(rejoinStore);
		}
		return rejoinStore;
	}

	@Override
	public boolean hostMigration() {
		return true;
	}
}
