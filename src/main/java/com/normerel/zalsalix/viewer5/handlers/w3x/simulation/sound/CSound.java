package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;

public interface CSound {
	/**
	 * In AbstractCSound, durations and remaining times are in seconds.
	 */
	float getDuration();
	float getRemainingTime(int gameTurnCounter);

	/**
	 * Queries take the current game turn because AbstractCSound derives its playing state from the
	 * turn counter.
	 */
	boolean isKilled(int gameTurnCounter);
	boolean isPlaying(int gameTurnCounter);

	/**
	 * This only marks the sound. In AbstractCSound it counts as killed once it stops playing, and
	 * start() is then refused.
	 */
	void killWhenDone();
	void setDuration(float duration);
	void start(int gameTurnCounter);
	void stop();

	/**
	 * By default a sound never reports that it is loading.
	 */
	default boolean isLoading() {
		return false;
	}

	/**
	 * Dialogue text and speaker name keys of the sound. The defaults are empty keys.
	 */
	default String getDialogueTextKey() {
		return "";
	}

	default String getDialogueSpeakerNameKey() {
		return "";
	}

	/**
	 * These setters do nothing by default, so the getters keep returning their defaults unless
	 * both are overridden.
	 */
	default void setDialogueTextKey(final String key) {
	}

	default void setDialogueSpeakerNameKey(final String key) {
	}

	/**
	 * Called after a load to resume the sound. No-op by default.
	 *
	 * @param gameTurnCounter the current game turn
	 */
	default void resumeAfterLoad(final int gameTurnCounter) {
	}

	/**
	 * A no-op for non-audio representations.
	 *
	 * @param pan the channel
	 */
	default void setChannel(int pan) {
	}

	/**
	 * A no-op for non-audio representations.
	 *
	 * @param volume volume in %
	 */
	default void setVolume(int volume) {

	}

	/**
	 * set the start point for playing this sound.
	 *
	 * @param millis time in milliseconds
	 */
	default void setPlayPosition(int millis) {

	}

	/**
	 * Sets the sound pitch. (only used when playing the sound). A no-op for non-audio representations.
	 *
	 * @param pitch pitch
	 */
	default void setPitch(final float pitch) {
	}

	/**
	 * Sets the sound pitch variance. (only used when playing the sound). A no-op for non-audio representations.
	 *
	 * @param pitchVariance pitch variance
	 */
	default void setPitchVariance(final float pitchVariance) {
	}

	/**
	 * Sets the distances for this sound.
	 *
	 * @param minDist min distance
	 * @param maxDist max distance
	 */
	default void setDistances(float minDist, float maxDist) {
	}
	/**
	 * Sets the cutoff distance for this sound.
	 *
	 * @param cutoffDistance DistCutoff
	 */
	default void setDistanceCutoff(float cutoffDistance) {
	}

	/**
	 * Sets the velocity for this sound.
	 *
	 * @param x direction
	 * @param y direction
	 * @param z direction
	 */
	default void setVelocity(float x, float y, float z) {
	}

	/**
	 * Sets the coordinates for this sound.
	 *
	 * @param x coordinate
	 * @param y coordinate
	 * @param z coordinate
	 */
	default void setPosition(float x, float y, float z) {
	}

	/**
	 * Sets the cone angles for this sound.
	 *
	 * @param innerAngle in rad
	 * @param outerAngle in rad
	 * @param outsideVolume in %
	 */
	default void setConeAngles(float innerAngle, float outerAngle, int outsideVolume) {
	}

	/**
	 * Sets the cone orientation for this sound.
	 *
	 * @param x direction
	 * @param y direction
	 * @param z direction
	 */
	default void setConeOrientation(float x, float y, float z) {
	}
	
	/**
	 * Attaches the sound to a unit.
	 *
	 * @param unit unit to follow
	 */
	default void attachToUnit(RenderUnit unit) {
	}
}
