package com.normerel.zalsalix.viewer5.handlers.w3x.simthread;

import java.util.function.Supplier;

/**
 * The way the simulation sends a change to its render side. Commands run
 * inline, in the order they are handed over.
 */
public final class RenderCommands {
	/**
	 * Runs a read and hands back its result.
	 */
	public <T> T call(final String name, final Supplier<T> read) {
		// The name is not used. The read runs on the calling thread.
		return read.get();
	}

	/**
	 * Nothing is queued; this is always false.
	 */
	public boolean isQueued() {
		return false;
	}

	/** Runs the command now. */
	public void send(final Runnable command) {
		// Returns only after the command has run, so the caller sees its effects at once.
		command.run();
	}
}
