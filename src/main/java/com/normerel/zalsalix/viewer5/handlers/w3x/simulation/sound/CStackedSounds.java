package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stacked two-dimensional sounds. All registered instances of the same file
 * share one playing sound, leveled each update by the listener's distance to
 * the nearest of their rectangles. Anything past the range cutoff is stopped,
 * and at zero distance it plays at full level.
 */
public final class CStackedSounds {
	/**
	 * Stacks are keyed by object identity, so two distinct CSoundFilename objects never share a
	 * stack, even if they name the same file.
	 */
	private final Map<CSoundFilename, Stack> stacks = new IdentityHashMap<>();

	/**
	 * Builds the rectangle one instance contributes. One without a second position
	 * contributes the whole plane, so its distance is zero and its full volume
	 * wins every blend.
	 */
	private static Area area(final CSoundFilename sound, final boolean secondPosition, final float width,
			final float height) {
		final CSoundParameters parameters = sound.getParameters();
		return !secondPosition ? new Area(false, 0f, 0f, 0f, 0f)
				: new Area(true, parameters.x, parameters.y, width / 2f, height / 2f);
	}

	/**
	 * Registers a started stacked instance. Only file-backed instances stack.
	 */
	public void register(final CSound sound, final boolean secondPosition, final float width, final float height) {
		if (!(sound instanceof CSoundFilename)) {
			return;
		}
		final CSoundFilename filename = (CSoundFilename) sound;
		Stack stack = stacks.get(filename);
		if (stack == null) {
			stack = new Stack(filename);
			stacks.put(filename, stack);
		}
		stack.areas.add(area(filename, secondPosition, width, height));
	}

	/** Stops every stacked instance and drops them all. */
	public void stopAll() {
		for (final Stack stack : stacks.values()) {
			stack.stop();
		}
		stacks.clear();
	}

	/**
	 * Retires a stacked instance as it stops, matched by its exact rectangle.
	 */
	public void unregister(final CSound sound, final boolean secondPosition, final float width, final float height) {
		// A sound that is not a CSoundFilename was never registered, so it finds no stack here.
		final Stack stack = stacks.get(sound);
		if (stack == null) {
			return;
		}
		final Area area = area(stack.sound, secondPosition, width, height);
		// The exact rectangle is preferred; failing that, a same-sized one is taken, since the shared
		// sound may have moved after this instance registered. Only one rectangle is removed, so a
		// rectangle registered twice needs two unregisters.
		Area match = null;
		for (final Iterator<Area> iterator = stack.areas.iterator(); iterator.hasNext();) {
			final Area candidate = iterator.next();
			if (candidate.sameAs(area)) {
				match = candidate;
				break;
			}
			if (match == null && candidate.positioned == area.positioned && candidate.halfWidth == area.halfWidth
					&& candidate.halfHeight == area.halfHeight) {
				match = candidate;
			}
		}
		stack.areas.remove(match);
		// Removing the last rectangle stops the shared sound and forgets the stack.
		if (stack.areas.isEmpty()) {
			stack.stop();
			stacks.remove(sound);
		}
	}

	/**
	 * The per-frame update from the listener position and facing: starts, stops
	 * and levels each stack by its nearest area.
	 */
	public void update(final float listenerX, final float listenerY, final float facingX, final float facingY) {
		final float facingLength = (float) Math.sqrt(facingX * facingX + facingY * facingY);
		for (final Stack stack : stacks.values()) {
			// The minimum rectangle distance: 0 when inside any rectangle, and the
			// distance to the nearest rectangle edge otherwise.
			float near = Float.MAX_VALUE;
			float nearX = 0f;
			float nearY = 0f;
			for (final Area area : stack.areas) {
				if (!area.positioned) {
					near = 0f;
					nearX = nearY = 0f;
					break; // the whole plane wins the blend
				}
				// Example: a listener at x 10 and an area at x 0 with half-width 4 give a gap of
				// 6. The gap is 0 inside the span.
				final float gapX = Math.max(Math.abs(listenerX - area.x) - area.halfWidth, 0f);
				// The signed offset points listener-to-source, so panning needs
				// no extra sign work.
				final float signedX = Math.signum(area.x - listenerX) * gapX;
				final float gapY = Math.max(Math.abs(listenerY - area.y) - area.halfHeight, 0f);
				final float signedY = Math.signum(area.y - listenerY) * gapY;
				final float distance = (float) Math.sqrt(signedX * signedX + signedY * signedY);
				if (distance < near) {
					near = distance;
					nearX = signedX;
					nearY = signedY;
				}
			}
			final CSoundParameters parameters = stack.sound.getParameters();
			// Stopping resets id to -1, so a stack that comes back within the cutoff restarts on a
			// later update.
			if (near > parameters.distanceCutoff) {
				stack.stop();
				continue;
			}
			// An id of -1 means the stack is not currently playing.
			if (stack.id == -1L) {
				stack.id = stack.sound.startStacked();
				if (stack.id == -1L) {
					continue; // could not start; tried again next update
				}
			}
			// minDistance is raised to at least 1 so the attenuation division can never be by
			// zero, and maxDistance is kept at or above it.
			final float listenerMin = Math.max(parameters.minDistance, 1f);
			final float listenerMax = Math.max(parameters.maxDistance, listenerMin);
			// Example: min 100, max 1000 and near 400 give 0.25. Near 2000 is held at 0.1. Near 0
			// gives 1.
			final float attenuation = listenerMin / Math.min(Math.max(near, listenerMin), listenerMax);
			float pan = 0f;
			if (near > 0f && facingLength > 0f) {
				final float side = Math.max(listenerMin, near);
				// The nearest offset is projected on the unit facing and divided by at least
				// minDistance. Example: facing (1,0), offset (50,0) and min 100 give a pan of 0.5.
				pan = Math.max(-1f, Math.min(1f, (nearX * facingX + nearY * facingY) / facingLength / side));
			}
			stack.sound.setStackedLevel(stack.id, attenuation, pan);
		}
	}

	private static final class Area {
		private final float x;
		private final float y;
		private final float halfWidth;
		private final float halfHeight;
		private final boolean positioned;

		private Area(final boolean positioned, final float x, final float y, final float halfWidth,
				final float halfHeight) {
			this.positioned = positioned;
			this.x = x;
			this.y = y;
			this.halfWidth = halfWidth;
			this.halfHeight = halfHeight;
		}

		/**
		 * Exact float equality works here because unregister rebuilds the rectangle the same way
		 * register did, as long as the sound has not moved since.
		 */
		private boolean sameAs(final Area other) {
			return positioned == other.positioned && x == other.x && y == other.y && halfWidth == other.halfWidth
					&& halfHeight == other.halfHeight;
		}
	}

	private static final class Stack {
		private final List<Area> areas = new ArrayList<>();
		private long id = -1L;
		private final CSoundFilename sound;

		private Stack(final CSoundFilename sound) {
			this.sound = sound;
		}

		private void stop() {
			if (id != -1L) {
				sound.stopStacked(id);
				id = -1L;
			}
		}
	}
}
