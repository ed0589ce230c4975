package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay;

import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ChecksumSteps;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandLog;

import java.io.IOException;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Writes a replay. Issued commands are written out after each step, so the writing
 * doesn't have to wait for the game to end.
 *
 * The simulation must not crash because this can't write a replay, so write
 * exceptions are caught here. If writing fails, "stopped" is set, the writer is
 * closed, and nothing more is recorded.
 *
 * If you add any method to this class, you must check "stopped" before each write.
 */
public final class CReplayRecorder {
	private final CSimulation game;
	private final CReplayWriter writer;
	private final ChecksumSteps checksum;
	private int writtenCommands;
	private boolean stopped;
	private boolean ended;
	private boolean endPending;
	private int lastRecordedStep;

	public CReplayRecorder(final CSimulation game, final CReplayWriter writer, final ChecksumSteps checksum) {
		this.game = game;
		this.writer = writer;
		this.checksum = checksum;
		// Commands already in the log when recording starts are never written; only those added
		// later reach the replay.
		this.writtenCommands = game.getPlayerCommandLog().size();
		// Starting at the current tick lets gameEnded() finish at once if no step runs after
		// construction.
		this.lastRecordedStep = game.getGameTurnTick();
	}

	public CReplayRecorder(final CSimulation simulation, final CReplayWriter writer, final int interval,
			final ToIntFunction<CSimulation> function) {
		this(simulation, writer, ChecksumSteps.whole(interval, function));
	}

	private void fail(final Exception e) {
		if (e instanceof RuntimeException) {
			Log.error("Replay recording stopped by a failure in the recorder, the game goes on", e);
		}
		else {
			Log.warn("Replay recording stopped: " + e);
		}
		this.stopped = true;
		// Close errors are dropped; recording is already marked stopped.
		try {
			this.writer.close();
		}
		catch (IOException | RuntimeException ignored) {
		}
	}

	private void writeNewCommands() throws IOException {
		final List<CPlayerCommandLog.Entry> entries = this.game.getPlayerCommandLog().getEntries();
		// Resumes after the last written entry, so each log entry is written once as long as
		// earlier entries are not removed.
		for (int i = this.writtenCommands; i < entries.size(); i++) {
			final CPlayerCommandLog.Entry entry = entries.get(i);
			this.writer.command(entry.getGameTurnTick(), entry.getPlayerIndex(), entry.getCommand());
		}
		// Set only after every write succeeded; on a throw, recording has stopped anyway.
		this.writtenCommands = entries.size();
	}

	public void afterStep() {
		if (this.stopped) return;

		try {
			writeNewCommands();
			final int step = this.game.getGameTurnTick();
			// The checksum is updated every step; it writes a record only on the steps where it
			// returns true.
			if (this.checksum.afterStep(game)) {
				this.writer.checksum(step, this.checksum.value());
			}
			// gameEnded() compares the current tick with this to decide whether the end can be
			// written now.
			this.lastRecordedStep = step;
		}
		catch (IOException | RuntimeException e) {
			fail(e);
			return;
		}
		if (this.endPending) {
			// The game ended before this step was recorded. See gameEnded().
			finish();
		}
	}

	// Writes the remaining commands and the end record, then closes the writer.
	public void finish() {
		if (this.stopped) return;

		try {
			writeNewCommands();
			this.writer.end(this.game.getGameTurnTick());
			this.writer.close();
			// Setting stopped makes all later calls write nothing after the end record.
			this.stopped = true;
			this.ended = true;
		}
		catch (IOException | RuntimeException e) {
			fail(e);
		}
	}

	public void gameEnded() {
		if (this.stopped) return;

		if (this.game.getGameTurnTick() == this.lastRecordedStep) {
			// The last step is already recorded, so the end is written now.
			finish();
		}
		else {
			// The current step is not recorded yet; the end is written after it.
			this.endPending = true;
		}
	}

	public boolean isEnded() {
		return this.ended;
	}

	public boolean isStopped() {
		return this.stopped;
	}

	public float localValue(final float value) {
		if (!this.stopped) {
			try {
				this.writer.localValue(this.game.getGameTurnTick(), value);
			}
			catch (IOException | RuntimeException e) {
				fail(e);
			}
		}
		// The value comes back whether or not it was recorded, so a caller can wrap any value in
		// this call.
		return value;
	}

	public CGameCache.Disk recordingDisk(final CGameCache.Disk disk) {
		return new CGameCache.Disk() {
			@Override
			public byte[] read() {
				// The read happens before the stopped check, so the game gets its data even after
				// recording stops. A null result is recorded as a missing file.
				final byte[] data = disk.read();
				if (!CReplayRecorder.this.stopped) {
					try {
						CReplayRecorder.this.writer.cacheRead(CReplayRecorder.this.game.getGameTurnTick(), data);
					}
					catch (IOException | RuntimeException e) {
						fail(e);
					}
				}
				return data;
			}

			@Override
			public boolean write(final byte[] data) {
				// Writes pass straight through and are not recorded.
				return disk.write(data);
			}
		};
	}
}
