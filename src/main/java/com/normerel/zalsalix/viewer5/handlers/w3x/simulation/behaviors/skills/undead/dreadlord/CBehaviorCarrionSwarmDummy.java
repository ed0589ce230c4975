/*
 * Uses the ranged base to walk the caster until canReach reports the point within the ability's
 * cast range. On the first in-range update it turns the caster toward the point, launches the
 * swarm and polls the next order, all in one step and without any casting time. The point never
 * becomes invalid, and begin and end do nothing, so the behavior keeps no state of its own beyond
 * the target held by the base.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.undead.dreadlord;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.dreadlord.CAbilityCarrionSwarmDummy;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;

/**
 * Walks the caster into range of the point, turns it there and sends the swarm.
 */
public class CBehaviorCarrionSwarmDummy extends CAbstractRangedBehavior {
	private final CAbilityCarrionSwarmDummy ability;

	public CBehaviorCarrionSwarmDummy(final CUnit unit, final CAbilityCarrionSwarmDummy ability) {
		super(unit);
		this.ability = ability;
	}

	/**
	 * The base's innerReset stores the point; there is no cast state of its own to clear.
	 */
	public CBehavior reset(final CSimulation game, final AbilityPointTarget point) {
		return innerReset(point);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		return this.unit.canReach(this.target, this.ability.getCastRange());
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		// atan2 of the y and x offsets, turned into degrees. For example, a point 10 units
		// straight up in y gives 90, and a point 5 units to the left in x gives 180. StrictMath
		// gives the same bits on every JVM.
		this.unit.setFacing((float) StrictMath.toDegrees(StrictMath.atan2(this.target.getY() - this.unit.getY(),
				this.target.getX() - this.unit.getX())));
		// Launches on the first in-range update, whatever the facing window says.
		this.ability.launch(game, this.unit, this.target);
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		// A point cannot die, so the walk is never dropped for an invalid target.
		return true;
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
	}

	@Override
	public int getHighlightOrderId() {
		return CAbilityCarrionSwarmDummy.ORDER_CARRION_SWARM;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.SPELL;
	}
}
