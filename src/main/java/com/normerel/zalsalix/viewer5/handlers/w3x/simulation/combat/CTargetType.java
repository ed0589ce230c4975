/*
 * Lists target flags and builds sets of them from data names.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

import java.util.EnumSet;
import java.util.Locale;

/**
 * The target flags of attacks and abilities in the unit and ability data.
 */
public enum CTargetType {
	AIR,
	ALIVE,
	ALLIES,
	ANCIENT,
	BRIDGE,
	DEAD,
	DEBRIS,
	DECORATION,
	ENEMIES,
	FRIEND,
	GROUND,
	HERO,
	INVULNERABLE,
	ITEM,
	LIMITED_MAGIC_IMMUNE,
	MECHANICAL,
	NEUTRAL,
	NON_MAGIC_IMMUNE,
	NONANCIENT,
	NONE,
	NONHERO,
	NONSAPPER,
	NOTSELF,
	ORGANIC,
	PLAYERUNITS,
	REPAIRABLE,
	SAPPER,
	SELF,
	STRUCTURE,
	TERRAIN,
	TREE,
	VULNERABLE,
	WALL,
	WARD;

	/**
	 * The types named in a field of the data (air, ground, enemies...), of which invu, vuln and
	 * player stand for invulnerable, vulnerable and the player's units. Names that match no type
	 * are left out.
	 */
	public static EnumSet<CTargetType> parseTargetTypeSet(final Iterable<String> names) {
		// An empty input yields an empty set, and repeated names collapse into one entry.
		final EnumSet<CTargetType> types = EnumSet.noneOf(CTargetType.class);
		for (final String name : names) {
			// Trimming and upper-casing with Locale.ROOT let " Enemies" match ENEMIES, whatever
			// the default locale.
			final String key = name.trim().toUpperCase(Locale.ROOT);
			switch (key) {
			case "INVU":
				types.add(INVULNERABLE);
				break;
			case "VULN":
				types.add(VULNERABLE);
				break;
			case "PLAYER":
				types.add(PLAYERUNITS);
				break;
			default:
				// A scan rather than valueOf, so an unknown name adds nothing instead of throwing.
				// A name needs its exact underscores, as in limited_magic_immune.
				for (final CTargetType type : values()) {
					if (type.name().equals(key)) {
						types.add(type);
					}
				}
			}
		}
		return types;
	}
}
