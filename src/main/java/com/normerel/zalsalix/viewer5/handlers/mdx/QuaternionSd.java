/*
 * Animation track whose keys are float-array quaternions, read from an MdlxTimeline. Values
 * between keys i and j are blended by the Interpolator's quaternion routine using the track's
 * interpolationType.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.Interpolator;
import com.normerel.zalsalix.util.RenderMathUtils;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;

public class QuaternionSd extends Sd<float[]> {
	public QuaternionSd(final MdxModel model, final MdlxTimeline<float[]> timeline) {
		super(model, timeline, SdArrayDescriptor.FLOAT_ARRAY);
	}

	@Override
	public void interpolate(final float[] out, final float[][] values, final float[][] inTans, final float[][] outTans,
			final int i, final int j, final float currentValueWeight) {
		// Passes key i's out tangent and key j's in tangent. When a tangent array does not reach
		// index i, an empty array is passed instead.
		Interpolator.interpolateQuaternion(out, values[i],
				i < outTans.length ? outTans[i] : RenderMathUtils.EMPTY_FLOAT_ARRAY,
				i < inTans.length ? inTans[j] : RenderMathUtils.EMPTY_FLOAT_ARRAY, values[j], currentValueWeight,
				interpolationType);
	}

	@Override
	public float[] convertDefaultValue(final float[] array) {
		// Returns the given array itself, so the default value shares storage with the caller.
		return array;
	}

	@Override
	public void copy(final float[] from, final float[] to) {
		// The copy length is taken from to, so from must be at least as long.
		RenderMathUtils.copy(to, 0, from, 0, to.length);
	}
}
