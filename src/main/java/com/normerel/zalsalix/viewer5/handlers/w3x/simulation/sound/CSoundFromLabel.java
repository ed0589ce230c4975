/*
 * Holds the settings that a script gave a label-based sound, and the count of its starts. The
 * static variant function picks which of the label's files a start plays from the game turn and
 * that count. restoreStarts sets the count and the last variant back from a saved record, so the
 * next variant computed matches the one an uninterrupted game would compute. play and silence have
 * empty bodies.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import com.normerel.zalsalix.viewer5.AudioContext;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;

/**
 * The voice of a script sound started on a label of the sound tables. Each start picks one of the
 * label's files (its variant) from the game turn and the number of starts so far, the same on
 * every machine, so that a save can hand both back and the label goes on where it was.
 */
public class CSoundFromLabel extends AbstractCSound {
	private final UnitSound sound;
	private final AudioContext audioContext;
	private final boolean looping;
	private final boolean is3D;
	private final boolean stopWhenOutOfRange;
	private final int fadeInRate;
	private final int fadeOutRate;
	private final CSoundParameters parameters = new CSoundParameters();
	/** How many times this voice has been started. */
	private int starts;
	/** The variant chosen by the last start. */
	private int variant;

	public CSoundFromLabel(final UnitSound sound, final AudioContext audioContext, final boolean looping,
			final boolean is3D, final boolean stopWhenOutOfRange, final int fadeInRate, final int fadeOutRate) {
		super(0);
		this.sound = sound;
		this.audioContext = audioContext;
		this.looping = looping;
		this.is3D = is3D;
		this.stopWhenOutOfRange = stopWhenOutOfRange;
		this.fadeInRate = fadeInRate;
		this.fadeOutRate = fadeOutRate;
	}

	/**
	 * The file of a label that a start plays: it varies with the game turn and with the number of
	 * earlier starts, and is the same on every machine. A label of one file, or of none, gives 0.
	 */
	public static int variant(final int gameTurnTick, final int starts, final int fileCount) {
		// With one file or none there is nothing to choose, and returning early also keeps
		// floorMod from dividing by 0.
		if (fileCount <= 1) {
			return 0;
		}
		// Adds 1 so that turn 0 with no starts does not mix from 0, which the shifts and multiply
		// would keep at 0. The shifts and multiply spread small differences of turn or count over
		// all bits, and int overflow wraps the same way on every machine.
		int mixed = (gameTurnTick * 31) + starts + 1;
		mixed ^= mixed >>> 16;
		mixed *= 0x85EBCA6B;
		mixed ^= mixed >>> 13;
		// floorMod keeps the index within 0 to fileCount - 1 even when the mixed value is
		// negative: -7 with 3 files gives 2, where % would give -1.
		return Math.floorMod(mixed, fileCount);
	}

	/** Carries on from a saved record: the next start follows the recorded ones. */
	public void restoreStarts(final int starts, final int variant) {
		// The values are taken as saved, without checks.
		this.starts = starts;
		this.variant = variant;
	}

	/**
	 * Returns the voice's own parameters object, so changes made through it apply to this voice.
	 */
	CSoundParameters getParameters() {
		return this.parameters;
	}

	@Override
	public boolean isLooping() {
		return this.looping;
	}

	@Override
	public void play() {
		// The label's files are played by the sound tables' entry (UnitSound), which holds only the
		// file lookup so far: the voice keeps its starts, variant and parameters until it can.
	}

	@Override
	public void silence() {
	}
}
