/*
 * Reads one placed unit, item or start location from the units file's shared buffer. It keeps a
 * few fields and reads past the rest, so the next entry starts where it should. The entry's length
 * varies: counted lists of dropped items, inventory, abilities and random choices are passed over
 * by their count times the size of one element.
 */
package com.normerel.zalsalix.parsers.w3x.unitsdoo;

import com.normerel.zalsalix.util.War3ID;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One unit, item or start location placed on a map.
 */
public final class Unit {
	/** The random unit or item that the entry stands for: by level, from a map table, or from a list. */
	private static final int RANDOM_LEVEL = 0;
	private static final int RANDOM_TABLE = 1;
	private static final int RANDOM_LIST = 2;

	private final War3ID id;
	private final float[] location = new float[3];
	private final float angle;
	private final int player;
	private final int hitpoints;
	private final int mana;
	private final int goldAmount;
	private final int customTeamColor;

	/**
	 * A classic entry has 91 bytes when it has no skin, dropped items, inventory or abilities, and
	 * a random value outside 0 to 2. The expansion adds 16 bytes, and a skin adds 4.
	 */
	Unit(final ByteBuffer buffer, final boolean expansion, final boolean skin) throws IOException {
		// Same id reading as the doodad file: the little-endian int is reversed so the id's first
		// character is the highest byte.
		this.id = new War3ID(Integer.reverseBytes(buffer.getInt()));
		// variation
		buffer.getInt();
		for (int i = 0; i < 3; i++) {
			this.location[i] = buffer.getFloat();
		}
		this.angle = buffer.getFloat();
		// scale
		skip(buffer, 12);
		if (skin) {
			skip(buffer, 4);
		}
		// flags
		buffer.get();
		this.player = buffer.getInt();
		// two unknown bytes
		skip(buffer, 2);
		this.hitpoints = buffer.getInt();
		this.mana = buffer.getInt();
		if (expansion) {
			// the item table of the map, or -1
			skip(buffer, 4);
		}
		// Each set is a count followed by that many 8-byte items. With 2 sets of 3 and 1 items, 4
		// + (4 + 24) + (4 + 8) = 44 bytes are passed.
		for (int set = 0, sets = War3MapUnitsDoo.count(buffer); set < sets; set++) {
			// each dropped item: an id and a chance
			skip(buffer, War3MapUnitsDoo.count(buffer) * 8);
		}
		this.goldAmount = buffer.getInt();
		// target acquisition range, hero level
		skip(buffer, 8);
		if (expansion) {
			// strength, agility, intelligence
			skip(buffer, 12);
		}
		// inventory: slot and item id
		skip(buffer, War3MapUnitsDoo.count(buffer) * 8);
		// changed abilities: id, autocast, level
		skip(buffer, War3MapUnitsDoo.count(buffer) * 12);
		// Values other than 0, 1 and 2 have no extra bytes, so reading goes straight on to the
		// colour.
		final int random = buffer.getInt();
		if (random == RANDOM_LEVEL) {
			// level (three bytes) and item class
			skip(buffer, 4);
		}
		else if (random == RANDOM_TABLE) {
			// the table, and the position in it
			skip(buffer, 8);
		}
		else if (random == RANDOM_LIST) {
			// each: an id and a chance
			skip(buffer, War3MapUnitsDoo.count(buffer) * 8);
		}
		this.customTeamColor = buffer.getInt();
		// waygate destination, editor's number
		skip(buffer, 8);
	}

	/**
	 * Moving past the limit throws IllegalArgumentException, which War3MapUnitsDoo reports as the
	 * file ending early.
	 */
	private static void skip(final ByteBuffer buffer, final int bytes) {
		buffer.position(buffer.position() + bytes);
	}

	public War3ID getId() {
		return this.id;
	}

	/** x, y and z in the world. */
	public float[] getLocation() {
		return this.location;
	}

	/** The facing, in radians. */
	public float getAngle() {
		return this.angle;
	}

	/** The owner's player number in the map. */
	public int getPlayer() {
		return this.player;
	}

	/** The hit points it starts with, -1 for the type's own. */
	public int getHitpoints() {
		return this.hitpoints;
	}

	/** The mana it starts with, -1 for the type's own. */
	public int getMana() {
		return this.mana;
	}

	/** The gold a gold mine holds. */
	public int getGoldAmount() {
		return this.goldAmount;
	}

	/** The team colour it takes instead of its owner's, -1 for none. */
	public int getCustomTeamColor() {
		return this.customTeamColor;
	}
}
