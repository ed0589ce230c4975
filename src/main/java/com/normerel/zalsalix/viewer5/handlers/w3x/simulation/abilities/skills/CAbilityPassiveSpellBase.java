/*
 * Gives passive spells the per-level values of a spell while stopping them from being cast. The
 * base order is 0, and doEffect returns false, so a call to it does nothing and begins no channel.
 * visit presents the spell as a passive ability rather than an active one.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconPassiveAbility;

/**
 * A spell that works by being held: it has no order and is never cast.
 */
public abstract class CAbilityPassiveSpellBase extends CAbilitySpellBase implements GenericSingleIconPassiveAbility {
	public CAbilityPassiveSpellBase(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 0;
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		// Returning false means that no channel follows should this ever be called.
		return false;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		// The cast picks the passive overload; CAbilitySpellBase.visit would pick the active one.
		return visitor.accept((GenericSingleIconPassiveAbility) this);
	}
}
