package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;

/**
 * What a neutral building that serves heroes (a shop, a tavern) holds: the unit holds it at its
 * level and it is found by its code; no code of the game makes one yet.
 */
public class CAbilityNeutralBuilding extends AbstractGenericAliasedAbility {
	public CAbilityNeutralBuilding(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.SPELL;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
