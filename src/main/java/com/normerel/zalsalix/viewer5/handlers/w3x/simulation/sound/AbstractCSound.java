/*
 * Tracks whether a script-controlled sound is playing by counting game turns since it started, not
 * by asking the audio layer. Subclasses supply play(), silence() and isLooping(). start() and
 * stop() update the timing state and then call them. restoreScriptState() and resumeAfterLoad()
 * carry that state across a load.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedDefault;

public abstract class AbstractCSound extends AllocatedHandle implements CSound {
	private boolean killWhenDone;
	// JASS "duration" directly sets the duration the sound plays for.
	// At -1 (the default), the sound file duration is used instead.
	@SavedDefault("-1")
	private float duration = -1.0F;
	// Duration of the sound file, used when no duration is set.
	private float fileDuration;
	private int startTick;
	private float playPosition;
	private boolean started;
	private boolean stopped;

	public AbstractCSound(final float fileDuration) {
		this.fileDuration = fileDuration;
	}

	public abstract boolean isLooping();

	public abstract void play();

	public abstract void silence();

	@Override
	public float getDuration() {
		if (this.duration >= 0) {
			return this.duration;
		}
		return this.fileDuration;
	}

	public final float getPlayPosition() {
		return this.playPosition;
	}

	// Seconds played, at 0.05 seconds per game turn.
	private float getElapsed(final int gameTurnCounter) {
		// Example: with playPosition 0.5, a start at turn 100 and the current turn 120, this gives
		// 0.5 + 20 * 0.05 = 1.5 seconds.
		return this.playPosition + ((gameTurnCounter - this.startTick) * 0.05F);
	}

	@Override
	public float getRemainingTime(final int gameTurnCounter) {
		if (!this.started) {
			return 0;
		}
		// Clamped at zero, so a sound that has run past its duration reports no time left instead
		// of a negative value.
		return Math.max(0, this.getDuration() - getElapsed(gameTurnCounter));
	}

	@Override
	public boolean isKilled(final int gameTurnCounter) {
		// A sound marked with killWhenDone counts as killed only once it stops playing, and after
		// that start() refuses to restart it.
		return this.killWhenDone && !isPlaying(gameTurnCounter);
	}

	@Override
	public boolean isPlaying(final int gameTurnCounter) {
		// Looping sounds never end by elapsed time; only stop() ends them.
		return this.started
				&& !this.stopped
				&& (this.isLooping() || getElapsed(gameTurnCounter) < this.getDuration());
	}

	@Override
	public void killWhenDone() {
		this.killWhenDone = true;
	}

	@Override
	public final void resumeAfterLoad(final int gameTurnCounter) {
		// Only looping sounds are replayed after a load; a one-shot sound still within its
		// duration is not restarted.
		if (this.isLooping() && isPlaying(gameTurnCounter)) {
			play();
		}
	}

	@Override
	public void setDuration(final float duration) {
		this.duration = duration;
	}

	public final void setFileDuration(final float fileDuration) {
		this.fileDuration = fileDuration;
	}

	@Override
	public void setPlayPosition(int playPositionInMillis) {
		// Negative positions become zero; for example, 1500 ms is stored as 1.5 seconds.
		this.playPosition = Math.max(0, playPositionInMillis) / 1000.0f;
	}

	// Called by start() right before the sound plays.
	public void starting(final int gameTurnCounter) {
	}

	@Override
	public final void start(final int gameTurnCounter) {
		if (isKilled(gameTurnCounter)) {
			return;
		}
		this.startTick = gameTurnCounter;
		this.started = true;
		this.stopped = false;
		starting(gameTurnCounter);
		play();
	}

	@Override
	public final void stop() {
		this.stopped = true;
		silence();
	}

	// Copies the script-visible state of another sound into this one.
	public final void restoreScriptState(final AbstractCSound source) {
		this.duration = source.duration;
		this.fileDuration = source.fileDuration;
		this.startTick = source.startTick;
		this.playPosition = source.playPosition;
		this.started = source.started;
		this.stopped = source.stopped;
		this.killWhenDone = source.killWhenDone;
	}
}
