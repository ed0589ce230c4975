package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;

/**
 * An ability made from a row of the ability data, with a level. It starts at level 1.
 */
public abstract class AbstractGenericAliasedAbility extends AbstractCAbility implements CLevelingAbility {
	private int level = 1;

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
}
