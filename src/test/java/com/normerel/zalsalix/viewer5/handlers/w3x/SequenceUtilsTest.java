/*
 * Builds four sequences from their names alone and checks which one SequenceUtils picks for a
 * primary tag and a set of secondary tags, and by name. The returned index is the sequence's
 * position in the list: 0 Birth, 1 Stand Ready, 2 Stand - 2, 3 Stand Alternate.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

import com.normerel.zalsalix.viewer5.handlers.mdx.Sequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;
import com.zalribex.rms.parsers.mdlx.MdlxSequence;

public class SequenceUtilsTest {
	@Test
	public void picksTheSequenceWhoseWordsMatchBest() {
		final List<Sequence> sequences = new ArrayList<>();
		for (final String name : new String[] { "Birth", "Stand Ready", "Stand - 2", "Stand Alternate" }) {
			final MdlxSequence sequence = new MdlxSequence();
			sequence.name = name;
			sequences.add(new Sequence(sequence));
		}
		// With no secondary tags, Stand - 2 is chosen over Stand Ready and Stand Alternate, each
		// of which carries a further word.
		assertEquals(2, SequenceUtils.selectSequence(PrimaryTag.STAND, SequenceUtils.EMPTY, sequences, false).index);
		assertEquals(1, SequenceUtils.selectSequence(PrimaryTag.STAND, EnumSet.of(SecondaryTag.READY), sequences,
				false).index);
		// Asked-for words that no sequence has still leave the plainest one.
		assertEquals(2, SequenceUtils.selectSequence(PrimaryTag.STAND, EnumSet.of(SecondaryTag.GOLD), sequences,
				true).index);
		// No name has the walk tag, so the answer is null rather than some other sequence.
		assertNull(SequenceUtils.selectSequence(PrimaryTag.WALK, SequenceUtils.EMPTY, sequences, true));
		// Lowercase text still matches Stand Alternate; Math::random is passed as the source of
		// random numbers.
		assertEquals(3, SequenceUtils.selectSequenceByName("stand alternate", sequences, false, Math::random).index);
	}
}
