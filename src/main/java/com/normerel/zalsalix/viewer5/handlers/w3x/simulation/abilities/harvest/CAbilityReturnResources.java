/*
 * Records, per level, which loads a drop-off building takes, as two flags read through accepts and
 * the getters. A field counts as set when its integer is nonzero, so a missing field turns that
 * resource away. All lifecycle hooks are empty, so the flags change only when populate runs again.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ResourceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * What makes a building a place where workers of its player bring their loads: its row says
 * whether it takes in gold (DataA) and lumber (DataB). It takes no orders.
 */
public class CAbilityReturnResources extends AbstractGenericAliasedAbility implements CAbilitySpell {
	private boolean acceptGold;
	private boolean acceptLumber;

	public CAbilityReturnResources(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
		// Any nonzero value, such as 1 or -1, sets the flag; 0 or a missing field clears it.
		this.acceptGold = worldEditorAbility.getFieldAsInteger("DataA" + level, 0) != 0;
		this.acceptLumber = worldEditorAbility.getFieldAsInteger("DataB" + level, 0) != 0;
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
		return CAbilityCategory.CORE;
	}

	public boolean isAcceptGold() {
		return this.acceptGold;
	}

	public boolean isAcceptLumber() {
		return this.acceptLumber;
	}

	/** Whether loads of the resource may be brought here. */
	public boolean accepts(final ResourceType resourceType) {
		// A null type matches neither case and gives false; with both flags set, gold and lumber
		// are each taken.
		return ((resourceType == ResourceType.GOLD) && this.acceptGold)
				|| ((resourceType == ResourceType.LUMBER) && this.acceptLumber);
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
