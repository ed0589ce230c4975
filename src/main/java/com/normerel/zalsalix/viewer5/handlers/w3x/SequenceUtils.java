/*
 * Selection works in two steps. selectSequence or selectSequenceByName gathers every equally good
 * candidate with its index. pick then returns the first one or, with variations allowed, one
 * chosen by a random number. randomSequence applies the chosen index to an instance, and the birth
 * and stand helpers call it with no secondary words and variations on.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.Sequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.DoubleSupplier;

/**
 * Picks a model's sequence by the words of its name: the sequences with the
 * primary word whose secondary words best match the ones asked for (all of
 * them with the fewest others), one of them at random when variations are
 * allowed.
 */
public final class SequenceUtils {
	public static final EnumSet<SecondaryTag> EMPTY = EnumSet.noneOf(SecondaryTag.class);

	private SequenceUtils() {
	}

	/**
	 * The best sequence for the words, or null when no sequence has the primary
	 * word.
	 */
	public static IndexedSequence selectSequence(final PrimaryTag type, final Set<SecondaryTag> tags,
			final List<Sequence> sequences, final boolean allowRarityVariations) {
		if (type == null) {
			return null;
		}
		final List<IndexedSequence> best = new ArrayList<>();
		// Starts at the largest int, so the first sequence with the primary word always becomes
		// the best.
		int bestScore = Integer.MAX_VALUE;
		for (int i = 0; i < sequences.size(); i++) {
			final Sequence sequence = sequences.get(i);
			if (!sequence.getPrimaryTags().contains(type)) {
				continue;
			}
			// Each secondary word asked for and missing weighs more than all extra ones together.
			int score = 0;
			for (final SecondaryTag tag : tags) {
				if (!sequence.getSecondaryTags().contains(tag)) {
					// Example: asking for {ALTERNATE}, a sequence with {ALTERNATE, READY} scores
					// 1, while one with {READY} scores 1000 + 1 = 1001, so the first wins.
					score += 1000;
				}
			}
			for (final SecondaryTag tag : sequence.getSecondaryTags()) {
				if (!tags.contains(tag)) {
					score++;
				}
			}
			// A better score empties the list and the check below adds the sequence; ties append,
			// so candidates stay in index order.
			if (score < bestScore) {
				best.clear();
				bestScore = score;
			}
			if (score == bestScore) {
				best.add(new IndexedSequence(sequence, i));
			}
		}
		// The random source here is Math.random; selectSequenceByName lets the caller pass one in.
		return pick(best, allowRarityVariations, Math::random);
	}

	/**
	 * A sequence whose name is the name, ignoring case; null when none is.
	 */
	public static IndexedSequence selectSequenceByName(final String name, final List<Sequence> sequences,
			final boolean allowRarityVariations, final DoubleSupplier random) {
		final List<IndexedSequence> matching = new ArrayList<>();
		for (int i = 0; i < sequences.size(); i++) {
			// Both names are trimmed and lower-cased, so " Stand " matches "stand"; several
			// sequences may share one name.
			if (sequences.get(i).getName().trim().toLowerCase(Locale.ROOT)
					.equals(name.trim().toLowerCase(Locale.ROOT))) {
				matching.add(new IndexedSequence(sequences.get(i), i));
			}
		}
		return pick(matching, allowRarityVariations, random);
	}

	private static IndexedSequence pick(final List<IndexedSequence> candidates, final boolean allowRarityVariations,
			final DoubleSupplier random) {
		if (candidates.isEmpty()) {
			return null;
		}
		if (!allowRarityVariations) {
			// Without variations the lowest-indexed candidate is chosen, which makes the result
			// repeatable.
			return candidates.get(0);
		}
		// Scaling a number in [0, 1) by the count gives an index, and min guards against a
		// supplier returning 1 or more. Example: 3 candidates and 0.7 give index 2.
		return candidates.get(Math.min(candidates.size() - 1, (int) (random.getAsDouble() * candidates.size())));
	}

	/**
	 * Plays the best sequence for the words on the instance; an instance with
	 * none keeps what it plays.
	 */
	public static IndexedSequence randomSequence(final MdxComplexInstance instance, final PrimaryTag type,
			final Set<SecondaryTag> tags, final boolean allowRarityVariations) {
		final IndexedSequence sequence = selectSequence(type, tags, instance.model.getSequences(),
				allowRarityVariations);
		if (sequence != null) {
			instance.setSequence(sequence.index);
		}
		return sequence;
	}

	public static IndexedSequence randomBirthSequence(final MdxComplexInstance instance) {
		return randomSequence(instance, PrimaryTag.BIRTH, Collections.emptySet(), true);
	}

	public static IndexedSequence randomStandSequence(final MdxComplexInstance instance) {
		return randomSequence(instance, PrimaryTag.STAND, Collections.emptySet(), true);
	}
}
