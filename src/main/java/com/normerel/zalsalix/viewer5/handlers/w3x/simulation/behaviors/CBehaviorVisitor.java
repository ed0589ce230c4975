/*
 * Double-dispatch visitor: a behavior's visit passes itself to the accept overload matching its
 * compile-time type, as hold position does through the general CBehavior overload, so each
 * implementer yields one result T.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorAbilityBuilderBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorAbilityBuilderNoTarget;

public interface CBehaviorVisitor<T> {
	T accept(CBehaviorAbilityBuilderBase behaviorAbilityBuilderBase);

	T accept(CBehaviorAbilityBuilderNoTarget behaviorAbilityBuilderNoTarget);

	T accept(CBehavior behavior);

	T accept(CBehaviorMove behaviorMove);

	T accept(CRangedBehavior cRangedBehavior);
}
