/*
 * Positions a sound source for distance attenuation. The owner sets the place directly or through
 * refreshPosition, which copies it from a followed location array or from the listener.
 * getDistanceGain then turns the distance to the listener into a linear gain,
 * isWithinListenerDistance tells whether the voice should run at all, and isConnected tells
 * whether the panner feeds an output. Only a placed listener has a distance; with any other
 * listener the source counts as at distance 0, so it gets full gain and is always in range.
 */
package com.normerel.zalsalix.viewer5;

/**
 * Places a source in the world relative to its context's listener. Full gain
 * up to {@link #refDistance}, falling linearly to nothing at
 * {@link #maxDistance}.
 */
public class AudioPanner {
	public final AudioContext context;
	public final AudioContext.Listener listener;
	/** Whether a voice past {@link #maxDistance} is released rather than kept running silently. */
	public final boolean stopWhenOutOfRange;
	public float x;
	public float y;
	public float z;
	/** A location (x, y, z) that the panner follows, such as a unit's; null for none. */
	public float[] followLocation;
	/** Whether the panner follows the listener, for sounds with no place of their own. */
	public boolean followListener;
	/**
	 * With these defaults the gain stays at about 1 at any finite distance, since the falloff is
	 * spread all the way up to Float.MAX_VALUE.
	 */
	public float maxDistance = Float.MAX_VALUE;
	public float refDistance = 1;
	/** The output this panner feeds; null until connected. */
	private AudioDestination destination;

	AudioPanner(final AudioContext context, final boolean stopWhenOutOfRange) {
		this.context = context;
		this.listener = context.listener;
		this.stopWhenOutOfRange = stopWhenOutOfRange;
	}

	public void setPosition(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * @param maxDistance where the gain reaches nothing
	 * @param refDistance up to where the gain is full
	 */
	public void setDistances(final float maxDistance, final float refDistance) {
		this.maxDistance = maxDistance;
		this.refDistance = refDistance;
	}

	public void connect(final AudioDestination destination) {
		this.destination = destination;
	}

	boolean isConnected() {
		return this.destination != null;
	}

	/** Moves the panner to what it follows: the location, else the listener, else it stays. */
	public void refreshPosition() {
		if (this.followLocation != null) {
			// The array is read again on every refresh, so its owner can move the source by
			// writing into it in place.
			setPosition(this.followLocation[0], this.followLocation[1], this.followLocation[2]);
		}
		else if (this.followListener) {
			setPosition(this.listener.getX(), this.listener.getY(), this.listener.getZ());
		}
	}

	/** Distance to a placed listener; 0 to one that has no place. */
	private float listenerDistance() {
		if (this.listener instanceof AudioContext.Listener.Placed) {
			return ((AudioContext.Listener.Placed) this.listener).distanceTo(this.x, this.y, this.z);
		}
		return 0;
	}

	/** The gain for the distance to the listener, from 1 down to 0. */
	public float getDistanceGain() {
		final float distance = listenerDistance();
		if (distance <= this.refDistance) {
			return 1;
		}
		// The division below is reached only when refDistance < distance < maxDistance, so its
		// denominator is always positive.
		if (distance >= this.maxDistance) {
			return 0;
		}
		// For example, ref 100, max 300 and distance 250 give 0.25.
		return 1 - ((distance - this.refDistance) / (this.maxDistance - this.refDistance));
	}

	/**
	 * Whether the source is to be played at all: always, unless it stops when out
	 * of range and is past its max distance.
	 */
	public boolean isWithinListenerDistance() {
		// At exactly maxDistance the source still counts as in range, though its gain is already
		// 0.
		return !this.stopWhenOutOfRange || (listenerDistance() <= this.maxDistance);
	}
}
