/*
 * Builds the pieces of a small audio graph and owns the list of running PositionalLoops. Panners
 * and buffer sources are made through the context so that each knows it. Sources connect to
 * panners, and update, called each frame, walks a snapshot of the loops so each can follow the
 * listener. A Listener gives positions: Placed works out distance and a left-right pan for
 * platforms without 3D, and DO_NOTHING is a fixed listener at the origin.
 */
package com.normerel.zalsalix.viewer5;

import java.util.ArrayList;
import java.util.List;

/**
 * A small web-audio-like graph: buffer sources connect to panners, panners to
 * the destination, and the listener decides how far and to which side each
 * panner is. Voices themselves are played through
 * {@link com.normerel.zalsalix.viewer5.gl.Extensions#audio}.
 */
public class AudioContext {
	/**
	 * Shared by every panner and source of this context, and fixed for its life.
	 */
	public final Listener listener;
	public final AudioDestination destination;
	/** Where sounds may be heard; null hears them everywhere. */
	public Visibility visibility;
	/** Looping voices started in this context and not yet stopped. */
	private final List<PositionalLoop> loops = new ArrayList<>();

	public AudioContext(final Listener listener, final AudioDestination destination) {
		this.listener = listener;
		this.destination = destination;
	}

	/** A panner that keeps playing while out of range. */
	public AudioPanner createPanner() {
		return createPanner(false);
	}

	/**
	 * @param stopWhenOutOfRange whether a voice beyond the panner's max distance is
	 *                           released rather than kept running silently
	 */
	public AudioPanner createPanner(final boolean stopWhenOutOfRange) {
		return new AudioPanner(this, stopWhenOutOfRange);
	}

	public AudioBufferSource createBufferSource() {
		return new AudioBufferSource(this);
	}

	/**
	 * Follows the listener and the panners of every running loop: starts, moves,
	 * rebalances or releases their voices. Called once a frame by the owner.
	 */
	public void update() {
		// A copy, since a loop may stop itself and leave the list while it updates.
		final List<PositionalLoop> running;
		// A loop added during this pass is first updated on the next one. A loop that another loop
		// removes during this pass is still updated in it.
		synchronized (this.loops) {
			running = new ArrayList<>(this.loops);
		}
		for (final PositionalLoop loop : running) {
			loop.update();
		}
	}

	void addLoop(final PositionalLoop loop) {
		synchronized (this.loops) {
			// Every access to the list goes through its lock, the same lock update takes for its
			// copy.
			this.loops.add(loop);
		}
	}

	void removeLoop(final PositionalLoop loop) {
		synchronized (this.loops) {
			// Removes by equality, and a loop not in the list is ignored.
			this.loops.remove(loop);
		}
	}

	/** Tells whether a place on the map may be heard, e.g. under fog of war. */
	public interface Visibility {
		/**
		 * Only x and y are passed, so height takes no part in the test.
		 */
		boolean isHeardAt(float x, float y);
	}

	/**
	 * The ear of a context. A listener that supports 3D has the positions of the
	 * voices handed to the platform; otherwise distance goes into the gain and
	 * direction into the pan.
	 */
	public interface Listener {
		/** A listener with no place: it ignores placing, sits at the origin and hears everything at full gain. */
		Listener DO_NOTHING = new Listener() {
			@Override
			public void setPosition(final float x, final float y, final float z) {
			}

			@Override
			public void setOrientation(final float forwardX, final float forwardY, final float forwardZ,
					final float upX, final float upY, final float upZ) {
			}

			@Override
			public float getX() {
				return 0;
			}

			@Override
			public float getY() {
				return 0;
			}

			@Override
			public float getZ() {
				return 0;
			}

			@Override
			public boolean is3DSupported() {
				// Neither 3D nor Placed, so AudioBufferSource.start plays it unpanned.
				return false;
			}
		};

		void setPosition(float x, float y, float z);

		void setOrientation(float forwardX, float forwardY, float forwardZ, float upX, float upY, float upZ);

		float getX();

		float getY();

		float getZ();

		boolean is3DSupported();

		/**
		 * A listener with a place and a facing. Distance to it and the side a source
		 * is on are worked out here, not by the platform.
		 */
		class Placed implements Listener {
			/**
			 * At the origin until setPosition is called.
			 */
			private float x;
			private float y;
			private float z;
			/** Map facing by default: forward along +y, up along +z, so +x is to the right. */
			private float forwardX;
			private float forwardY = 1;
			private float forwardZ;
			private float upX;
			private float upY;
			private float upZ = 1;

			@Override
			public void setPosition(final float x, final float y, final float z) {
				this.x = x;
				this.y = y;
				this.z = z;
			}

			@Override
			public void setOrientation(final float forwardX, final float forwardY, final float forwardZ,
					final float upX, final float upY, final float upZ) {
				// The vectors are stored as given, not normalised. pan divides by the right
				// vector's length, so their length does not change the result.
				this.forwardX = forwardX;
				this.forwardY = forwardY;
				this.forwardZ = forwardZ;
				this.upX = upX;
				this.upY = upY;
				this.upZ = upZ;
			}

			@Override
			public float getX() {
				return this.x;
			}

			@Override
			public float getY() {
				return this.y;
			}

			@Override
			public float getZ() {
				return this.z;
			}

			@Override
			public boolean is3DSupported() {
				// Always false, since placing is done here, so start takes the pan path for this
				// listener.
				return false;
			}

			/** Distance from the listener to a point. */
			public float distanceTo(final float x, final float y, final float z) {
				final float dx = x - this.x;
				final float dy = y - this.y;
				final float dz = z - this.z;
				// A point 3 away along x and 4 away along y is at distance 5.
				return (float) Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
			}

			/**
			 * The side a point is on, from -1 (left) to 1 (right): the cosine between the
			 * direction to it and the listener's right (forward cross up). 0 at the
			 * listener itself.
			 */
			public float pan(final float x, final float y, final float z) {
				// Right is forward cross up: the default forward (0, 1, 0) and up (0, 0, 1) give
				// (1, 0, 0).
				final float rightX = (this.forwardY * this.upZ) - (this.forwardZ * this.upY);
				final float rightY = (this.forwardZ * this.upX) - (this.forwardX * this.upZ);
				final float rightZ = (this.forwardX * this.upY) - (this.forwardY * this.upX);
				final float rightLength = (float) Math.sqrt((rightX * rightX) + (rightY * rightY) + (rightZ * rightZ));
				final float distance = distanceTo(x, y, z);
				// A forward parallel to up gives a zero right vector, and a source at the listener
				// has no direction; both give a pan of 0 instead of dividing by zero.
				if ((rightLength == 0) || (distance == 0)) {
					return 0;
				}
				final float dot = ((x - this.x) * rightX) + ((y - this.y) * rightY) + ((z - this.z) * rightZ);
				// With the default facing, a listener at the origin and a source at (3, 4, 0): the
				// dot is 3, the distance is 5, and the pan is 0.6. The clamp keeps rounding from
				// going past ±1.
				return Math.max(-1f, Math.min(1f, dot / (rightLength * distance)));
			}
		}
	}
}
