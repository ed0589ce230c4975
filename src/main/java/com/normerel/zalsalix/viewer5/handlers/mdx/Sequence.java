package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.zalribex.rms.parsers.mdlx.MdlxSequence;

/**
 * A named animation of a model: its frame interval {start, end} in
 * milliseconds, and flags (1 for non-looping).
 */
public class Sequence {
	private final String name;
	private final long[] interval;
	private final float moveSpeed;
	private final int flags;
	private final float rarity;
	private final long syncPoint;

	public Sequence(final MdlxSequence sequence) {
		this.name = sequence.name;
		this.interval = sequence.interval.clone();
		this.moveSpeed = sequence.moveSpeed;
		this.flags = sequence.flags;
		this.rarity = sequence.rarity;
		this.syncPoint = sequence.syncPoint;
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
