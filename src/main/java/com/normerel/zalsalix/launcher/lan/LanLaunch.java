package com.normerel.zalsalix.launcher.lan;

import com.normerel.zalsalix.lan.LanGameStart;
import com.normerel.zalsalix.lan.LanSession;
import com.normerel.zalsalix.lan.LanSessions;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.LauncherLog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MenuUI;

import java.io.File;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.client.LanClient.Listener;

/**
 * Starts the current LAN session's game: takes the agreed map off disk, hands
 * it to the menu UI and begins. Restarting the game comes back here.
 */
public final class LanLaunch
{
	private LanLaunch()
	{
	}

	public static boolean start(final MenuUI ui, final LaunchRequest lanMode)
	{
		final LanSession session = LanSessions.current();
		final LanClient link = session == null ? null : session.client();
		// Fails with a log line when there is no session, no client or no agreed setup.
		if (link == null || link.gameSetup() == null)
		{
			LauncherLog.w("No LAN game to start");
			return false;
		}
		// The map must already be on this device; nothing is fetched here.
		final File map = link.mapFile();
		if (map == null)
		{
			LauncherLog.w("The LAN game's map is not on this device");
			return false;
		}
		final LanGameSetup setup = link.gameSetup();
		final LanGameStart start = new LanGameStart(link, setup, map.getAbsolutePath());
		// Restarting tears down the running game, then starts again from here.
		start.setRestarter(() ->
			{
				if (!ui.restartRunningGame(() -> LanLaunch.start(ui, lanMode)))
				{
					LauncherLog.w("No game to start over");
				}
			});
		// Each call adds another listener to the session, which forwards go and load progress to
		// this start.
		session.addListener(new Listener()
		{
			@Override
			public void onGo()
			{
				start.onGo();
			}

			@Override
			public void onLoadProgress(final int participantId, final int percent)
			{
				start.onLoadProgress(participantId, percent);
			}
		});
		return ui.startLan(start);
	}
}
