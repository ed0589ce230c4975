/*
 * Signals a replay that cannot be decoded, carried through IOException throws clauses.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay;

import java.io.IOException;

public class CReplayException extends IOException {
	private static final long serialVersionUID = 1L;

	public CReplayException(final String message) {
		super(message);
	}
}
