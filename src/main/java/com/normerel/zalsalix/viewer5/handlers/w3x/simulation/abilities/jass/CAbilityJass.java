/*
 * Holds a script-made ability's settings as plain flags that the script sets and other code reads.
 * Its add, remove, tick and death hooks do nothing, so the ability never changes its unit on its
 * own. It reports itself as a spell, and a visitor reaches it through the overload for this class.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.jass;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;

/**
 * An ability that a script made (CreateJassAbility) under an ability id, for the script's own
 * use: it keeps the script's scope, its kind (physical, universal) for the target rules, and
 * whether it stays usable while its unit is built or upgraded.
 */
public class CAbilityJass extends AbstractGenericAliasedAbility {
	private final GlobalScope globalScope;
	/**
	 * All four flags start false, as Java fields do, until the script sets them.
	 */
	private boolean physical;
	private boolean universal;
	private boolean enabledWhileUpgrading;
	private boolean enabledWhileUnderConstruction;

	public CAbilityJass(final int handleId, final War3ID alias, final GlobalScope globalScope) {
		// The alias is passed as both the code and the alias, so the ability's base id is the id
		// it was made under.
		super(handleId, alias, alias);
		this.globalScope = globalScope;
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
		// Always SPELL, whichever flags the script has set.
		return CAbilityCategory.SPELL;
	}

	public boolean isPhysical() {
		return this.physical;
	}

	public void setPhysical(final boolean physical) {
		this.physical = physical;
	}

	public boolean isUniversal() {
		return this.universal;
	}

	public void setUniversal(final boolean universal) {
		this.universal = universal;
	}

	public boolean isEnabledWhileUpgrading() {
		return this.enabledWhileUpgrading;
	}

	public void setEnabledWhileUpgrading(final boolean enabledWhileUpgrading) {
		this.enabledWhileUpgrading = enabledWhileUpgrading;
	}

	public void setEnabledWhileUnderConstruction(final boolean enabledWhileUnderConstruction) {
		this.enabledWhileUnderConstruction = enabledWhileUnderConstruction;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		// Passes itself as CAbilityJass, so the compiler picks the visitor's overload for this
		// class.
		return visitor.accept(this);
	}
}
