/*
 * An ability interface that adds one member, getBaseOrderId, the single order id that casts the
 * ability.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;

/**
 * An ability that one order id casts (a spell), which a custom order string of its row stands for.
 */
public interface SingleOrderAbility extends CAbility {
	int getBaseOrderId();
}
