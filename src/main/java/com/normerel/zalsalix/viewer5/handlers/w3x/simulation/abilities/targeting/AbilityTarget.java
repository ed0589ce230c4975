/*
 * The target of an order, readable as a position and dispatched by kind through a visitor.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting;

/**
 * What an order or an ability aims at: a point on the map, or a widget (unit, destructable, item).
 */
public interface AbilityTarget {
	float getX();

	float getY();

	<T> T visit(AbilityTargetVisitor<T> visitor);
}
