/*
 * Pairs a sequence with its position, so a caller can pass that index to setSequence after
 * choosing by tags.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.viewer5.handlers.mdx.Sequence;

/**
 * A sequence of a model with its index among the model's sequences.
 */
public class IndexedSequence {
	public final Sequence sequence;
	public final int index;

	public IndexedSequence(final Sequence sequence, final int index) {
		this.sequence = sequence;
		this.index = index;
	}
}
