/*
 * Aura ability whose buff carries two per-level values: a magic resistance read unchanged from
 * DataA and a healing factor built from DataB. createBuff ignores the source and recipient units
 * and gives every buff the values stored by the latest populateAuraData call.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.forsakenpaladin;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CAbilityAuraBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffAuraBase;

public class CAbilitySacredAura extends CAbilityAuraBase {
	private float magicResistance;
	private float healingFactor;

	public CAbilitySacredAura(final int handleId, final War3ID alias, final War3ID buffAlias) {
		super(handleId, alias, buffAlias);
	}

	@Override
	public void populateAuraData(final GameObject worldEditorAbility, final int level) {
		this.magicResistance = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		// DataB is a percentage added to 1, e.g. 25 gives a factor of 1.25.
		this.healingFactor = 1.0f + (worldEditorAbility.getFieldAsFloat("DataB" + level, 0) / 100f);
	}

	@Override
	public CBuffAuraBase createBuff(final int handleId, final CUnit source, final CUnit unit) {
		return new CBuffSacredAura(handleId, getBuffId(), this.magicResistance, this.healingFactor);
	}
}
