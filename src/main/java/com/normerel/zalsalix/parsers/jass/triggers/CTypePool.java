/*
 * Keeps type ids with weights in insertion order and draws one at random. pick sums the positive
 * weights, rolls a number below that sum, and walks the entries, taking away each positive weight
 * until the roll drops below zero.
 */
package com.normerel.zalsalix.parsers.jass.triggers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.util.War3ID;

/**
 * A pool of the map's script: object types with weights, from which a random pick takes each type
 * with the chance of its weight among all. Unit and item pools are its two kinds.
 */
public abstract class CTypePool extends AllocatedHandle {
	private final Map<War3ID, Float> weights = new LinkedHashMap<>();

	/** Adds the type with the weight; a type added again takes the new weight. */
	public void add(final War3ID typeId, final float weight) {
		this.weights.put(typeId, weight);
	}

	public void remove(final War3ID typeId) {
		this.weights.remove(typeId);
	}

	/** A type drawn by weight, or null from a pool with no weight in it. */
	public War3ID pick(final Random random) {
		float total = 0;
		for (final float weight : this.weights.values()) {
			total += Math.max(0, weight);
		}
		// A pool that is empty, or whose weights are all zero or negative, has a total of zero, so
		// no type can be drawn.
		if (total <= 0) {
			return null;
		}
		// With weights 1 and 3 the total is 4. A roll of 2.5 passes the first (1.5 left) and ends
		// in the second (-1.5), so the second is drawn three times in four.
		float roll = random.nextFloat() * total;
		War3ID last = null;
		for (final Map.Entry<War3ID, Float> entry : this.weights.entrySet()) {
			if (entry.getValue() > 0) {
				last = entry.getKey();
				roll -= entry.getValue();
				if (roll < 0) {
					return last;
				}
			}
		}
		// Reached when float rounding leaves the roll at or above zero after every entry; the last
		// type with a positive weight is then taken.
		return last;
	}
}
