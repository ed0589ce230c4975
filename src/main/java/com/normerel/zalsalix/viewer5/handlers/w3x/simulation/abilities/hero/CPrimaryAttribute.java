/*
 * Lists the three attributes that can be a hero's primary attribute.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero;

/**
 * The attribute of a hero that also raises its attack damage.
 */
public enum CPrimaryAttribute {
	STRENGTH,
	INTELLIGENCE,
	AGILITY;
}
