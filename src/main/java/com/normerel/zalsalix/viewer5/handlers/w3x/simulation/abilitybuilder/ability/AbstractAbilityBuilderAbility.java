/*
 * Base for ability-builder abilities. It reads area, cast range and cooldown from the current
 * level's entry in levelData. It keeps the cooldown on the unit under the alias. It runs the
 * definition's on-add, on-remove and on-level-change actions through ABActionGuard. Each run gets
 * the shared localStore, which maps the ABILITY key to this ability from the start, and a cast id
 * that goes up by one with every run.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABAction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABActionGuard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABLocalStoreKeys;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser.AbilityBuilderParser;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl.CAbilityTypeAbilityBuilderLevelData;

/**
 * What the abilities of the ability builder share: the definition, the values of each level, the
 * local store that the actions keep their values in, and the cooldown, kept on the unit under the
 * ability's alias as a spell's is. The definition's actions run when the ability is added,
 * removed and leveled.
 */
public abstract class AbstractAbilityBuilderAbility extends AbstractGenericAliasedAbility
		implements AbilityBuilderAbility {
	protected final AbilityBuilderParser config;
	/**
	 * Not final: setLevelData can swap it out, and later reads use the new list.
	 */
	private List<CAbilityTypeAbilityBuilderLevelData> levelData;
	/**
	 * Shared by every run of the actions for this ability, so values stored by one run can be read
	 * by the next.
	 */
	protected final Map<String, Object> localStore = new HashMap<>();
	/**
	 * Counts action runs from 0; add, remove and level changes each take the next number.
	 */
	private int castId;

	public AbstractAbilityBuilderAbility(final int handleId, final War3ID code, final War3ID alias,
			final AbilityBuilderParser config, final List<CAbilityTypeAbilityBuilderLevelData> levelData) {
		super(handleId, code, alias);
		this.config = config;
		this.levelData = levelData;
		this.localStore.put(ABLocalStoreKeys.ABILITY, this);
	}

	/** The values of the ability's level; those of the nearest level that the row has. */
	public CAbilityTypeAbilityBuilderLevelData getLevelData() {
		// Clamped to the list: level 0 reads index 0, and level 5 with three entries reads index
		// 2; the list needs at least one entry.
		final int index = Math.max(0, Math.min(this.levelData.size(), getLevel()) - 1);
		return this.levelData.get(index);
	}

	@Override
	public void setLevelData(final List<CAbilityTypeAbilityBuilderLevelData> levelData) {
		this.levelData = levelData;
	}

	@Override
	public void refreshSpellFields(final CSimulation game, final CUnit unit) {
	}

	@Override
	public float getArea() {
		return getLevelData().getArea();
	}

	@Override
	public float getCastRange() {
		return getLevelData().getCastRange();
	}

	@Override
	public float getCooldown() {
		return getLevelData().getCooldown();
	}

	@Override
	public int getCooldownRemainingTicks(final CSimulation game, final CUnit unit) {
		return unit.getCooldownRemainingTicks(game, getAlias());
	}

	@Override
	public void startCooldown(final CSimulation game, final CUnit unit) {
		// The cooldown is kept on the unit under the alias, so a replaced ability with the same
		// alias still sees it.
		unit.beginCooldown(game, getAlias(), getCooldown());
	}

	@Override
	public void resetCooldown(final CSimulation game, final CUnit unit) {
		// Setting a cooldown of 0 ends it at once.
		unit.beginCooldown(game, getAlias(), 0);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		runActions(game, unit, this.config.getOnAddAbility());
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
		runActions(game, unit, this.config.getOnRemoveAbility());
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void setLevel(final CSimulation game, final CUnit unit, final int level) {
		super.setLevel(game, unit, level);
		// Refreshed after the base class sets the level, so the fields come from the new level's
		// data.
		refreshSpellFields(game, unit);
		// The level-change actions run last, when the level and fields are already new.
		runActions(game, unit, this.config.getOnLevelChange());
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.SPELL;
	}

	/** Runs the actions for the caster as one more cast of the ability. */
	protected void runActions(final CSimulation game, final CUnit caster, final List<ABAction> actions) {
		// The alias's string names the run; the post-increment gives this run the current cast id
		// and the next run the one after.
		ABActionGuard.runAll(getAlias().asStringValue(), actions, game, caster, this.localStore, this.castId++);
	}
}
