/*
 * Gives a unit-targeted channel ability its behaviour by passing each override to a ChannelSpell
 * it owns. The chosen unit is not used by the spell: begin, tick and end work only on the caster,
 * the current game tick and this ability. populateData must run first so that the option bits and
 * timings are loaded.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.channel;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

public class CAbilityChannelUnitTarget extends CAbilityTargetSpellBase {
	private final ChannelSpell spell = new ChannelSpell();

	public CAbilityChannelUnitTarget(final int handleId, final War3ID alias) {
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
		// begin returns false when the follow-through time is zero or negative, so such a level
		// has no channel phase.
		return this.spell.begin(simulation, caster, this);
	}

	@Override
	public boolean doChannelTick(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		// The alias is passed so that tick can spawn the temporary caster effect tied to this
		// ability's id.
		return this.spell.tick(simulation, caster, getAlias());
	}

	@Override
	public void doChannelEnd(final CSimulation game, final CUnit unit, final AbilityTarget target,
			final boolean interrupted) {
		// Runs the same way whether or not the channel was interrupted.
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
		return !this.spell.isPhysical();
	}
}
