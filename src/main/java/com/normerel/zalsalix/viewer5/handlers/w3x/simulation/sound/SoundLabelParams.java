package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import com.normerel.zalsalix.units.Element;

/**
 * The parameters a label's entry gives a sound -- volume, pitch, channel and distances.
 *
 * @see SimSound
 */
public final class SoundLabelParams {
	/** The instance used when a label has no entry; it applies nothing. */
	public static final SoundLabelParams NONE = new SoundLabelParams();

	/**
	 * Each has flag records whether the entry gave that field. applyTo leaves the sound's own
	 * value where the entry gave none.
	 */
	private boolean hasCutoff;
	private boolean hasDistances;
	private boolean hasChannel;
	private boolean hasPitch;
	private boolean hasVolume;
	private float cutoff;
	private float maxDistance;
	private float minDistance;
	private float pitch;
	private float pitchVariance;
	private int channel;
	private int volume;

	private SoundLabelParams() {
	}

	private static boolean hasFlag(final Element sound, final String flag) {
		// Flags may be separated by commas or bars. Each word is trimmed and matched exactly, case
		// included.
		for (final String word : sound.getField("Flags").split("[,|]")) {
			if (flag.equals(word.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The parameters of a label, read out of its entry.
	 *
	 * @param sound a sound entry, or null when the label has none
	 * @return the parameters to apply, or {@link #NONE} if there is no entry
	 */
	public static SoundLabelParams of(final Element sound) {
		if (sound == null) {
			// NONE is shared and has every flag false, so applying it changes nothing.
			return NONE;
		}
		final SoundLabelParams out = new SoundLabelParams();
		if (!sound.getField("Volume").isEmpty()) {
			out.hasVolume = true;
			out.volume = sound.getFieldValue("Volume");
		}
		if (!sound.getField("Pitch").isEmpty()) {
			out.hasPitch = true;
			out.pitch = sound.getFieldFloatValue("Pitch");
			// Without RANDOMPITCH the variance is set to 0, even when the entry gives one.
			out.pitchVariance = hasFlag(sound, "RANDOMPITCH") ? sound.getFieldFloatValue("PitchVariance") : 0;
		}
		if (!sound.getField("Channel").isEmpty()) {
			out.hasChannel = true;
			out.channel = sound.getFieldValue("Channel");
		}
		// MinDistance alone decides whether both distances apply. A cutoff is only looked at when
		// it is present.
		if (!sound.getField("MinDistance").isEmpty()) {
			out.hasDistances = true;
			out.minDistance = sound.getFieldFloatValue("MinDistance");
			out.maxDistance = sound.getFieldFloatValue("MaxDistance");
			if (sound.hasFieldValue("DistanceCutoff")) {
				out.hasCutoff = true;
				out.cutoff = sound.getFieldFloatValue("DistanceCutoff");
			}
		}
		return out;
	}

	/** Sets the parameters the entry gave onto a sound. */
	public void applyTo(final CSound sound) {
		if (this.hasVolume) {
			sound.setVolume(this.volume);
		}
		if (this.hasPitch) {
			sound.setPitch(this.pitch);
			sound.setPitchVariance(this.pitchVariance);
		}
		if (this.hasChannel) {
			sound.setChannel(this.channel);
		}
		if (this.hasDistances) {
			sound.setDistances(this.minDistance, this.maxDistance);
			// A cutoff is applied only together with the distances.
			if (this.hasCutoff) {
				sound.setDistanceCutoff(this.cutoff);
			}
		}
	}
}
