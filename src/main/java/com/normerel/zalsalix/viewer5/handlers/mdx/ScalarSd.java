/*
 * Specializes the generic track for single floats. Defaults are copied into a fresh one-element
 * array, copy moves only the first element, and interpolate blends two keys by the track's
 * interpolation type.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.RenderMathUtils;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;

/**
 * A track of single floats (visibility, alpha, emission rate...), each held in
 * a one-element array.
 */
public class ScalarSd extends Sd<float[]> {
	public ScalarSd(final MdxModel model, final MdlxTimeline<float[]> timeline) {
		super(model, timeline, SdArrayDescriptor.FLOAT_ARRAY);
	}

	@Override
	public float[] convertDefaultValue(final float[] defaultValue) {
		return new float[] { defaultValue[0] };
	}

	@Override
	public void copy(final float[] out, final float[] value) {
		out[0] = value[0];
	}

	@Override
	public void interpolate(final float[] out, final float[][] values, final float[][] inTans, final float[][] outTans,
			final int trackIndex, final int nextTrackIndex, final float frameDelta) {
		final float a = values[trackIndex][0];
		final float b = values[nextTrackIndex][0];
		// The tangent arrays may be shorter than the key arrays; a missing tangent counts as 0.
		final float outTan = trackIndex < outTans.length ? outTans[trackIndex][0] : 0;
		final float inTan = nextTrackIndex < inTans.length ? inTans[nextTrackIndex][0] : 0;
		// Type 1 is linear, 2 is Hermite and 3 is Bezier; any other type holds the earlier key.
		// Keys 2 and 6 at delta 0.25 give 3 when linear.
		switch (this.interpolationType) {
		case 1:
			out[0] = RenderMathUtils.lerp(a, b, frameDelta);
			break;
		case 2:
			out[0] = RenderMathUtils.hermite(a, outTan, inTan, b, frameDelta);
			break;
		case 3:
			out[0] = RenderMathUtils.bezier(a, outTan, inTan, b, frameDelta);
			break;
		default:
			out[0] = a;
		}
	}
}
