/*
 * Static scalar and quaternion interpolators for animation keys, plus helpers that pack int rows
 * and float pairs into direct native-order buffers for upload.
 */
package com.normerel.zalsalix.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import com.badlogic.gdx.math.Vector3;

/**
 * Interpolation and buffer helpers for the renderer and the model animation tracks.
 */
public final class RenderMathUtils {
	/**
	 * These instances are shared, and the Vector3s are mutable, so callers must not change them.
	 */
	public static final float[] EMPTY_FLOAT_ARRAY = new float[0];
	public static final Vector3 VEC3_UNIT_Y = new Vector3(0, 1, 0);
	public static final Vector3 VEC3_UNIT_Z = new Vector3(0, 0, 1);

	private RenderMathUtils() {
	}

	public static void copy(final float[] source, final int sourceOffset, final float[] dest, final int destOffset,
			final int length) {
		System.arraycopy(source, sourceOffset, dest, destOffset, length);
	}

	public static float lerp(final float a, final float b, final float t) {
		// t is not clamped, so t past 1 extrapolates: lerp(0, 10, 2) gives 20.
		return a + ((b - a) * t);
	}

	/** Cubic Hermite curve from a to b with a's out tangent and b's in tangent. */
	public static float hermite(final float a, final float aOutTan, final float bInTan, final float b, final float t) {
		// Holds t squared, which the four basis weights share.
		final float factorTimes2 = t * t;
		final float factor1 = (factorTimes2 * ((2 * t) - 3)) + 1;
		final float factor2 = (factorTimes2 * (t - 2)) + t;
		final float factor3 = factorTimes2 * (t - 1);
		final float factor4 = factorTimes2 * (3 - (2 * t));
		// At t = 0 only factor1 is 1, giving a, and at t = 1 only factor4 is 1, giving b. At t =
		// 0.5 the weights are 0.5, 0.125, -0.125 and 0.5.
		return (a * factor1) + (aOutTan * factor2) + (bInTan * factor3) + (b * factor4);
	}

	/** Cubic Bezier curve from a to b with the tangents as control points. */
	public static float bezier(final float a, final float aOutTan, final float bInTan, final float b, final float t) {
		final float inverse = 1 - t;
		// The weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3 always sum to 1. At t = 0.5 they are
		// 0.125, 0.375, 0.375 and 0.125.
		return (a * inverse * inverse * inverse) + (aOutTan * 3 * t * inverse * inverse)
				+ (bInTan * 3 * t * t * inverse) + (b * t * t * t);
	}

	/** Spherical interpolation of quaternions (x, y, z, w) along the shorter arc. */
	public static void slerp(final float[] out, final float[] a, final float[] b, final float t) {
		float cosom = (a[0] * b[0]) + (a[1] * b[1]) + (a[2] * b[2]) + (a[3] * b[3]);
		float sign = 1;
		// A negative dot means -b is nearer, so b is negated through sign to take the shorter arc.
		if (cosom < 0) {
			cosom = -cosom;
			sign = -1;
		}
		float scale0 = 1 - t;
		float scale1 = t;
		// When the quaternions are nearly equal, sin(omega) is near 0, so the plain lerp weights
		// are kept rather than dividing by it.
		if ((1 - cosom) > 0.000001f) {
			final float omega = (float) Math.acos(cosom);
			final float sinom = (float) Math.sin(omega);
			scale0 = (float) Math.sin((1 - t) * omega) / sinom;
			scale1 = (float) Math.sin(t * omega) / sinom;
		}
		for (int i = 0; i < 4; i++) {
			// out may be a or b itself, since each index is read before it is written.
			out[i] = (scale0 * a[i]) + (scale1 * sign * b[i]);
		}
	}

	/** Spherical quadrangle interpolation: a to b shaped by the control quaternions c and d. */
	public static void sqlerp(final float[] out, final float[] a, final float[] c, final float[] d, final float[] b,
			final float t) {
		final float[] outer = new float[4];
		final float[] inner = new float[4];
		slerp(outer, a, b, t);
		slerp(inner, c, d, t);
		// The blend weight 2t(1-t) is 0 at both ends, so the result starts at a and ends at b; at
		// t = 0.5 the weight is 0.5.
		slerp(out, outer, inner, 2 * t * (1 - t));
	}

	/** The rows' values one after another in a direct buffer, for upload. */
	public static IntBuffer wrap(final int[][] rows) {
		// Rows may differ in length, and the buffer holds their total: rows of 3 and 2 give 5
		// ints, or 20 bytes.
		int count = 0;
		for (final int[] row : rows) {
			count += row.length;
		}
		final IntBuffer buffer = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
		for (final int[] row : rows) {
			buffer.put(row);
		}
		buffer.flip();
		return buffer;
	}

	/** The pairs' values one after another in a direct buffer, for upload. */
	public static FloatBuffer wrapPairs(final float[][] pairs) {
		final FloatBuffer buffer = ByteBuffer.allocateDirect(pairs.length * 2 * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		for (final float[] pair : pairs) {
			// Only the first two values of each array are taken, and a shorter array throws.
			buffer.put(pair[0]).put(pair[1]);
		}
		buffer.flip();
		return buffer;
	}
}
