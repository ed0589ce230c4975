/*
 * Plays a recorded replay against a running simulation, stepping it in a fixed call pattern:
 * `beforeStep` before each simulation step, then `afterStep` after it, while `canStep` holds.
 * `beforeStep` decodes every command due by the current tick and passes it to a per-player
 * executor created on first use. `afterStep` lets ChecksumSteps decide whether this step is a
 * checkpoint and compares the value it computes with the recorded checksum for that tick.
 * `localValue` and `recordedDisk` replay further recorded inputs in order. Each kind of recorded
 * data has a cursor that only moves forward, so one instance serves one playback run from the
 * first tick.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay;

import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ChecksumSteps;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandCodec;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;

import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Plays a recorded replay back on a simulation. Before each step it applies the recorded commands
 * that are due; after each step it compares the recorded checksums and counts the mismatches
 * (desyncs).
 */
public final class CReplayPlayer {
	/**
	 * Receives chat decoded from replayed commands, along with the index of the player whose
	 * command carried it.
	 */
	public interface ChatListener {
		void chat(int executorPlayerIndex, int fromPlayerIndex, int toPlayerMask, String message);
	}

	private final CSimulation game;
	/**
	 * One executor per player index, created on that player's first command.
	 */
	private final CPlayerUnitOrderListener[] executors;
	private final CReplay replay;
	private final ChecksumSteps checksum;
	/**
	 * The next four fields are cursors into the replay's lists; they only advance.
	 */
	private int nextCommand;
	private int nextChecksum;
	private int nextLocalValue;
	private int nextCacheRead;
	/**
	 * Keeps the out-of-local-values warning to a single log line.
	 */
	private boolean localValuesRanOut;
	private int desyncs;
	private int checksumsCompared;
	/**
	 * Stays -1 until the first mismatch.
	 */
	private int desyncTick = -1;
	private ChatListener chatListener;

	public CReplayPlayer(final CReplay replay, final CSimulation game, final ChecksumSteps checksum) {
		this.replay = replay;
		this.game = game;
		// Sized to the map's player count; commands for other player indexes are dropped.
		this.executors = new CPlayerUnitOrderListener[game.getGameData().getMaxPlayers()];
		this.checksum = checksum;
	}

	/**
	 * Compares whole checksums at the checksum interval of the replay header.
	 */
	public CReplayPlayer(final CReplay replay, final CSimulation game,
			final ToIntFunction<CSimulation> checksum) {
		// Whole checksums are taken at the interval stored in the replay header.
		this(replay, game, ChecksumSteps.whole(replay.getHeader().getChecksumInterval(), checksum));
	}

	private CPlayerUnitOrderListener executor(final int playerIndex) {
		if ((playerIndex >= 0) && (playerIndex < this.executors.length)) {
			if (this.executors[playerIndex] == null) {
				this.executors[playerIndex] = new CReplayCommands(new CPlayerUnitOrderExecutor(this.game, playerIndex),
						(fromPlayerIndex, toPlayerMask, message) -> {
							if (this.chatListener != null) {
								this.chatListener.chat(playerIndex, fromPlayerIndex, toPlayerMask, message);
							}
						});
			}
			return this.executors[playerIndex];
		}
		return null;
	}

	public void afterStep() {
		// Runs on every step, recorded checksum or not, and reports whether this step is a
		// checkpoint.
		final boolean checkpoint = this.checksum.afterStep(this.game);
		final int step = this.game.getGameTurnTick();
		final List<CReplay.Checksum> checksums = this.replay.getChecksums();
		// Skips recorded checksums for earlier ticks that were never compared; for example, with
		// checksums at ticks 10 and 20 and step 25, the cursor moves past both.
		while ((this.nextChecksum < checksums.size()) && (checksums.get(this.nextChecksum).getTick() < step)) {
			this.nextChecksum++;
		}
		// A recorded checksum for a later tick stays in place until that tick is reached.
		if (checkpoint && (this.nextChecksum < checksums.size()) && (checksums.get(this.nextChecksum).getTick() == step)) {
			final int expected = checksums.get(this.nextChecksum++).getValue();
			final int actual = this.checksum.value();
			this.checksumsCompared++;
			if (actual != expected) {
				this.desyncs++;
				// Only the first mismatch is logged and its tick kept; later ones only raise the
				// count.
				if (this.desyncTick < 0) {
					this.desyncTick = step;
					Log.warn("Replay desync at step " + step + ": recorded " + Integer.toHexString(expected)
							+ ", played " + Integer.toHexString(actual));
				}
			}
		}
	}

