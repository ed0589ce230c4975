/*
 * Builds the abilities for one ability type. createAbility picks the order id and the ability
 * class from the parsed definition. setLevel leaves the level change to the ability itself.
 * levelDataFor rebuilds the values of each level with the fields the script set laid over the row.
 * createAbility hands over level data built from the row alone, while levelDataFor builds a fresh
 * list on every call.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.ScriptFieldOverlay;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.CAbilityAbilityBuilderActiveNoTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.CAbilityAbilityBuilderActiveUnitTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.CAbilityAbilityBuilderPassive;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser.AbilityBuilderParser;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIdUtils;

/**
 * The type of an ability made by the ability builder: the row's values at each level, and the
 * definition that gives the code its behaviour. Its abilities are of the definition's kind.
 */
public class CAbilityTypeAbilityBuilder extends CAbilityType<CAbilityTypeAbilityBuilderLevelData> {
	private final GameObject abilityEditorData;
	private final AbilityBuilderParser config;

	public CAbilityTypeAbilityBuilder(final War3ID alias, final War3ID code,
			final List<CAbilityTypeAbilityBuilderLevelData> levelData, final GameObject abilityEditorData,
			final AbilityBuilderParser config) {
		super(alias, code, levelData);
		this.abilityEditorData = abilityEditorData;
		this.config = config;
	}

	@Override
	public CAbility createAbility(final int handleId) {
		// The definition's order id wins when it is not 0, and a missing key leaves it at 0;
		// otherwise the first value of the row's Order field is turned into an order id.
		final int orderId = (this.config.getOrderId() != 0) ? this.config.getOrderId()
				: OrderIdUtils.getOrderId(this.abilityEditorData.getFieldAsString("Order", 0));
		// A passive ability takes no order id; PASSIVE and any other kind land in the default
		// branch.
		switch (this.config.getType()) {
		case NOTARGET:
			return new CAbilityAbilityBuilderActiveNoTarget(handleId, getCode(), getAlias(), this.config,
					getLevelData(), orderId);
		case UNITTARGET:
			return new CAbilityAbilityBuilderActiveUnitTarget(handleId, getCode(), getAlias(), this.config,
					getLevelData(), orderId);
		default:
			return new CAbilityAbilityBuilderPassive(handleId, getCode(), getAlias(), this.config, getLevelData());
		}
	}

	@Override
	public void setLevel(final CSimulation game, final CUnit unit, final CLevelingAbility existingAbility,
			final int level) {
		// The type keeps no per-unit state, so the ability changes its own level.
		existingAbility.setLevel(game, unit, level);
	}

	/** The values of each level for the ability, the fields that the script set on it laid over the row. */
	public List<CAbilityTypeAbilityBuilderLevelData> levelDataFor(final CAbility ability) {
		// Only an AbstractCAbility carries script fields to lay over the row; any other ability
		// reads the plain row.
		final GameObject data = (ability instanceof AbstractCAbility)
				? ScriptFieldOverlay.of((AbstractCAbility) ability, this.abilityEditorData)
				: this.abilityEditorData;
		final List<CAbilityTypeAbilityBuilderLevelData> levelData = new ArrayList<>();
		// Levels count from 1 up to the number the type has. Example: a type with 3 levels gives
		// data for levels 1, 2 and 3, in that order.
		for (int level = 1; level <= getLevelData().size(); level++) {
			levelData.add(new CAbilityTypeAbilityBuilderLevelData(data, level));
		}
		return levelData;
	}
}
