/*
 * Reads one placed doodad from the doodad file's shared buffer, field by field, and reads past the
 * parts it does not keep so the next entry starts in the right place. Two flags from the file
 * parser change the layout: the dropped-item part exists only in version 8 files, and the skin id
 * only from game version 132 on.
 */
package com.normerel.zalsalix.parsers.w3x.doo;

import com.normerel.zalsalix.util.War3ID;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One doodad or destructable placed on a map.
 */
public final class Doodad {
	private final War3ID id;
	private final int variation;
	private final float[] location = new float[3];
	private final float angle;
	private final float[] scale = new float[3];
	private final int flags;
	private final short life;

	Doodad(final ByteBuffer buffer, final boolean itemDrops, final boolean skin) throws IOException {
		this.id = War3MapDoo.readId(buffer);
		this.variation = buffer.getInt();
		for (int i = 0; i < 3; i++) {
			this.location[i] = buffer.getFloat();
		}
		this.angle = buffer.getFloat();
		for (int i = 0; i < 3; i++) {
			this.scale[i] = buffer.getFloat();
		}
		if (skin) {
			buffer.getInt();
		}
		// Both bytes are read unsigned, 0 to 255, so a stored 0xFF gives 255, not -1.
		this.flags = buffer.get() & 0xFF;
		this.life = (short) (buffer.get() & 0xFF);
		if (itemDrops) {
			// the item table of the map, or -1
			buffer.getInt();
			skipItemSets(buffer);
		}
		// the editor's number
		buffer.getInt();
	}

	/** Reads past sets of dropped items: each a count of an id and a chance each. */
	static void skipItemSets(final ByteBuffer buffer) throws IOException {
		for (int set = 0, sets = War3MapDoo.count(buffer); set < sets; set++) {
			final int items = War3MapDoo.count(buffer);
			// Each item is 8 bytes. A jump past the buffer's end throws IllegalArgumentException,
			// which the file parser reports as the file ending early.
			buffer.position(buffer.position() + (items * 8));
		}
	}

	public War3ID getId() {
		return this.id;
	}

	public int getVariation() {
		return this.variation;
	}

	/** x, y and z in the world. */
	public float[] getLocation() {
		// The same array is returned every time, so a change by the caller shows in the doodad.
		return this.location;
	}

	/** The facing, in radians. */
	public float getAngle() {
		return this.angle;
	}

	/** The scale along x, y and z. */
	public float[] getScale() {
		return this.scale;
	}

	/** The editor's flags; bit 0x2 marks a doodad that is shown. */
	public int getFlags() {
		return this.flags;
	}

	/** The life in percent of the full life. */
	public short getLife() {
		return this.life;
	}
}
