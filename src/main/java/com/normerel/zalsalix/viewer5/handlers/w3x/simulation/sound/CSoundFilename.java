package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import com.badlogic.gdx.audio.Sound;
import com.normerel.zalsalix.viewer5.AudioBufferSource;
import com.normerel.zalsalix.viewer5.AudioContext;
import com.normerel.zalsalix.viewer5.AudioPanner;
import com.normerel.zalsalix.viewer5.SoundLoops;
import com.normerel.zalsalix.viewer5.gl.Extensions;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedTransient;

/**
 * A handle over a Sound that may still be loading. Play requests made while it loads are replayed
 * once bindSound supplies the sound.
 */
public class CSoundFilename extends AbstractCSound {
	private String fileName;
	private Sound sound;
	private final AudioContext audioContext;
	private final boolean looping;
	private final int fadeInRate;
	private final int fadeOutRate;
	private final String eaxSetting;
	private final boolean stopWhenOutOfRange;
	/**
	 * The transient fields are not saved, so pending-load state does not survive a save and load.
	 */
	@SavedTransient
	private Owner owner;
	@SavedTransient
	private boolean soundPending;
	@SavedTransient
	private boolean playOnBind;
	@SavedTransient
	private boolean releaseOnBind;
	/**
	 * Stacked voices started and not yet stopped.
	 */
	private int stackedVoices;
	/**
	 * Volume, pitch, spatial, and attachment state copied from the simulation.
	 */
	private final CSoundParameters parameters = new CSoundParameters();
	/**
	 * -1 means play() has started no voice yet, and silence() then stops nothing.
	 */
	private long lastSoundId = -1L;

	public CSoundFilename(final Sound sound, final float fileDuration, final AudioContext audioContext,
			final boolean looping, final boolean stopWhenOutOfRange, final int fadeInRate, final int fadeOutRate,
			final String eaxSetting) {
		super(fileDuration);
		this.sound = sound;
		this.audioContext = audioContext;
		this.looping = looping;
		this.stopWhenOutOfRange = stopWhenOutOfRange;
		this.fadeInRate = fadeInRate;
		this.fadeOutRate = fadeOutRate;
		this.eaxSetting = eaxSetting;
	}

	public void setOwner(final Owner owner) {
		this.owner = owner;
	}

	/**
	 * Marks the sound as still being loaded; it is supplied later through
	 * {@link #bindSound(Sound, int)}.
	 */
	public void awaitSound() {
		this.soundPending = true;
	}

	/**
	 * Completes a pending load. If the handle was released meanwhile, the
	 * loaded sound goes straight back to the owner instead of being bound.
	 *
	 * @param bound The loaded sound, or null when loading failed.
	 * @param gameTurnTick Current simulation tick.
	 */
	public void bindSound(final Sound bound, final int gameTurnTick) {
		this.soundPending = false;
		// The handle was released while its sound was loading. The loaded sound goes back to the
		// owner and is never bound, and any deferred play is dropped.
		if (this.releaseOnBind) {
			this.releaseOnBind = false;
			this.playOnBind = false;
			if ((bound != null) && (this.owner != null)) {
				this.owner.releaseSound(bound);
			}
			return;
		}
		this.sound = bound;
		if (this.playOnBind) {
			this.playOnBind = false;
			// isPlaying is checked again because the sound may have been stopped or run out during
			// the load.
			if ((bound != null) && isPlaying(gameTurnTick)) {
				play();
			}
		}
	}

	@Override
	public void killWhenDone() {
		super.killWhenDone();
		// The owner is told about the kill so it can later call releaseIfDone.
		if (this.owner != null) {
			this.owner.watchKilled(this);
		}
	}

	/**
	 * Releases the sound once the handle can produce no more sound: it is
	 * killed and no stacked voice is left. A still-pending load is marked to
	 * be released when it arrives.
	 *
	 * @param gameTurnTick Current simulation tick.
	 * @return True once the handle is fully released and may be forgotten.
	 */
	public boolean releaseIfDone(final int gameTurnTick) {
		// A pending load cannot be released yet. Returning true hands that job to bindSound
		// through releaseOnBind.
		if (this.soundPending) {
			if (!isKilled(gameTurnTick)) {
				return false;
			}
			this.releaseOnBind = true;
			return true;
		}
		// With no bound sound, either loading failed or the sound was already released, so there
		// is nothing to hand back.
		if (this.sound == null) {
			return true;
		}
		// Stacked voices still use the sound, so the release waits until they are all stopped.
		if ((this.stackedVoices <= 0) && isKilled(gameTurnTick)) {
			final Sound released = this.sound;
			// The field is cleared first, so a later call returns true without releasing the sound
			// twice.
			this.sound = null;
			if (this.owner != null) {
				this.owner.releaseSound(released);
			}
			return true;
		}
		return false;
	}

	@Override
	public void setPosition(final float x, final float y, final float z) {
		this.parameters.positioned = true;
		this.parameters.x = x;
		this.parameters.y = y;
		this.parameters.z = z;
	}

	@Override
	public void setVolume(final int volume) {
		this.parameters.volume = volume;
	}

	@Override
	public void setPitch(final float pitch) {
		this.parameters.pitch = pitch;
	}

	@Override
	public void setPitchVariance(final float variance) {
		this.parameters.pitchVariance = variance;
	}

	@Override
	public void setChannel(final int channel) {
		this.parameters.channel = channel;
	}

