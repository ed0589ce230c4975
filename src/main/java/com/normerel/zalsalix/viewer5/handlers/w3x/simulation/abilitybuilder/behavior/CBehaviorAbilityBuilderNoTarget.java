package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * The behavior of an ability made by the ability builder while it is cast without a target. The
 * builder's abilities supply the body; behaviors visit it through {@link CBehavior#visit}.
 */
public abstract class CBehaviorAbilityBuilderNoTarget implements CBehavior {
}
