/*
 * Copies a parsed sequence's fields, cloning the interval. At construction it splits the name into
 * words and fills the primary and secondary tag sets that sequence selection matches against.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;
import com.zalribex.rms.parsers.mdlx.MdlxSequence;

import java.util.EnumSet;
import java.util.Locale;

/**
 * A named animation of a model: its frame interval {start, end} in
 * milliseconds, flags (1 for non-looping), and the primary and secondary
 * words its name is made of.
 */
public class Sequence {
	private final String name;
	private final long[] interval;
	private final float moveSpeed;
	private final int flags;
	private final float rarity;
	private final long syncPoint;
	/**
	 * Filled once in the constructor; the getters return these sets themselves, so a caller that
	 * changes them changes the sequence.
	 */
	private final EnumSet<PrimaryTag> primaryTags = EnumSet.noneOf(PrimaryTag.class);
	private final EnumSet<SecondaryTag> secondaryTags = EnumSet.noneOf(SecondaryTag.class);

	public Sequence(final MdlxSequence sequence) {
		this.name = sequence.name;
		// Cloned, so later changes to the parsed sequence's array do not reach this one;
		// getInterval hands out this copy itself.
		this.interval = sequence.interval.clone();
		this.moveSpeed = sequence.moveSpeed;
		this.flags = sequence.flags;
		this.rarity = sequence.rarity;
		this.syncPoint = sequence.syncPoint;
		populateTags(this.primaryTags, this.secondaryTags, this.name);
	}

	/**
	 * Adds the words of the name (split at anything but letters, any case) to
	 * the tags they are.
	 *
	 * @return whether the name holds a primary word
	 */
	public static boolean populateTags(final EnumSet<PrimaryTag> primaryTags, final EnumSet<SecondaryTag> secondaryTags,
			final String name) {
		boolean primary = false;
		// Example: "Attack Walk 2" gives the words ATTACK and WALK, adding two primary tags. A
		// leading non-letter gives an empty first word, which matches nothing. Comparison is
		// exact, so "STANDING" matches no tag.
		for (final String word : name.toUpperCase(Locale.ROOT).split("[^A-Z]+")) {
			for (final PrimaryTag tag : PrimaryTag.values()) {
				if (tag.name().equals(word)) {
					primaryTags.add(tag);
					primary = true;
				}
			}
			for (final SecondaryTag tag : SecondaryTag.values()) {
				if (tag.name().equals(word)) {
					secondaryTags.add(tag);
				}
			}
		}
		return primary;
	}

	/**
	 * One of the tags, or null for none.
	 */
	public static PrimaryTag any(final EnumSet<PrimaryTag> primaryTags) {
		// Returns the first tag in EnumSet iteration order, which is the enum's declaration order,
		// so the choice is fixed rather than random.
		return primaryTags.isEmpty() ? null : primaryTags.iterator().next();
	}

	public EnumSet<PrimaryTag> getPrimaryTags() {
		return this.primaryTags;
	}

	public EnumSet<SecondaryTag> getSecondaryTags() {
		return this.secondaryTags;
	}

	public String getName() {
		return this.name;
	}

	public long[] getInterval() {
		return this.interval;
	}

	public float getMoveSpeed() {
		return this.moveSpeed;
	}

	public int getFlags() {
		return this.flags;
	}

	public float getRarity() {
		return this.rarity;
	}

	public long getSyncPoint() {
		return this.syncPoint;
	}
}
