/*
 * Simulation code reports command failures through this listener by player index and message key.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

/**
 * Told by the simulation why a player's command could not be carried out, for the interface to
 * show the player; a game that is not shown holds {@link #DO_NOTHING}.
 */
public interface CommandErrorListener {
	/**
	 * @param error the key of the message (Nogold, Nofood...)
	 */
	void showInterfaceError(int playerIndex, String error);

	/**
	 * Ignores both arguments, so a game without a display can pass it.
	 */
	CommandErrorListener DO_NOTHING = (playerIndex, error) -> {
	};
}
