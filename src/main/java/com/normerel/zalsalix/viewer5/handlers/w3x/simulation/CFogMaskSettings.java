/*
 * A read-only view of the two visibility switches, so the simulation can check them without
 * knowing where they are stored.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * Whether the map hides what no unit of a player sees: the fog over explored ground, and the
 * black mask over ground never explored. Scripts switch both.
 */
public interface CFogMaskSettings {
	boolean isFogEnabled();

	boolean isFogMaskEnabled();
}
