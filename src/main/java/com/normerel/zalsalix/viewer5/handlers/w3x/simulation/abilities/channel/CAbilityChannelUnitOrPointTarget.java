/*
 * Gives a channel ability that accepts either a unit or a point its behaviour by passing each
 * override to its own ChannelSpell. The target argument is never read in any of these methods, so
 * a unit target and a point target produce the same channel timing, caster art and ability
 * disabling.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.channel;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityUnitOrPointTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

public class CAbilityChannelUnitOrPointTarget extends CAbilityUnitOrPointTargetSpellBase {
	private final ChannelSpell spell = new ChannelSpell();

	public CAbilityChannelUnitOrPointTarget(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return this.spell.getBaseOrderId();
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.spell.populate(worldEditorAbility, level);
		if (!this.spell.isVisible()) {
			setIconShowing(false);
		}
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		return this.spell.begin(simulation, caster, this);
	}

	@Override
	public boolean doChannelTick(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		// Returns false once the game tick reaches the end tick that begin computed, and this ends
		// the channel. Until then it may spawn caster art on the spell's interval.
		return this.spell.tick(simulation, caster, getAlias());
	}

	@Override
	public void doChannelEnd(final CSimulation game, final CUnit unit, final AbilityTarget target,
			final boolean interrupted) {
		// This does something only if begin actually disabled the caster's other spells; otherwise
		// the call does nothing.
		this.spell.end(unit, this);
	}

	@Override
	public boolean isUniqueCast() {
		return this.spell.isUniqueCast();
	}

	@Override
	public boolean isPhysical() {
		return this.spell.isPhysical();
	}

	@Override
	public boolean isUniversal() {
		return this.spell.isUniversal();
	}

	@Override
	public boolean isMagic() {
		// Physical and magic are mutually exclusive here, because both come from the single
		// physical bit.
		return !this.spell.isPhysical();
	}
}
