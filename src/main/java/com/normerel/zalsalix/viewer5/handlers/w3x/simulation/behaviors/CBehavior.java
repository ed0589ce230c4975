/*
 * Behaviors are objects kept per unit and reused through their own reset methods. update hands
 * control on by returning another behavior, begin and end bracket a run, and visit dispatches to
 * the matching overload of a CBehaviorVisitor.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

/**
 * What a unit is doing now (moving, attacking, standing). The unit runs its current behavior once
 * per game turn; the behavior returns the one to run next, itself while it goes on.
 */
public interface CBehavior {
	CBehavior update(CSimulation game);

	void begin(CSimulation game);

	/**
	 * interrupted is true when the run is cut short. A move for a ranged behavior then calls that
	 * behavior's endMove with true.
	 */
	void end(CSimulation game, boolean interrupted);

	/** The order that the interface shows as active while this behavior runs. */
	int getHighlightOrderId();

	/** Whether a new order may replace this behavior at once, instead of waiting in the queue. */
	boolean interruptable();

	CBehaviorCategory getBehaviorCategory();

	<T> T visit(CBehaviorVisitor<T> visitor);
}
