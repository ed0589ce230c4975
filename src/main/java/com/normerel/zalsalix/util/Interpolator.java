package com.normerel.zalsalix.util;

public class Interpolator {
	/**
	 * @param out return variable
	 * @param mode
	 *            If 0, no interpolation. If 1, interpolate spherically from start
	 *            to end. If 2 or 3, interpolate with sqlerp(start, d1, d2, end).
	 */
	public static void interpolateQuaternion(
		final float[] out,
		final float[] start,
		final float[] d1,
		final float[] d2,
		final float[] end,
		final float factor,
		final int mode) {
		// Modes other than 0 to 3 leave out untouched; d1 and d2 are read only in modes 2 and 3.
		switch (mode) {
			case 0: // none
				RenderMathUtils.copy(start, 0, out, 0, start.length);
				break;
			case 1: {
				RenderMathUtils.slerp(out, start, end, factor);
				break;
			}
			case 2:
			case 3: {
				RenderMathUtils.sqlerp(out, start, d1, d2, end, factor);
				break;
			}
		}
	}

	/**
	 * @param out return variable
	 * @param mode
	 *            If 0, no interpolation. If 1, interpolate linearly. If 2,
	 *            interpolate along a hermite curve(start, d1, d2, end). If 3,
	 *            interpolate along a bezier curve(start, d1, d2, end).
	 */
	public static void interpolateVector(
		final float[] out,
		final float[] start,
		final float[] d1,
		final float[] d2,
		final float[] end,
		final float factor,
		final int mode) {
		// Modes 1 to 3 write only the first three components. Mode 0 copies start.length values,
		// so out must be at least that long.
		switch (mode) {
			case 0: // none
				RenderMathUtils.copy(start, 0, out, 0, start.length);
				break;
			case 1: // linear
				out[0] = RenderMathUtils.lerp(start[0], end[0], factor);
				out[1] = RenderMathUtils.lerp(start[1], end[1], factor);
				out[2] = RenderMathUtils.lerp(start[2], end[2], factor);
				break;
			case 2: // hermite
				out[0] = RenderMathUtils.hermite(start[0], d1[0], d2[0], end[0], factor);
				out[1] = RenderMathUtils.hermite(start[1], d1[1], d2[1], end[1], factor);
				out[2] = RenderMathUtils.hermite(start[2], d1[2], d2[2], end[2], factor);
				break;
			case 3: // bezier
				out[0] = RenderMathUtils.bezier(start[0], d1[0], d2[0], end[0], factor);
				out[1] = RenderMathUtils.bezier(start[1], d1[1], d2[1], end[1], factor);
				out[2] = RenderMathUtils.bezier(start[2], d1[2], d2[2], end[2], factor);
				break;
		}
	}
}
