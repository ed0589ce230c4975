/*
 * A type for a one-button ability used by an order. It adds the order id, the aimed area and the
 * toggle state to a level.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic;

/**
 * An ability with one button on the unit's command card that a unit uses by an order, such as a
 * spell: the order that uses it, the area that the interface shows while it is aimed, and, for a
 * toggled ability, whether it is on.
 */
public interface GenericSingleIconActiveAbility extends CLevelingAbility {
	int getBaseOrderId();

	/** The area shown while the ability is aimed; NaN when it shows none. */
	float getUIAreaOfEffect();

	boolean isToggleOn();
}
