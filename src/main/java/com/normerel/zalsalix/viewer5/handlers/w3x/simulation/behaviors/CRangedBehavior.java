/*
 * Links a ranged behavior with the unit's move behavior: the move asks isWithinRange to know when
 * to stop, calls endMove when it stops, and walks toward getTarget.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

/**
 * A behavior that acts on a target from within some range: until the unit is in range, its move
 * behavior walks it there and hands back to this one.
 */
public interface CRangedBehavior extends CBehavior {
	boolean isWithinRange(CSimulation game);

	/** Called when the move toward the target ends, reached or not. */
	void endMove(CSimulation game, boolean interrupted);

	AbilityTarget getTarget();
}
