/*
 * Holds a race's script number; equals is not overridden, so races compare by instance.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * A race of the game, known to the scripts by its number (1 human, 2 orc, 3 undead, 4 night elf,
 * 5 demon, 7 other).
 */
public class CRace {
	private final int id;

	public CRace(final int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}
}
