/*
 * Reads one force record from the information file's buffer, in this order: a skipped flags int,
 * the player mask, and a NUL-terminated name read through War3MapW3i.string.
 */
package com.normerel.zalsalix.parsers.w3x.w3i;

import java.nio.ByteBuffer;

/**
 * One force of a map's information file: a team of player slots.
 */
public final class Force {
	private final int playerMasks;
	private final String name;

	Force(final ByteBuffer buffer) {
		// allied, allied victory, shared vision, shared units...
		buffer.getInt();
		this.playerMasks = buffer.getInt();
		this.name = War3MapW3i.string(buffer);
	}

	/** Bit n is set when player slot n belongs to the force. */
	public int getPlayerMasks() {
		return this.playerMasks;
	}

	public String getName() {
		return this.name;
	}
}
