/*
 * A float-array track of size one, so each value or tangent reads and writes exactly one float.
 */
package com.zalribex.rms.parsers.mdlx.timeline;

/**
 * A track of single floats (visibility, alpha, rates...), each held as a one-element array.
 */
public class MdlxFloatTimeline extends MdlxFloatArrayTimeline {
	public MdlxFloatTimeline() {
		super(1);
	}
}
