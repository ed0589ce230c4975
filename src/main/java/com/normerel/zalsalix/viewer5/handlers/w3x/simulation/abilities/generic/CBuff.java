/*
 * Declares what a buff reports about itself: its remaining and total duration, whether it shows a
 * timed life bar, and three flags. It inherits its level from CLevelingAbility.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * A buff: an effect that something put on a unit, held among its abilities.
 */
public interface CBuff extends CLevelingAbility {
	/**
	 * Seconds left before the buff runs out.
	 */
	float getDurationRemaining(CSimulation game, CUnit unit);

	/**
	 * Seconds that the buff lasts in all.
	 */
	float getDurationMax();

	/**
	 * Whether the unit shows the buff's time as a bar, as summoned units do.
	 */
	boolean isTimedLifeBar();

	boolean isDispellable();

	boolean isMagic();

	boolean isPositive();
}
