/*
 * Gives a point-targeted channel ability its behaviour by passing each override to a ChannelSpell
 * it owns. The order of calls is populateData, then doEffect, then a doChannelTick each tick while
 * it returns true, then doChannelEnd. This variant also reports the spell's target image area,
 * which the user interface uses as the area-of-effect indicator for the point being aimed at.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.channel;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPointTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

public class CAbilityChannelPointTarget extends CAbilityPointTargetSpellBase {
	private final ChannelSpell spell = new ChannelSpell();

	public CAbilityChannelPointTarget(final int handleId, final War3ID alias) {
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
			// The icon is hidden only when the visible option bit is clear; this method never
			// turns the icon back on.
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
		this.spell.end(unit, this);
	}

	@Override
	public float getUIAreaOfEffect() {
		// The result is NaN unless the target-image bit is set and the area is positive. For
		// example, options 2 with Area 250 gives 250, while options 2 with Area 0, or options 0
		// with any area, gives NaN.
		return this.spell.getTargetImageArea();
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
