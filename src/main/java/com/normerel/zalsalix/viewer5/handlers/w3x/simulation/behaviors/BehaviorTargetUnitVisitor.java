/*
 * A stateless visitor that finds a behavior's unit target, returning null for every kind except
 * moves and ranged behaviors. A move defers to the ranged behavior it walks for. A ranged behavior
 * passes its target through AbilityTargetVisitor.UNIT, so the answer is whatever that visitor
 * gives for the target.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorAbilityBuilderBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorAbilityBuilderNoTarget;

/**
 * The unit that a behavior acts on: a ranged behavior's target when it is a unit, also while the
 * move walks into range for it; null for any other behavior.
 */
public final class BehaviorTargetUnitVisitor implements CBehaviorVisitor<CUnit> {
	/**
	 * The visitor keeps no state, so the one shared instance serves every caller, and the private
	 * constructor keeps it the only one.
	 */
	public static final BehaviorTargetUnitVisitor INSTANCE = new BehaviorTargetUnitVisitor();

	private BehaviorTargetUnitVisitor() {
	}

	@Override
	public CUnit accept(final CBehaviorAbilityBuilderBase behaviorAbilityBuilderBase) {
		return null;
	}

	@Override
	public CUnit accept(final CBehaviorAbilityBuilderNoTarget behaviorAbilityBuilderNoTarget) {
		return null;
	}

	@Override
	public CUnit accept(final CBehavior behavior) {
		return null;
	}

	@Override
	public CUnit accept(final CBehaviorMove behaviorMove) {
		final CRangedBehavior rangedBehavior = behaviorMove.getRangedBehavior();
		// A move of its own has no ranged behavior and gives null. Otherwise the CRangedBehavior
		// overload is called directly; overloads are chosen by static type, so that overload runs
		// whatever the ranged behavior's class.
		return (rangedBehavior == null) ? null : accept(rangedBehavior);
	}

	@Override
	public CUnit accept(final CRangedBehavior rangedBehavior) {
		final AbilityTarget target = rangedBehavior.getTarget();
		// A behavior that has no target yet gives null without visiting.
		return (target == null) ? null : target.visit(AbilityTargetVisitor.UNIT);
	}
}
