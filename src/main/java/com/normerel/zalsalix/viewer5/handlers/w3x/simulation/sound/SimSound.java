package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedTransient;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * A record of a script-started sound.
 *
 * <p>
 * It remembers how the sound was created and every property the script gave it, so that a
 * {@link CSound} voice can later be restored to the same state.
 *
 * <ul>
 * <li>{@link Kind} -- whether it started as a file, a label or MIDI.</li>
 * <li>{@link #starts} and {@link #variant} -- how many times this had been started, and which
 * variant came out, both of which are handed back to a label voice on restore.</li>
 * </ul>
 */
public final class SimSound extends AbstractCSound {
	/**
	 * How a sound is started.
	 */
	public enum Kind {
		/** Started on a named file. */
		FILE,
		/** Started on a label. */
		LABEL,
		/** Started on a MIDI entry. */
		MIDI
	}

	private final Kind kind;
	private final String source;
	private final boolean looping;
	private final boolean is3D;
	private final boolean stopWhenOutOfRange;
	private final int fadeInRate;
	private final int fadeOutRate;
	private final String eaxSetting;
	private final String paramsLabel;
	private final SoundLabelInfo labelInfo;
	/**
	 * Holds every property the script set, kept here so restoreVoice can copy it onto a new voice.
	 */
	private final CSoundParameters parameters = new CSoundParameters();
	/** How many times this particular sound has been started. */
	private int starts;
	/** Recorded rather than re-derived, so a label comes back to the same file as it started with. */
	private int variant;
	/** The unit this sound is attached to, if any. */
	private CUnit attachedUnit;
	/**
	 * Not saved with the rest of the record; a voice has to be given back through restoreVoice or
	 * setVoice after loading.
	 */
	@SavedTransient
	private CSound voice;

	/**
	 * Creates a sound record.
	 *
	 * @param kind how the sound came to be -- whether it started as a file, a label or MIDI
	 * @param source what it plays -- the file path, or the label name
	 * @param looping whether it was started to loop
	 * @param is3D whether it was positioned in the world rather than played flat
	 * @param stopWhenOutOfRange whether it stops on leaving range
	 * @param fadeInRate how it was asked to fade in
	 * @param fadeOutRate how it was asked to fade out
	 * @param eaxSetting the EAX setting it was started with
	 * @param paramsLabel the label whose parameters it starts from
	 * @param labelInfo how the label resolved at the time
	 * @param fileDuration how long its file runs
	 */
	public SimSound(final Kind kind, final String source, final boolean looping, final boolean is3D,
			final boolean stopWhenOutOfRange, final int fadeInRate, final int fadeOutRate, final String eaxSetting,
			final String paramsLabel, final SoundLabelInfo labelInfo, final float fileDuration) {
		// For a label this is only the starting value; each start replaces it with the chosen
		// file's duration.
		super(fileDuration);
		this.kind = kind;
		this.source = source;
		this.looping = looping;
		this.is3D = is3D;
		this.stopWhenOutOfRange = stopWhenOutOfRange;
		this.fadeInRate = fadeInRate;
		this.fadeOutRate = fadeOutRate;
		this.eaxSetting = eaxSetting;
		this.paramsLabel = paramsLabel;
		this.labelInfo = labelInfo;
	}

	public CUnit getAttachedUnit() {
		return this.attachedUnit;
	}

	@Override
	public String getDialogueSpeakerNameKey() {
		return this.parameters.dialogueSpeakerNameKey;
	}

	@Override
	public String getDialogueTextKey() {
		return this.parameters.dialogueTextKey;
	}

	public String getEaxSetting() {
		return this.eaxSetting;
	}

	public int getFadeInRate() {
		return this.fadeInRate;
	}

	public int getFadeOutRate() {
		return this.fadeOutRate;
	}

	public Kind getKind() {
		return this.kind;
	}

	public boolean getLooping() {
		return this.looping;
	}

	public String getParamsLabel() {
		return this.paramsLabel;
	}

	public String getSource() {
		return this.source;
	}

	public CSound getVoice() {
		return this.voice;
	}

	public boolean is3D() {
		return this.is3D;
	}

	@Override
	public boolean isLooping() {
		return this.looping;
	}

	public boolean isStopWhenOutOfRange() {
		return this.stopWhenOutOfRange;
	}

	@Override
	public void play() {
		// a record never plays
	}

	/**
	 * Script state is restored on any AbstractCSound, but the recorded parameters only reach the
	 * two voice types checked below. Any other voice gets only the script state.
	 */
	public void restoreVoice(final CSound voice) {
		if (voice instanceof AbstractCSound) {
			((AbstractCSound) voice).restoreScriptState(this);
		}
		if (voice instanceof CSoundFilename) {
			((CSoundFilename) voice).getParameters().copyFrom(this.parameters);
		}
		else if (voice instanceof CSoundFromLabel) {
			final CSoundFromLabel fromLabel = (CSoundFromLabel) voice;
			fromLabel.getParameters().copyFrom(this.parameters);
			// Handing back the start count and variant lets a label voice carry on choosing files
			// from where this record left off.
			fromLabel.restoreStarts(this.starts, this.variant);
		}
		// Stored even when the voice matched none of the types above.
		this.voice = voice;
	}

	public void setAttachedUnit(final CUnit attachedUnit) {
		this.attachedUnit = attachedUnit;
	}

	@Override
	public void setChannel(final int channel) {
		this.parameters.channel = channel;
	}

	@Override
	public void setConeAngles(final float inside, final float outside, final int outsideVolume) {
		this.parameters.coneInside = inside;
		this.parameters.coneOutside = outside;
		this.parameters.coneOutsideVolume = outsideVolume;
	}

	@Override
	public void setConeOrientation(final float x, final float y, final float z) {
		this.parameters.coneX = x;
		this.parameters.coneY = y;
		this.parameters.coneZ = z;
	}

	@Override
	public void setDialogueSpeakerNameKey(final String dialogueSpeakerNameKey) {
		this.parameters.dialogueSpeakerNameKey = dialogueSpeakerNameKey;
	}

	@Override
	public void setDialogueTextKey(final String dialogueTextKey) {
		this.parameters.dialogueTextKey = dialogueTextKey;
	}

	@Override
	public void setDistanceCutoff(final float distanceCutoff) {
		this.parameters.distanceCutoff = distanceCutoff;
	}

	@Override
	public void setDistances(final float min, final float max) {
		this.parameters.minDistance = min;
		this.parameters.maxDistance = max;
	}

	@Override
	public void setPitch(final float pitch) {
		this.parameters.pitch = pitch;
	}

	@Override
	public void setPitchVariance(final float pitchVariance) {
		this.parameters.pitchVariance = pitchVariance;
	}

	@Override
	public void setPosition(final float x, final float y, final float z) {
		// Only a position marks the parameters as positioned; setting velocity or a cone does not.
		this.parameters.positioned = true;
		this.parameters.x = x;
		this.parameters.y = y;
		this.parameters.z = z;
	}

	@Override
	public void setVelocity(final float x, final float y, final float z) {
		this.parameters.velocityX = x;
		this.parameters.velocityY = y;
		this.parameters.velocityZ = z;
	}

	public void setVoice(final CSound voice) {
		this.voice = voice;
	}

	@Override
	public void setVolume(final int volume) {
		this.parameters.volume = volume;
	}

	@Override
	public void silence() {
		// a record never plays
	}

	@Override
	public void starting(final int soundIndex) {
		// Only a label with at least one file picks a variant. This keeps a count of 0 out of
		// variant() and any index out of an empty duration list. FILE and MIDI sounds keep the
		// duration they were created with.
		if (this.kind == Kind.LABEL && this.labelInfo.getFileCount() != 0) {
			// starts is post-incremented, so the first start passes 0, the second 1, and so on.
			// The duration then follows the file that was picked.
			this.variant = CSoundFromLabel.variant(soundIndex, this.starts++, this.labelInfo.getFileCount());
			setFileDuration(this.labelInfo.getDuration(this.variant));
		}
	}
}
