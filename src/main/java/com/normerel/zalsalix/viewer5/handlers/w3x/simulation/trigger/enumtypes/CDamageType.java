/*
 * Lists the script damage types with their script integers and whether each is physical, magic or
 * neither. The static block fills VALUES, so a script integer finds its type with a single array
 * read.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * The damage types of the scripts. {@link #VALUES} is indexed by the script's integer; the
 * integers that scripts leave unused hold null. Universal damage is neither magic nor physical.
 */
public enum CDamageType {
	UNKNOWN(0, Kind.NEITHER),
	NORMAL(4, Kind.PHYSICAL),
	ENHANCED(5, Kind.PHYSICAL),
	FIRE(8, Kind.MAGIC),
	COLD(9, Kind.MAGIC),
	LIGHTNING(10, Kind.MAGIC),
	POISON(11, Kind.PHYSICAL),
	DISEASE(12, Kind.PHYSICAL),
	DIVINE(13, Kind.MAGIC),
	MAGIC(14, Kind.MAGIC),
	SONIC(15, Kind.MAGIC),
	ACID(16, Kind.PHYSICAL),
	FORCE(17, Kind.MAGIC),
	DEATH(18, Kind.MAGIC),
	MIND(19, Kind.MAGIC),
	PLANT(20, Kind.MAGIC),
	DEFENSIVE(21, Kind.MAGIC),
	DEMOLITION(22, Kind.PHYSICAL),
	SLOW_POISON(23, Kind.PHYSICAL),
	SPIRIT_LINK(24, Kind.MAGIC),
	SHADOW_STRIKE(25, Kind.MAGIC),
	UNIVERSAL(26, Kind.NEITHER);

	/**
	 * Size 27 is the largest script id, 26, plus one; ids 1 to 3, 6 and 7 stay null.
	 */
	public static final CDamageType[] VALUES = new CDamageType[27];

	static {
		// Enum constants are created before the static fields and blocks that follow them, so the
		// constants already exist when this runs.
		for (final CDamageType type : values()) {
			VALUES[type.scriptId] = type;
		}
	}

	/**
	 * Kept private, so callers ask through isMagic and isPhysical rather than reading the kind.
	 */
	private enum Kind {
		NEITHER, PHYSICAL, MAGIC
	}

	private final int scriptId;
	private final Kind kind;

	CDamageType(final int scriptId, final Kind kind) {
		this.scriptId = scriptId;
		this.kind = kind;
	}

	/** Whether magic immunity stops this damage. */
	public boolean isMagic() {
		return this.kind == Kind.MAGIC;
	}

	/**
	 * Whether magic immunity stops this damage when the gameplay constants leave magic attacks
	 * out of it: the damage type alone decides then, and the same types count as magic.
	 */
	public boolean isOldMagic() {
		return this.kind == Kind.MAGIC;
	}

	/** Whether this is a blow, which does not touch ethereal units. */
	public boolean isPhysical() {
		// The NEITHER types, UNKNOWN and UNIVERSAL, answer false here and in isMagic.
		return this.kind == Kind.PHYSICAL;
	}
}
