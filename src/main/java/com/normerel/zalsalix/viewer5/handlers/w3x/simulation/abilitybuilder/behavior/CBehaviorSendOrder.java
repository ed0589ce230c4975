/*
 * Puts off an order by one step. An ability action installs this behavior, and its first update
 * issues the stored order and target through the unit's own order path. If the order is taken, the
 * unit's new current behavior is returned; otherwise the next queued order is. begin and end do
 * nothing, because nothing is started before update.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * Gives the unit an order on its next step, as an ability's action asks, so that the order starts
 * after the behavior of the ability that sent it has ended rather than inside it. An order that no
 * ability of the unit takes is dropped, and the unit goes on with its queue.
 */
public class CBehaviorSendOrder extends ABBehavior {
	private final int orderId;
	/** Null for an order without a target. */
	private final AbilityTarget target;

	public CBehaviorSendOrder(final CUnit unit, final int orderId, final AbilityTarget target) {
		super(unit, orderId);
		this.orderId = orderId;
		this.target = target;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		if (this.unit.order(game, this.orderId, this.target)) {
			// The order has begun its own behavior in place of this one.
			return this.unit.getCurrentBehavior();
		}
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
	}

	@Override
	public boolean interruptable() {
		return true;
	}
}