	@Override
	public void setDistances(final float minDistance, final float maxDistance) {
		this.parameters.minDistance = minDistance;
		this.parameters.maxDistance = maxDistance;
	}

	@Override
	public void setDistanceCutoff(final float distanceCutoff) {
		this.parameters.distanceCutoff = distanceCutoff;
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
	public void setVelocity(final float x, final float y, final float z) {
		this.parameters.velocityX = x;
		this.parameters.velocityY = y;
		this.parameters.velocityZ = z;
	}

	@Override
	public void attachToUnit(final RenderUnit unit) {
		this.parameters.attachedLocation = (unit == null) ? null : unit.location;
	}

	@Override
	public void setDialogueSpeakerNameKey(final String key) {
		this.parameters.dialogueSpeakerNameKey = key;
	}

	@Override
	public String getDialogueSpeakerNameKey() {
		return this.parameters.dialogueSpeakerNameKey;
	}

	@Override
	public void setDialogueTextKey(final String key) {
		this.parameters.dialogueTextKey = key;
	}

	@Override
	public String getDialogueTextKey() {
		return this.parameters.dialogueTextKey;
	}

	@Override
	public boolean isLooping() {
		return this.looping;
	}

	@Override
	public void play() {
		// While loading, play() is deferred. silence() cancels the deferral.
		if (this.soundPending) {
			this.playOnBind = true;
			return;
		}
		if ((audioContext == null) || (this.sound == null)) {
			// nothing to play without an audio context or a bound sound
			return;
		}
		// A one-shot sound whose offset is at or past its duration starts no voice.
		if (!this.looping && (getPlayPosition() >= getDuration())) {
			return;
		}
		final AudioPanner panner = audioContext.createPanner(this.stopWhenOutOfRange);
		final AudioBufferSource source = audioContext.createBufferSource();

		this.parameters.updatePositionFromUnit();
		if (this.parameters.attachedLocation != null) {
			panner.followLocation = this.parameters.attachedLocation;
		}
		if (this.parameters.positioned) {
			panner.setPosition(this.parameters.x, this.parameters.y, this.parameters.z);
		}
		else {
			panner.setPosition(audioContext.listener.getX(), audioContext.listener.getY(),
					audioContext.listener.getZ());
			panner.followListener = true;
		}
		// The first distance passed is the smaller of the cutoff and the max distance.
		panner.setDistances(Math.min(this.parameters.distanceCutoff, this.parameters.maxDistance), this.parameters.minDistance);
		panner.connect(audioContext.destination);
		source.buffer = this.sound;
		source.connect(panner);

		// Loops pass the unmixed volume and the channel. One-shot sounds pass a volume already
		// scaled through the audio context.
		if (this.looping) {
			this.lastSoundId = source.startLoop(this.parameters.unmixedVolume(1.0f, audioContext),
					this.parameters.channel, this.parameters.startPitch(), false);
		}
		else {
			this.lastSoundId = source.start(0, this.parameters.scaledVolume(1.0f, audioContext),
					this.parameters.startPitch(), false);
		}
	}

	@Override
	public void silence() {
		this.playOnBind = false;
		// lastSoundId is replaced on every play, so only the latest voice is stopped here. Stacked
		// voices go through stopStacked.
		if ((this.sound != null) && (this.lastSoundId != -1)) {
			SoundLoops.stop(this.sound, this.lastSoundId);
		}
	}

	/**
	 * Starts one more voice of this handle's sound, counted as a stacked voice
	 * until {@link #stopStacked(long)} is called for it.
	 *
	 * @return The voice id, or -1 when no voice was started.
	 */
	long startStacked() {
		// Only a successful start is counted, so a failed start never blocks releaseIfDone.
		if ((this.sound == null) || (this.audioContext == null)) {
			return -1L;
		}
		final long id = Extensions.audio.play(this.sound, 0.0f, this.parameters.startPitch(), 0.0f, 0.0f, 0.0f, false,
				1.0f, 1.0f, true);
		if (id != -1L) {
			this.stackedVoices++;
		}
		return id;
	}

	/**
	 * Sets a stacked voice's volume and pan.
	 *
	 * @param id The voice id from {@link #startStacked()}.
	 * @param gain Linear scale applied on top of the sound's own volume.
	 * @param pan Side-to-side pan, from -1 to 1.
	 */
	void setStackedLevel(final long id, final float gain, final float pan) {
		// If the base volume is 0.8 and gain is 0.5, the voice plays at 0.4.
		final float volume = this.parameters.scaledVolume(1.0f, null) * gain;
		if (this.sound != null) {
			this.sound.setPan(id, pan, volume);
		}
	}

	/**
	 * Stops a stacked voice and stops counting it.
	 *
	 * @param id The voice id from {@link #startStacked()}.
	 */
	void stopStacked(final long id) {
		if (this.sound != null) {
			this.sound.stop(id);
			// The count is clamped at 0, so an extra stop cannot drive it negative.
			this.stackedVoices = Math.max(0, this.stackedVoices - 1);
		}
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return this.fileName;
	}

	CSoundParameters getParameters() {
		return this.parameters;
	}

	/**
	 * Lifetime hooks for the owner of the sounds bound to handles.
	 */
	public interface Owner {
		void watchKilled(CSoundFilename sound);

		void releaseSound(Sound decoded);
	}
}
