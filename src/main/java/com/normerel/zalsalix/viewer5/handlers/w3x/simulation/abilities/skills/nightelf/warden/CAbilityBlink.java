/*
 * Moves the caster along the line toward the target point, clamping the distance between the
 * level's minimum and maximum, then settles the caster at a free point and tells the simulation it
 * was repositioned.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.warden;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPointTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

/**
 * Blink (AEbl): the caster goes at once to the point, no farther than the level's maximum range
 * (DataA) and no nearer than its minimum range (DataB), along the line towards the point.
 */
public class CAbilityBlink extends CAbilityPointTargetSpellBase {
	private float maximumRange;
	private float minimumRange;

	public CAbilityBlink(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.maximumRange = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.minimumRange = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
	}

	@Override
	public int getBaseOrderId() {
		return 852525;
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		final float dx = target.getX() - caster.getX();
		final float dy = target.getY() - caster.getY();
		final float distance = (float) StrictMath.hypot(dx, dy);
		float reach = distance;
		// A maximum of zero or less means no upper limit. The minimum is applied afterwards, so if
		// it exceeds the maximum, the minimum wins. For example, with a maximum of 1000 and the
		// target 1500 away, the reach is 1000; with a minimum of 200 and the target 50 away, the
		// reach is 200, past the point.
		if ((this.maximumRange > 0) && (reach > this.maximumRange)) {
			reach = this.maximumRange;
		}
		if (reach < this.minimumRange) {
			reach = this.minimumRange;
		}
		// When the target is the caster's own spot, there is no direction to scale, so the caster
		// stays put instead of dividing by zero, even if a minimum range is set.
		final float x = distance == 0 ? caster.getX() : caster.getX() + ((dx / distance) * reach);
		final float y = distance == 0 ? caster.getY() : caster.getY() + ((dy / distance) * reach);
		final float[] free = caster.findFreePoint(x, y, simulation);
		caster.setPointAndCheckUnstuck(free[0], free[1], simulation);
		simulation.unitRepositioned(caster);
		return false;
	}
}
