/*
 * Declares the per-level data read of every spell and its damage kind. The caller supplies the
 * ability's data row and a level to populate. The defaults make a spell magic, not physical and
 * not universal unless an implementer overrides them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;

/**
 * A spell: a leveled ability whose values at each level are read from its row of the ability
 * data.
 */
public interface CAbilitySpell extends CLevelingAbility {
	/**
	 * Reads the values of the level from the row.
	 */
	void populate(GameObject worldEditorAbility, int level);

	/** Whether the spell counts as physical for the target rules (ethereal units are immune). */
	default boolean isPhysical() {
		return false;
	}

	/** Whether the spell reaches units immune to magic. */
	default boolean isUniversal() {
		return false;
	}

	/**
	 * These three defaults are independent, so overriding isPhysical leaves isMagic true unless it
	 * is overridden too.
	 */
	default boolean isMagic() {
		return true;
	}
}
