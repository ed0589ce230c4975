/*
 * Maps each sound, by identity, to the list of places it was registered at, each stored as x, y
 * and a channel marker of 0 or 1. register and unregister edit that list. update moves every sound
 * to its registered place closest to the target point.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;

/**
 * Sounds that scripts stack at several places, such as a river's sound along its banks: each is
 * heard from the one of its places that lies nearest to where the camera looks.
 */
public final class StackedSounds {
	/**
	 * An IdentityHashMap, so sounds are told apart by reference rather than equals.
	 */
	private final Map<CSound, List<float[]>> places = new IdentityHashMap<>();

	/** One more place of the sound; {@code channel} tells the sound's second stack apart. */
	public void register(final CSound sound, final boolean channel, final float x, final float y) {
		this.places.computeIfAbsent(sound, key -> new ArrayList<>()).add(new float[] { x, y, channel ? 1 : 0 });
	}

	public void unregister(final CSound sound, final boolean channel, final float x, final float y) {
		final List<float[]> soundPlaces = this.places.get(sound);
		if (soundPlaces != null) {
			// Removes every entry equal in x, y and channel, so a place registered twice goes at
			// once; an emptied list drops the sound from the map.
			soundPlaces.removeIf(place -> (place[0] == x) && (place[1] == y) && (place[2] == (channel ? 1 : 0)));
			if (soundPlaces.isEmpty()) {
				this.places.remove(sound);
			}
		}
	}

	/** Each sound moves to its place nearest the point that the camera looks at. */
	public void update(final float targetX, final float targetY, final float directionX, final float directionY) {
		for (final Map.Entry<CSound, List<float[]>> entry : this.places.entrySet()) {
			float[] nearest = null;
			float nearestDistance = Float.MAX_VALUE;
			for (final float[] place : entry.getValue()) {
				final float dx = place[0] - targetX;
				final float dy = place[1] - targetY;
				// Squared distance is enough to find the nearest place and avoids a square root.
				final float distance = (dx * dx) + (dy * dy);
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearest = place;
				}
			}
			if (nearest != null) {
				// The height is always set to 0.
				entry.getKey().setPosition(nearest[0], nearest[1], 0);
			}
		}
	}
}
