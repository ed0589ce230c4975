/*
 * Holds the kinds of order button that a script names by an integer.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

/**
 * A button of the command card that gives an order, as the ability behaviors that a script
 * defines hand it to the interface.
 */
public interface COrderButton {
	/**
	 * What an order button takes when pressed: nothing, a unit, a point, either, or it is only
	 * shown. The index in {@link #VALUES} is the script's integer (ConvertOrderButtonType).
	 */
	enum JassOrderButtonType {
		INSTANT_NO_TARGET,
		UNIT_TARGET,
		POINT_TARGET,
		UNIT_OR_POINT_TARGET,
		PASSIVE;

		/**
		 * Java's values() builds a new array on each call, so the array is cached once here; an
		 * integer outside 0 to 4 throws when used as an index.
		 */
		public static final JassOrderButtonType[] VALUES = values();
	}
}
