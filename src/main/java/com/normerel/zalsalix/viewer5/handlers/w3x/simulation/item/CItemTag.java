package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item;

import java.util.Locale;

/**
 * Content-system tags. This type is the fixed master list of tags.
 */
public enum CItemTag {

	/** No tag. */
	UNDEFINED,

	DROPPABLE,

	QUEST_REWARD,

	BOSS_DROP,

	SECRET,

	PUZZLE,

	WORLD,

	SHOP,

	/** Wildcard tag. */
	ANY;

	/** Indexable copy of {@link #values()} for id lookups. */
	public static final CItemTag[] VALUES = values();

	/**
	 * Converts an integer id to a tag (mirrors {@link #ordinal()}).
	 *
	 * @param id the ordinal value
	 * @return the equivalent enum value, or {@link #UNDEFINED} when id is out of range
	 */
	public static CItemTag fromId(final int id) {
		// Ids follow declaration order, so reordering the constants changes which tag an id maps
		// to.
		return (id >= 0 && id < VALUES.length) ? VALUES[id] : UNDEFINED;
	}

	/**
	 * Looks up a tag by name (case-insensitive). Spaces are tolerated in place of
	 * underscores so spellings like "Quest Reward" resolve too.
	 *
	 * @param name the name (eg "droppable", "Quest Reward")
	 * @return the equivalent enum value, or {@link #UNDEFINED} when not found
	 */
	public static CItemTag fromName(final String name) {
		if (name != null) {
			// Locale.ROOT keeps case folding locale-independent; only space characters become
			// underscores, so " Quest Reward " becomes QUEST_REWARD.
			final String upperName = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
			for (final CItemTag e : VALUES) {
				if (e.name().equals(upperName)) {
					return e;
				}
			}
		}
		return UNDEFINED;
	}
}
