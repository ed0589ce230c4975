package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.networking.GameTurnManager;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.ReplaySession;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CGameStartTime;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The world of a map in play. So far it opens a map's files, which the launcher, the LAN code and
 * the menus do before a game, and hosts the simulation: its turn manager, what pauses it, the
 * fast-forward target and the end of the game.
 */
public class War3MapViewer {
	/** Who paused the game; the game runs while none of them holds it. */
	public enum PauseSource {
		/** A player's pause command. */
		PLAYER,
		/** The map's script. */
		SCRIPT,
		/** The local player's game menu. */
		MENU,
		/** The replay controls. */
		REPLAY
	}

	/** Told once a fast-forward has reached its target, or stopped short of it. */
	public interface FastForwardListener {
		void reached(int steps, long nanos);
	}

	public CSimulation simulation;
	/** How far the simulation may run; until a game's own manager is set, it does not run. */
	GameTurnManager gameTurnManager = GameTurnManager.PAUSED;
	private final Set<PauseSource> pauseSources = EnumSet.noneOf(PauseSource.class);
	boolean gameEnded;
	/** Game seconds per real second. */
	float timeScale = 1f;
	/** The game turn tick to run to without rendering, or -1 when not fast-forwarding. */
	int fastForwardTarget = -1;
	FastForwardListener fastForwardReached;
	int fastForwardSteps;
	long fastForwardNanos;
	private ReplaySession replaySession;
	private int gameSeed;
	private CGameStartTime gameStartTime;
	private boolean campaignGame;
	/** The ubersplats that scripts created, which a save keeps. */
	private final List<RenderUbersplat> scriptUbersplats = new ArrayList<>();

	/**
	 * Opens a map of the data source, packed or unpacked, else a map file or folder on disk; a map
	 * found nowhere throws IllegalArgumentException.
	 */
	public static War3Map beginLoadingMap(final DataSource dataSource, final String mapFileName) throws IOException {
		return new War3Map(dataSource, mapFileName);
	}

	/**
	 * Whether the map is made for the high definition graphics alone, so that it is played with
	 * them whatever the preferences say.
	 */
	public static boolean isReforgedGraphicsMap(final War3MapW3i w3i) {
		final int modes = w3i.getSupportedModes();
		return ((modes & War3MapW3i.MODE_HIGH_DEFINITION) != 0) && ((modes & War3MapW3i.MODE_STANDARD) == 0);
	}

	public GameTurnManager getGameTurnManager() {
		return this.gameTurnManager;
	}

	public void setGameTurnManager(final GameTurnManager gameTurnManager) {
		this.gameTurnManager = gameTurnManager;
	}

	public boolean isGamePaused() {
		return !this.pauseSources.isEmpty();
	}

	public boolean isGamePaused(final PauseSource source) {
		return this.pauseSources.contains(source);
	}

	/** Each source pauses on its own; the game goes on once every source let go. */
	public void setGamePaused(final PauseSource source, final boolean paused) {
		if (paused) {
			this.pauseSources.add(source);
		}
		else {
			this.pauseSources.remove(source);
		}
	}

	public boolean isGameEnded() {
		return this.gameEnded;
	}

	/** Ends the game: the simulation runs no further step, and the replay session is told. */
	public void showGameEnd() {
		this.gameEnded = true;
		if (this.replaySession != null) {
			this.replaySession.gameEnded();
		}
	}

	public boolean isFastForwarding() {
		return this.fastForwardTarget >= 0;
	}

	/**
	 * Arms a fast-forward to the game turn tick: the steps run on later frames without rendering,
	 * and the listener, which may be null, gets the totals of this run only.
	 */
	public void fastForwardTo(final int targetSimulationFrame, final FastForwardListener fastForwardListener) {
		this.fastForwardTarget = targetSimulationFrame;
		this.fastForwardReached = fastForwardListener;
		this.fastForwardSteps = 0;
		this.fastForwardNanos = 0;
	}

	/** The replay being recorded or played with this game; it learns of the game's end. */
	public void setReplaySession(final ReplaySession replaySession) {
		this.replaySession = replaySession;
	}

	public float getTimeScale() {
		return this.timeScale;
	}

	public int getGameSeed() {
		return this.gameSeed;
	}

	/**
	 * The seed of the game's random numbers, the same on every player's machine; it seeds the
	 * simulation's random once the simulation exists.
	 */
	public void setGameSeed(final int gameSeed) {
		this.gameSeed = gameSeed;
		if (this.simulation != null) {
			this.simulation.setRandomSeed(gameSeed);
		}
	}

	public CGameStartTime getGameStartTime() {
		return this.gameStartTime;
	}

	public void setGameStartTime(final CGameStartTime gameStartTime) {
		this.gameStartTime = gameStartTime;
	}

	public boolean isCampaignGame() {
		return this.campaignGame;
	}

	public void setCampaignGame(final boolean campaignGame) {
		this.campaignGame = campaignGame;
	}

	/** Puts a script's ubersplat on the map, from its state, among the script ubersplats. */
	public RenderUbersplat createUbersplat(final SimulationRenderComponentUbersplat.State state) {
		final RenderUbersplat ubersplat = new RenderUbersplat(state);
		this.scriptUbersplats.add(ubersplat);
		return ubersplat;
	}

	public List<RenderUbersplat> getScriptUbersplats() {
		return this.scriptUbersplats;
	}
}
