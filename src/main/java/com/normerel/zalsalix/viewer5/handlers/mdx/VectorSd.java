/*
 * Animates float-vector channels. Defaults are used as given, and interpolation is handed to
 * Interpolator with the current and next key values and the inherited interpolationType. copy
 * moves every element of the value into result.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.Interpolator;
import com.normerel.zalsalix.util.RenderMathUtils;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;

public class VectorSd extends Sd<float[]> {

	public VectorSd(MdxModel model, MdlxTimeline<float[]> mdlxTimeline) {
		super(model, mdlxTimeline, SdArrayDescriptor.FLOAT_ARRAY);
	}

	@Override
	public void interpolate(final float[] result, final float[][] values, final float[][] inTans, final float[][] outTans,
			final int trackIndex, final int nextTrackIndex, final float frameDelta) {
		final float[] a = values[trackIndex];

		// When trackIndex lies past the out-tangent arrays, both tangents become the empty array.
		Interpolator.interpolateVector(result, a,
				trackIndex < outTans.length ? outTans[trackIndex] : RenderMathUtils.EMPTY_FLOAT_ARRAY,
				trackIndex < outTans.length ? inTans[nextTrackIndex] : RenderMathUtils.EMPTY_FLOAT_ARRAY,
				values[nextTrackIndex], frameDelta, interpolationType);
	}

	@Override
	public float[] convertDefaultValue(final float[] defaultValue) {
		return defaultValue;
	}

	@Override
	public void copy(final float[] result, final float[] value) {
		// Copies value.length elements, so result must be at least as long as value.
		RenderMathUtils.copy(value, 0, result, 0, value.length);
	}

}
