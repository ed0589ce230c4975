/*
 * A unit that is not an illusion keeps the flag false, both factors at 1 and the map empty.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.HashMap;
import java.util.Map;

import com.normerel.zalsalix.util.War3ID;

/**
 * Whether a unit is an illusion, how many times the damage dealt to it an illusion takes, and the
 * levels of its source's abilities.
 */
final class CUnitIllusionState {
	boolean illusion;
	/**
	 * Damage taken is multiplied by this: 1 leaves it as is, 2 doubles it.
	 */
	float illusionDamageTakenFactor = 1.0f;
	/** How many times the damage of its attacks an illusion deals. */
	float illusionDamageDealtFactor = 1.0f;
	/** The levels of its source's abilities, by alias, that an illusion reports as its own. */
	final Map<War3ID, Integer> sourceAbilityLevels = new HashMap<>();
}