	public void beforeStep() {
		final int step = this.game.getGameTurnTick();
		final List<CReplay.Command> commands = this.replay.getCommands();
		// Every command with a tick up to the current one is applied, so overdue commands run on
		// the first step that sees them; the loop stops at the first later tick.
		while ((this.nextCommand < commands.size()) && (commands.get(this.nextCommand).getTick() <= step)) {
			final CReplay.Command replayCommand = commands.get(this.nextCommand++);
			final CPlayerUnitOrderListener executor = executor(replayCommand.getPlayerIndex());
			// A command for a player index out of range is still counted as applied.
			if (executor != null) {
				try {
					CPlayerCommandCodec.decode(replayCommand.bytes(), executor);
				}
				catch (final IllegalArgumentException exc) {
					// A command that fails to decode is logged and skipped, and playback
					// continues.
					Log.error("Replay: broken command at step " + replayCommand.getTick() + ": " + exc.getMessage());
				}
			}
		}
	}

	public boolean canStep() {
		// Playback runs while the current tick is below the replay's last tick.
		return this.game.getGameTurnTick() < this.replay.getLastTick();
	}

	public int getChecksumsCompared() {
		return this.checksumsCompared;
	}

	public int getCommandsApplied() {
		// Counts every command consumed, including skipped or broken ones.
		return this.nextCommand;
	}

	public int getDesyncCount() {
		return this.desyncs;
	}

	public int getDesyncTick() {
		return this.desyncTick;
	}

	public CReplay getReplay() {
		return this.replay;
	}

	public boolean isFinished() {
		return !canStep();
	}

	/**
	 * Returns the next recorded local value, or the given value once the recorded ones ran out.
	 */
	public float localValue(final float random) {
		final List<CReplay.LocalValue> values = this.replay.getLocalValues();
		// Once the recorded values run out, the caller's value is returned for every further call.
		if (this.nextLocalValue >= values.size()) {
			if (!this.localValuesRanOut) {
				this.localValuesRanOut = true;
				Log.warn("Replay: the scripts read more local values than recorded, from step " + this.game.getGameTurnTick());
			}
			return random;
		}
		return values.get(this.nextLocalValue++).getValue();
	}

	/**
	 * A game cache disk that serves the recorded cache reads in order.
	 */
	public CGameCache.Disk recordedDisk() {
		return new CGameCache.Disk() {
			@Override
			public byte[] read() {
				final List<CReplay.CacheRead> reads = CReplayPlayer.this.replay.getCacheReads();
				// Returns null once every recorded cache read has been served.
				if (CReplayPlayer.this.nextCacheRead >= reads.size()) {
					Log.warn("Replay: the game reads the game caches more often than recorded");
					return null;
				}
				return reads.get(CReplayPlayer.this.nextCacheRead++).getBytes();
			}

			@Override
			public boolean write(final byte[] bytes) {
				// Writes are discarded during playback.
				return true;
			}
		};
	}

	public String report() {
		// `result` is DESYNC as soon as any checksum mismatched.
		return "result=" + (this.desyncTick < 0 ? "OK" : "DESYNC") + " steps=" + this.game.getGameTurnTick()
				+ " lastStep=" + this.replay.getLastTick() + " complete=" + this.replay.isComplete()
				+ " commands=" + this.nextCommand + "/" + this.replay.getCommands().size()
				+ " checksums=" + this.checksumsCompared + "/" + this.replay.getChecksums().size()
				+ " desyncStep=" + this.desyncTick + " desyncs=" + this.desyncs;
	}

	public void setChatListener(final ChatListener chatListener) {
		this.chatListener = chatListener;
	}
}
