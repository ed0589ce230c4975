/*
 * Gives a no-target channel ability its behaviour by passing each override to its own
 * ChannelSpell, which holds both the level data and the state of the current cast. populateData
 * has to run before a cast so that begin, tick and end work on loaded values. doEffect starts the
 * channel, doChannelTick keeps it running for as long as it returns true, and doChannelEnd gives
 * back any abilities the cast disabled.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.channel;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

public class CAbilityChannel extends CAbilityNoTargetSpellBase {
	/**
	 * Each ability instance owns its own spell, so the end tick, the art schedule and the disabled
	 * flag of one ability never mix with those of another.
	 */
	private final ChannelSpell spell = new ChannelSpell();

	public CAbilityChannel(final int handleId, final War3ID alias) {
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
		return this.spell.tick(simulation, caster, getAlias());
	}

	@Override
	public void doChannelEnd(final CSimulation game, final CUnit unit, final AbilityTarget target,
			final boolean interrupted) {
		// The interrupted flag is not passed on, so an interrupted channel and a completed one
		// restore the caster's other abilities in the same way.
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
		// Magic is defined as not physical, so for any options value exactly one of the two is
		// true.
		return !this.spell.isPhysical();
	}
}
