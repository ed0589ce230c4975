/*
 * Reads one player slot record in place, keeping its number, type, race and name and skipping the
 * rest, so that the buffer ends at the next record. The record grows by eight bytes from version
 * 31, and the caller's version decides whether they are skipped.
 */
package com.normerel.zalsalix.parsers.w3x.w3i;

import java.nio.ByteBuffer;

/**
 * One player slot of a map's information file.
 */
public final class Player {
	private static final int ENEMY_PRIORITIES = 31;

	private final int id;
	private final int type;
	private final int race;
	private final String name;

	Player(final ByteBuffer buffer, final int version) {
		this.id = buffer.getInt();
		this.type = buffer.getInt();
		this.race = buffer.getInt();
		// fixed start location
		buffer.getInt();
		this.name = War3MapW3i.string(buffer);
		// start location x and y, ally priorities low and high
		buffer.position(buffer.position() + 16);
		// Without this skip, every later player and force in a version-31 file would be read eight
		// bytes off.
		if (version >= ENEMY_PRIORITIES) {
			// enemy priorities low and high
			buffer.position(buffer.position() + 8);
		}
	}

	/** The slot's player number. */
	public int getId() {
		return this.id;
	}

	/** Who plays the slot (a human, the computer, a neutral or a rescuable player). */
	public int getType() {
		return this.type;
	}

	/** The slot's race number. */
	public int getRace() {
		return this.race;
	}

	public String getName() {
		return this.name;
	}
}
