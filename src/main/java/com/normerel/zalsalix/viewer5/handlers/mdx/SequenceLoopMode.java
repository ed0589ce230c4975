package com.normerel.zalsalix.viewer5.handlers.mdx;

/**
 * What an instance does when its sequence reaches the end of its interval.
 */
public enum SequenceLoopMode {
	/** Stays on the last frame. */
	NEVER_LOOP,
	/** Loops unless the sequence is flagged non-looping. */
	MODEL_LOOP,
	/** Loops, whatever the sequence's flags say. */
	ALWAYS_LOOP;
}
