/*
 * Supplies the Lua environment with game services drawn from a simulation when one exists, and
 * falls back to lobby values when the simulation is null. In the lobby it uses a config random, a
 * lobby start time and zero game time. Handle-tracking calls do nothing without a simulation.
 * Printed text goes to the log when there is no UI, and is otherwise posted to the render side for
 * timed display.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.lua.LuaRandomSource;
import com.normerel.zalsalix.parsers.lua.LuaEnvironment;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CGameStartTime;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.util.Random;
import java.util.function.Consumer;

class JassLuaHost implements LuaEnvironment.Host {

	final CSimulation simulation;
	final Random configRandom;
	final ZalsalixUI ui;

	final War3MapViewer viewer;

	/**
	 * Read only while simulation is null, to supply start time and zone offset.
	 */
	final CGameStartTime lobbyStart;

	public JassLuaHost(final CSimulation simulation, final Random configRandom, final ZalsalixUI ui, War3MapViewer viewer, CGameStartTime lobbyStart) {
		this.simulation = simulation;
		this.configRandom = configRandom;
		this.ui = ui;
		this.viewer = viewer;
		this.lobbyStart = lobbyStart;
	}

	static void displayText(final ZalsalixUI ui, final float duration, final String message) {
		ui.displayTimedText(0, 0, duration, message);
	}

	static long randomLong(final CSimulation simulation, final Random configRandom) {
		// With no simulation, numbers come from the config generator; otherwise they come from the
		// simulation's seeded generator.
		if (simulation == null) return configRandom.nextLong();
		return simulation.getSeededRandom().nextLong();
	}

	@Override
	public boolean isLobby() {
		// Having no simulation is what defines the lobby state.
		return simulation == null;
	}

	@Override
	public LuaRandomSource random() {
		return () -> randomLong(simulation, configRandom);
	}

	@Override
	public double gameSeconds() {
		if (simulation == null) return 0;
		// Game time is the tick count times the fixed step length; for example, 50 ticks at a step
		// of 0.02 seconds gives 1.0 second.
		return CTimer.STEP_TIME * simulation.getGameTurnTick();
	}

	@Override
	public void watchReleases(final Consumer<Object> listener) {
		if (simulation != null) simulation.getHandleIdAllocator().setReleaseListener(listener);
	}

	@Override
	public void setEarlyHandleIds(boolean earlyIds) {
		if (simulation != null) simulation.getHandleIdAllocator().setEarlyIds(earlyIds);
	}

	@Override
	public void forgetHandle(Object handle) {
		if (simulation != null) simulation.getHandleIdAllocator().forgetScriptHandle(handle);
	}

	@Override
	public long startTimeSeconds() {
		if (simulation == null) return this.lobbyStart.getSeconds();
		return simulation.getStartTimeSeconds();
	}

	@Override
	public int timeZoneOffsetSeconds() {
		if (simulation == null) return this.lobbyStart.getZoneOffsetSeconds();
		return simulation.getStartTimeZoneOffset();
	}

	@Override
	public void print(String message) {
		// Only a single trailing newline is removed, so text ending in two newlines keeps one.
		if (message.endsWith("\n")) message = message.substring(0, message.length() - 1);
		if (ui == null) {
			Log.info(message);
		} else {
			// Display time starts at 2.8 s, grows by 0.1 s per character and caps at 10.7 s. A
			// 20-character message shows for 4.8 s, and any message of 79 or more characters
			// reaches the cap.
			final float duration = Math.min(2.8f + 0.1f * message.length(), 10.7f);
			// Copied into a final local because message was reassigned above, and the lambda needs
			// an effectively final value.
			final String text = message;
			RenderSide.of(viewer).post(1, () -> displayText(ui, duration, text));
		}
	}
}
