/*
 * Enumerates four player game outcomes, each usable as a handle whose id is its ordinal.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import com.normerel.interpreter.ast.util.CHandle;

public enum CPlayerGameResult implements CHandle {
	VICTORY, DEFEAT, TIE, NEUTRAL,
	;
	public static final CPlayerGameResult[] VALUES = values();

	@Override
	public int getHandleId() {
		// Ids follow declaration order, so VICTORY is 0 and NEUTRAL is 3; reordering constants
		// changes them.
		return ordinal();
	}
}
