package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import com.normerel.zalsalix.viewer5.AudioContext;

/**
 * The per-instance parameters of one sound: playback-shaping values plus the
 * position and cone state that decide spatialization. The engine derives
 * loudness per play from these values plus the listener.
 */
final class CSoundParameters {
	private static final float MAX_VOLUME = 127f;

	float coneX;
	float coneY;
	float coneZ;
	float distanceCutoff = 99999f;
	float maxDistance = 99999f;
	float minDistance = 99999f;
	/** The attached unit's location, copied in by {@link #updatePositionFromUnit()}. */
	float[] attachedLocation;
	int channel = 0;
	String dialogueSpeakerNameKey = "";
	String dialogueTextKey = "";
	float pitch = 1f;
	float pitchVariance = 0f;
	boolean positioned;
	/** The integer volume in 0 - 127. A negative volume uses the caller's default. */
	int volume = -1;
	float x;
	float y;
	float z;
	float velocityX;
	float velocityY;
	float velocityZ;

	/** Cone angles in degrees; the volume outside the cone is in 0 - 127. */
	float coneInside = 0f;
	float coneOutside = 0f;
	int coneOutsideVolume = 127;

	public CSoundParameters() {
		// Nothing to set up beyond the field defaults above.
	}

	/**
	 * The directional-cone scale: 1 for an unpositioned or omnidirectional source
	 * (zero cone direction), a non-positive outer angle or no context; 1 inside
	 * the cone, {@code coneOutsideVolume / 127} outside it, and linear between.
	 */
	private float coneScale(final AudioContext context) {
		final float coneLength = (float) Math.sqrt(coneX * coneX + coneY * coneY + coneZ * coneZ);
		if (!positioned || coneLength == 0f || coneOutside <= 0f || context == null) {
			return 1f;
		}
		final float dx = context.listener.getX() - x;
		final float dy = context.listener.getY() - y;
		final float dz = context.listener.getZ() - z;
		final float listenerDistance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (listenerDistance == 0f) {
			return 1f;
		}
		// The angle between the emitter-to-listener vector and the cone axis,
		// doubled (a 90-degree offset yields 180).
		final float dot = dx * coneX + dy * coneY + dz * coneZ;
		// The cosine is clamped because rounding can push it just outside [-1, 1], where acos
		// returns NaN.
		final float cosine = Math.max(-1f, Math.min(1f, dot / (listenerDistance * coneLength)));
		// The offset angle is doubled so it compares against the full cone apertures. A listener
		// 45 degrees off the axis yields 90.
		final float angle = 2f * (float) StrictMath.toDegrees(StrictMath.acos(cosine));
		if (angle <= coneInside) {
			return 1f;
		}
		final float floor = coneOutsideVolume / MAX_VOLUME;
		if (angle >= coneOutside) {
			return floor;
		}
		final float position = (angle - coneInside) / (coneOutside - coneInside);
		// Example: inside 60, outside 120, outside volume 0, angle 90 gives position 0.5 and scale
		// 0.5.
		return 1f - position * (1f - floor);
	}

	/**
	 * attachedLocation is not copied, so this instance keeps its own attachment.
	 */
	public void copyFrom(final CSoundParameters source) {
		this.volume = source.volume;
		this.pitch = source.pitch;
		this.pitchVariance = source.pitchVariance;
		this.channel = source.channel;
		this.positioned = source.positioned;
		this.x = source.x;
		this.y = source.y;
		this.z = source.z;
		this.minDistance = source.minDistance;
		this.maxDistance = source.maxDistance;
		this.distanceCutoff = source.distanceCutoff;
		this.coneInside = source.coneInside;
		this.coneOutside = source.coneOutside;
		this.coneOutsideVolume = source.coneOutsideVolume;
		this.coneX = source.coneX;
		this.coneY = source.coneY;
		this.coneZ = source.coneZ;
		this.velocityX = source.velocityX;
		this.velocityY = source.velocityY;
		this.velocityZ = source.velocityZ;
		this.dialogueSpeakerNameKey = source.dialogueSpeakerNameKey;
		this.dialogueTextKey = source.dialogueTextKey;
	}

	/**
	 * The loudness an instance with these parameters would audibly play at: the
	 * unmixed volume times the channel's mixer scale.
	 */
	public float scaledVolume(final float fileVolume, final AudioContext context) {
		// The mixer is looked up on each call, so the result follows whichever mixer is currently
		// audible.
		return unmixedVolume(fileVolume, context) * CSoundMixer.audible().channelScale(channel);
	}

	/** A uniform random pitch within pitch plus or minus the variance. */
	public float startPitch() {
		// Example: pitch 1 with variance 0.2 gives a value in [0.8, 1.2).
		return pitchVariance <= 0f ? pitch : (pitch - pitchVariance) + 2f * pitchVariance * (float) Math.random();
	}

	/**
	 * The pre-mix volume: the programmed volume remapped from the 0-127 range to
	 * [0,1] (a negative volume plays at the given default) times the cone scale,
	 * with no channel mapping.
	 */
	public float unmixedVolume(final float defaultVolume, final AudioContext context) {
		// A volume of 127 gives 1. A volume of 64 gives about 0.504. A volume of -1 uses
		// defaultVolume unchanged.
		final float volumeScale = volume >= 0 ? volume / MAX_VOLUME : defaultVolume;
		return volumeScale * coneScale(context);
	}

	/** Copies the attached location, if any, into the sound's position. */
	public void updatePositionFromUnit() {
		// With no attachment, both the position and the positioned flag stay as they were.
		if (attachedLocation != null) {
			positioned = true;
			x = attachedLocation[0];
			y = attachedLocation[1];
			z = attachedLocation[2];
		}
	}
}
