/*
 * Animates a single integer channel held as long arrays. The base Sd is given the long-array
 * descriptor, and defaults that arrive as floats are cast to long. Each frame, only element 0 is
 * interpolated between the current and next keys, or copied straight from the current key.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.RenderMathUtils;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;

public class UInt32Sd extends Sd<long[]> {
	public UInt32Sd(MdxModel model, MdlxTimeline<long[]> mdlxTimeline) {
		super(model, mdlxTimeline, SdArrayDescriptor.LONG_ARRAY);
	}

	@Override
	public long[] convertDefaultValue(final float[] defaultValue) {
		final long[] nativeDefaultValue = new long[defaultValue.length];
		for (int i = 0; i < defaultValue.length; i++) {
			// The cast truncates toward zero, so a default of 2.9 becomes 2 and -0.5 becomes 0.
			nativeDefaultValue[i] = (long) defaultValue[i];
		}
		return nativeDefaultValue;
	}

	@Override
	public void interpolate(final long[] result, final long[][] values, final long[][] inTans, final long[][] outTans,
			final int trackIndex, final int nextTrackIndex, final float frameDelta) {
		final long[] a = values[trackIndex];
		// 0: none, 1: linear, 2: hermite, 3: bezier
		switch (interpolationType) {
		case 0: {
			result[0] = a[0];
			break;
		}
		case 1: {
			final long[] b = values[nextTrackIndex];

			// The interpolated value is cast back to long, which drops any fraction: a result of
			// 11.5 is stored as 11.
			result[0] = (long) RenderMathUtils.lerp(a[0], b[0], frameDelta);
			break;
		}
		case 2: {
			// A tangent array missing for this key counts as a zero tangent in the curve below.
			final long[] outTan = trackIndex < outTans.length ? outTans[trackIndex] : null;
			final long[] inTan = trackIndex < inTans.length ? inTans[nextTrackIndex]
					: null;
			final long[] b = values[nextTrackIndex];

			result[0] = (long) RenderMathUtils.hermite(a[0], outTan == null ? 0 : outTan[0], inTan == null ? 0 : inTan[0],
					b[0], frameDelta);
			break;
		}
		case 3: {
			final long[] outTan = trackIndex < outTans.length ? outTans[trackIndex] : null;
			final long[] inTan = trackIndex < inTans.length ? inTans[nextTrackIndex]
					: null;
			final long[] b = values[nextTrackIndex];

			result[0] = (long) RenderMathUtils.bezier(a[0], outTan == null ? 0 : outTan[0], inTan == null ? 0 : inTan[0],
					b[0], frameDelta);
			break;
		}
		}
	}

	@Override
	public void copy(final long[] result, final long[] value) {
		// Only element 0 is copied, matching the single value that interpolate writes.
		result[0] = value[0];
	}
}
