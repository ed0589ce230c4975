package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item;

import java.util.Locale;

/**
 * Equipment-slot / wearability classification for item tiers, plus the fixed
 * loadout-slot mapping.
 *
 * <p>There are nine fixed loadout slots. An equipment type declares which
 * loadout slot(s) it wears; {@link #NONE NONE} and {@link #ANY ANY} wear nothing.
 */
public enum CEquipmentType {

	/** No equipment slot. */
	NONE,

	/** Wearable in the head loadout slot. */
	HEAD(0),

	/** Wearable in the chest loadout slot. */
	CHEST(1),

	/** Wearable in the gloves loadout slot. */
	GLOVES(2),

	/** Wearable in the boots loadout slot. */
	BOOTS(3),

	/** Wearable in either ring loadout slot. */
	RING(4, 5),

	/** Primary weapon loadout slot. */
	PRIMARY(6),

	/** Offhand loadout slot. */
	OFFHAND(7),

	/** Wearable in the trinket loadout slot. */
	TRINKET(8),

	/** Wildcard value; wears in no loadout slot. */
	ANY;

	/** The number of fixed loadout slots (indices 0..LOADOUT_SLOTS-1). */
	public static final int LOADOUT_SLOTS = 9;

	/** Indexable copy of {@link #values()} for id lookups. */
	public static final CEquipmentType[] VALUES = values();

	private final int[] loadoutSlots;

	/**
	 * NONE and ANY pass no slots and so hold an empty array: fitsSlot is false for every index and
	 * isWearable is false.
	 */
	private CEquipmentType(final int... loadoutSlots) {
		this.loadoutSlots = loadoutSlots;
	}

	/**
	 * Converts an integer id to an equipment type (mirrors {@link #ordinal()}).
	 *
	 * @param id the ordinal value
	 * @return the equivalent enum value, or {@link #NONE} when id is out of range
	 */
	public static CEquipmentType fromId(final int id) {
		// Negative or too-large ids fall back to NONE instead of throwing, so a bad id reads the
		// same as NONE.
		return (id >= 0 && id < VALUES.length) ? VALUES[id] : NONE;
	}

	/**
	 * Looks up an equipment type by name (case-insensitive).
	 *
	 * @param name the name (eg "head", "primary")
	 * @return the equivalent enum value, or {@link #NONE} when not found
	 */
	public static CEquipmentType fromName(final String name) {
		if (name != null) {
			// Locale.ROOT keeps case folding independent of the default locale; surrounding
			// whitespace is ignored.
			final String upperName = name.trim().toUpperCase(Locale.ROOT);
			for (final CEquipmentType e : VALUES) {
				if (e.name().equals(upperName)) {
					return e;
				}
			}
		}
		return NONE;
	}

	/**
	 * @param slotIndex a fixed loadout slot index
	 * @return whether this equipment type wears in that loadout slot
	 */
	public boolean fitsSlot(final int slotIndex) {
		for (final int slot : loadoutSlots) {
			if (slot == slotIndex) {
				return true;
			}
		}
		return false;
	}

	/** @return the fixed loadout slot index(es) this equipment type wears in. */
	public int[] getLoadoutSlots() {
		// A copy, so callers cannot alter the shared slot array; RING returns {4, 5}.
		return loadoutSlots.clone();
	}

	/** @return whether this equipment type wears in at least one loadout slot. */
	public boolean isWearable() {
		return loadoutSlots.length > 0;
	}
}
