/*
 * Makes an ability type from one alias and its row of ability data.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;

/**
 * Makes the ability types of one built-in code from the rows of the ability data that use it.
 */
public interface CAbilityTypeDefinition {
	/**
	 * The alias names the row; the row gives the code and the per-level values.
	 */
	CAbilityType<?> createAbilityType(War3ID alias, GameObject abilityEditorData);
}
