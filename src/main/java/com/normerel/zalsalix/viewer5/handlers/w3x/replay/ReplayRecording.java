package com.normerel.zalsalix.viewer5.handlers.w3x.replay;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ChecksumSteps;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplayHeader;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplayRecorder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplayWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Records a game into a scratch file. On close, a replay that is not to be kept
 * is deleted; one that is kept is moved to its target once the game has ended.
 */
public final class ReplayRecording implements ReplaySession {
	private final CReplayRecorder recorder;
	/** the scratch file being written: the marks file beside it too */
	private final FileHandle written;
	/** the file the replay is meant to be kept under */
	private final FileHandle target;
	private boolean closed;
	/** the file could not be moved to its target */
	private boolean lost;
	/** saving was refused */
	private boolean notSaved;

	public ReplayRecording(CSimulation simulation, CReplayHeader header, FileHandle written, FileHandle target,
			ChecksumSteps steps) throws IOException {
		this.written = written;
		this.target = target;
		// Marks left from an earlier recording under the same scratch name are deleted so they
		// cannot attach to this one. write(false) truncates the file.
		written.parent().mkdirs();
		GameMarks.of(written).delete();
		CReplayWriter writer = new CReplayWriter(new BufferedOutputStream(written.write(false)), header);
		this.recorder = new CReplayRecorder(simulation, writer, steps);
		// Game cache access goes through the recorder, on top of the profile disk.
		CGameCache.setDisk(this.recorder.recordingDisk(CGameCache.profileDisk()));
	}

	public void afterStep() {
		recorder.afterStep();
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// The game is over: no further cache access goes through the recorder.
		CGameCache.setDisk(null);
		recorder.finish();
		boolean ended = recorder.isEnded();
		// A replay written in place is never deleted, even after doNotSave; isSaved agrees.
		if (written.equals(target)) {
			// Written in place: there is nothing to move.
			return;
		}
		FileHandle writtenMarks = GameMarks.of(written);
		if (!isSaved()) {
			// Refused or lost: the recording and its marks are deleted.
			written.delete();
			writtenMarks.delete();
			return;
		}
		// A game that did not end leaves the scratch file where it is, and the target is not
		// touched.
		if (!ended) {
			return;
		}
		try {
			if (!written.exists()) {
				// The scratch file vanished: fail loudly rather than quietly.
				throw new GdxRuntimeException("The replay written during the game is gone: " + written);
			}
			written.moveTo(target);
			FileHandle targetMarks = GameMarks.of(target);
			if (writtenMarks.exists()) {
				// Without marks of its own, stale marks beside the target are deleted so they do
				// not pair with the new replay.
				writtenMarks.moveTo(targetMarks);
			} else {
				targetMarks.delete();
			}
		} catch (GdxRuntimeException e) {
			Log.warn("The replay could not be kept: " + e.getMessage());
			// After a failed move, isSaved turns false and keptFile returns null.
			lost = true;
			written.delete();
			writtenMarks.delete();
		}
	}

	/**
	 * Marks the replay as not to be kept, unless it is written in place.
	 */
	public void doNotSave() {
		notSaved = true;
	}

	@Override
	public void gameEnded() {
		recorder.gameEnded();
	}

	/**
	 * Whether the replay is kept.
	 */
	public boolean isSaved() {
		// With notSaved set and written equal to target, this still returns true. Only a failed
		// move or a refusal on a scratch file makes it false.
		return !lost && !(notSaved && !written.equals(target));
	}

	/** Where the replay file is kept - or null when it is not kept. */
	public String keptFile() {
		return isSaved() ? target.path() : null;
	}

	@Override
	public float localValue(float value) {
		return recorder.localValue(value);
	}

	public FileHandle marksFile() {
		return GameMarks.of(written);
	}

	public FileHandle saveAs(String name) {
		// Closing first puts the replay at its target. Null is returned when the replay is not
		// kept or never reached the target, for instance when the game did not end.
		close();
		if (!isSaved() || !target.exists()) {
			return null;
		}
		FileHandle dest = GameReplays.folder().child(name + ".wsr");
		try {
			// The target is copied, not moved, so keptFile still points at an existing file.
			target.copyTo(dest);
			FileHandle marks = GameMarks.of(target);
			if (marks.exists()) {
				marks.copyTo(GameMarks.of(dest));
			}
			return dest;
		} catch (GdxRuntimeException e) {
			Log.error("The replay could not be saved as " + name + ": " + e.getMessage());
			return null;
		}
	}

}
