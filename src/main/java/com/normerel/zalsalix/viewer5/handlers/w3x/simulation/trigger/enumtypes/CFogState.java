/*
 * Fog visibility states, each pairing the script's bit flag with the shade that the fog grid
 * stores for it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * What a player sees of a spot of the map. The id is the script's flag bit; the mask is the byte
 * the fog of war grid holds for the state, read as a shade from 0 (clear) to 255 (black).
 */
public enum CFogState {
	/**
	 * (byte) 255 is stored as -1 and (byte) 127 as 127, so the 0 to 255 shade is recovered as
	 * getMask() & 0xFF.
	 */
	MASKED(1, (byte) 255),
	FOGGED(2, (byte) 127),
	VISIBLE(4, (byte) 0);

	public static final CFogState[] VALUES = values();

	private final int id;
	private final byte mask;

	CFogState(final int id, final byte mask) {
		this.id = id;
		this.mask = mask;
	}

	public int getId() {
		return this.id;
	}

	public byte getMask() {
		return this.mask;
	}
}
