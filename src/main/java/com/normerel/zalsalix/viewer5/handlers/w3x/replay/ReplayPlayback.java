package com.normerel.zalsalix.viewer5.handlers.w3x.replay;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.networking.GameTurnManager;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.SimulationChecksum;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplay;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplayPlayer;

import java.io.IOException;
import java.util.Locale;

/**
 * Plays a recorded replay back as the viewer's turn source: the viewer calls it
 * at turn boundaries, and each step is checked against the recorded one. Once
 * the recording has no further steps, the playback ends.
 * <p>
 * The review controls - forced speed and skipping - live here as well.
 */
public final class ReplayPlayback implements GameTurnManager, ReplaySession {
	private final CReplayPlayer player;
	private final CReplay replay;
	private final FileHandle file;
	private final War3MapViewer viewer;
	private boolean ended;
	private boolean closed;
	private boolean forced;
	private Runnable skipListener;

	/**
	 * The checksum kind follows the header, so each step is compared the way it was recorded. Game
	 * caches and their disk are set before the optional skip so that fast-forwarded steps read the
	 * recorded cache state.
	 */
	public ReplayPlayback(CReplay replay, FileHandle file, War3MapViewer viewer, int skipTo)
			throws IOException {
		this.viewer = viewer;
		this.replay = replay;
		this.file = file;
		this.player = replay.getHeader().isWholeChecksums()
				? new CReplayPlayer(replay, viewer.simulation, SimulationChecksum::compute)
				: new CReplayPlayer(replay, viewer.simulation,
						SimulationChecksum.sliced(replay.getHeader().getChecksumInterval()));
		// Game caches start from the recorded snapshot and read from the recorded
		// disk, not from the watcher's profile.
		CGameCache.restoreSnapshot(replay.getHeader().getGameCaches());
		CGameCache.setDisk(this.player.recordedDisk());
		viewer.setReplaySession(this);
		Log.warn("Replay: playing " + replay.getHeader().getMapPath() + " to step " + replay.getLastTick() + ", "
				+ replay.getCommands().size() + " commands");
		// A skip target of zero or below falls back to the zalsalix.replay.skipto system property;
		// its default of -1 means no skip.
		if (skipTo <= 0) {
			skipTo = Integer.getInteger("zalsalix.replay.skipto", -1);
		}
		if (skipTo > 0) {
			skipTo(skipTo, () -> {
				// The listener is read when the skip finishes, so one set through setSkipListener
				// after construction is still called.
				final Runnable listener = skipListener;
				if (listener != null) {
					listener.run();
				}
			});
		}
	}

	/**
	 * Runs at most once, although both turnCompleted and getLatestCompletedTurn can reach it; the
	 * report is filed only here.
	 */
	private void end() {
		if (ended) {
			return;
		}
		ended = true;
		if (!viewer.isGameEnded()) {
			player.beforeStep();
		}
		if (!viewer.isGameEnded()) {
			viewer.showGameEnd();
		}
		GameReplays.report(player.report());
	}

	private void logSkip(final Runnable onDone, int steps, long nanos) {
		final double seconds = nanos / 1e9;
		// Math.max keeps a zero-length skip from dividing by zero; 600 steps in 1.5 s logs 400
		// steps/s. onDone runs only after the log line.
		Log.warn(String.format(Locale.ROOT, "Replay: skipped to step %d, %d steps in %.2f s (%.0f steps/s), checksum %08x",
				viewer.simulation.getGameTurnTick(), steps, seconds, steps / Math.max(seconds, 1e-9),
				SimulationChecksum.compute(viewer.simulation)));
		if (onDone != null) {
			onDone.run();
		}
	}

	@Override
	public void close() {
		// Safe to call twice: the cache disk is cleared and the unsaved caches are dropped only on
		// the first call.
		if (closed) {
			return;
		}
		closed = true;
		// The game cache disk leaves with the game. If the playback never reached
		// its end, log where it stood.
		CGameCache.setDisk(null);
		CGameCache.dropUnsaved();
		if (!ended) {
			Log.warn("Replay: left at step " + viewer.simulation.getGameTurnTick() + ", " + player.report());
		}
	}

	@Override
	public void framesSkipped(final float application) {
	}

	@Override
	public void gameEnded() {
	}

	public FileHandle getFile() {
		return file;
	}

	public int getLastTick() {
		return replay.getLastTick();
	}

	@Override
	public int getLatestCompletedTurn() {
		// At tick 500 with no recorded step left, this returns 499, so the viewer never runs a
		// step the recording lacks.
		final int step = viewer.simulation.getGameTurnTick();
		// The recorded game's end is the end here as well: there are no recorded
		// steps past it.
		if (!player.canStep()) {
			end();
			return step - 1;
		}
		// The next step is prepared before it is reported as completed.
		player.beforeStep();
		return step;
	}

	public CReplayPlayer getPlayer() {
		return player;
	}

	public CReplay getReplay() {
		return replay;
	}

	public boolean isEnded() {
		return ended;
	}

	public boolean isForced() {
		return forced;
	}

	@Override
	public float localValue(float value) {
		return player.localValue(value);
	}

	public void setChatListener(ChatListener listener) {
		// A null listener clears the player's listener; otherwise it is adapted to the player's
		// own listener type.
		player.setChatListener(listener == null ? null : (sender, mode, recipients, message) -> listener
				.chat(sender, mode, recipients, message));
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}

	public void setSkipListener(Runnable skipListener) {
		this.skipListener = skipListener;
	}

	public void skipTo(int step, final Runnable onDone) {
		// onDone may be null; it runs after the skip has been logged.
		viewer.fastForwardTo(step, (steps, nanos) -> logSkip(onDone, steps, nanos));
	}

	public void skipTo(int step) {
		skipTo(step, null);
	}

	@Override
	public void turnCompleted(int turn) {
		// Each step is checked once it has run. Playback ends when the recording is exhausted or
		// the viewer ended the game on its own.
		player.afterStep();
		if (!player.canStep() || viewer.isGameEnded()) {
			end();
		}
	}

	/**
	 * Commands of the local watcher: only pausing reaches the command host.
	 */
	public CPlayerUnitOrderListener viewerCommands(int localPlayerIndex) {
		// The host is looked up at each call, so it follows whatever host the simulation holds at
		// that time.
		return new ReplayViewerCommands(() -> viewer.simulation.getPlayerCommandHost(), localPlayerIndex);
	}

	/** The chat of a watched game. */
	public interface ChatListener {
		void chat(int sender, int mode, int recipients, String message);
	}
}
