/*
 * A script sound with no audio output: play and silence do nothing and it never loops, while the
 * song name and fade rates are only held.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

/**
 * The voice of a script's MIDI song (CreateMIDISound whose label has no sound files): it keeps
 * the song's name and fade rates and counts as playing from its start, with no length of its
 * own. The game has no MIDI synthesizer, so nothing is heard.
 */
public class CMIDISound extends AbstractCSound {
	private final String songName;
	private final int fadeInRate;
	private final int fadeOutRate;

	public CMIDISound(final String songName, final int fadeInRate, final int fadeOutRate) {
		super(0);
		this.songName = songName;
		this.fadeInRate = fadeInRate;
		this.fadeOutRate = fadeOutRate;
	}

	@Override
	public boolean isLooping() {
		// Never loops, whatever the script asked for.
		return false;
	}

	@Override
	public void play() {
	}

	@Override
	public void silence() {
	}
}
