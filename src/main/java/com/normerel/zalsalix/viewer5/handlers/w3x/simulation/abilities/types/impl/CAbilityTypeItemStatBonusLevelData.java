/*
 * Holds one level of an item ability's attribute bonus as fixed strength, agility and intelligence
 * values. CAbilityType.getItemStatBonus looks for this class in a type's first level.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.impl;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityTypeLevelData;

/**
 * A level of an item's ability that raises its holder's attributes: the strength, agility and
 * intelligence it adds.
 */
public class CAbilityTypeItemStatBonusLevelData extends CAbilityTypeLevelData {
	private final int strength;
	private final int agility;
	private final int intelligence;

	public CAbilityTypeItemStatBonusLevelData(final int strength, final int agility, final int intelligence) {
		this.strength = strength;
		this.agility = agility;
		this.intelligence = intelligence;
	}

	public int getStrength() {
		return this.strength;
	}

	public int getAgility() {
		return this.agility;
	}

	public int getIntelligence() {
		return this.intelligence;
	}
}
