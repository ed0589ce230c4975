package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting;

/**
 * What an ability or an order is aimed at: a point on the map, or a widget standing there.
 */
public interface AbilityTarget {
	float getX();

	float getY();
}
