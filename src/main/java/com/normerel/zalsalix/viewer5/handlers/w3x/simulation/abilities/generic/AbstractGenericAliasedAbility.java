/*
 * Adds a level and per-level mana cost and cooldown overrides to an ability. Each override is
 * stored in a map keyed by level, and its getter returns null when none was set, so the caller
 * falls back to the data's value.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic;

import java.util.HashMap;
import java.util.Map;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;

/**
 * An ability made from a row of the ability data, with a level. It starts at level 1. The script may
 * set its mana cost and cooldown by level.
 */
public abstract class AbstractGenericAliasedAbility extends AbstractCAbility implements CLevelingAbility {
	/**
	 * Levels are stored as given, with no range check.
	 */
	private int level = 1;
	/** The mana costs and cooldowns that the script set by level, in place of the data's. */
	private final Map<Integer, Integer> manaCostOverrides = new HashMap<>();
	private final Map<Integer, Float> cooldownOverrides = new HashMap<>();

	public AbstractGenericAliasedAbility(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public int getLevel() {
		return this.level;
	}

	@Override
	public void setLevel(final CSimulation game, final CUnit unit, final int level) {
		this.level = level;
	}

	public void overrideManaCost(final int level, final int manaCost) {
		this.manaCostOverrides.put(level, manaCost);
	}

	public void overrideCooldown(final int level, final float cooldown) {
		this.cooldownOverrides.put(level, cooldown);
	}

	/** The mana cost that the script set for the level, or null for the data's. */
	public Integer getManaCostOverride(final int level) {
		return this.manaCostOverrides.get(level);
	}

	/** The cooldown that the script set for the level, or null for the data's. */
	public Float getCooldownOverride(final int level) {
		return this.cooldownOverrides.get(level);
	}
}
