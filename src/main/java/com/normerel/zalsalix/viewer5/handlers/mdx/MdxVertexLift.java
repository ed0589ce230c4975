package com.normerel.zalsalix.viewer5.handlers.mdx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Bakes a z-offset into an MDX byte blob, conforming geometry to terrain
 * relief. Works on a copy of the bytes: vertex positions are adjusted in
 * place and no vertices are added or removed. <code>lift()</code> also
 * replaces the matching normals with ones derived from the terrain slope.
 */
public final class MdxVertexLift {
	/** Returns the height offset to add at a model xy position. */
	public interface Height { float at(float mxX, float mxY); }

	private static final int TAG_GEOS = 0x534F4547;  // 'GEOS'
	private static final int TAG_VRTX = 0x58545256;  // 'VRTX'
	private static final int TAG_NRMS = 0x534D524E;  // 'NRMS'

	private MdxVertexLift() {}

	/**
	 * Adjust a copy of an MDX byte blob such that every GEOS vertex picks
	 * up a z-offset matching the terrain relief at that vertex's xy
	 * position. When a NRMS block with the same count follows the VRTX
	 * block, its entries are replaced by normals computed from the local
	 * terrain gradient.
	 */
	public static byte[] lift(final byte[] data, final Height height) {
		final byte[] out = data.clone();
		final ByteBuffer buf = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
		// Skip the 4-byte file magic; top-level chunks start right after it.
		int p = 4;
		while (p + 8 <= out.length) {
			final int tag = buf.getInt(p);
			p += 4;
			final int size = buf.getInt(p);
			p += 4;
			final int end = p + size;
			if (size < 0 || end > out.length) break;
			if (tag == TAG_GEOS) {
				// inside GEOS, walk child blocks
				while (p + 12 <= end) {
					final int childSize = buf.getInt(p);
					if (childSize <= 0) break;
					final int childTag = buf.getInt(p + 4);
					// The child walk stops at the first child that is not VRTX.
					if (childTag != TAG_VRTX) break;
					final int count = buf.getInt(p + 8);
					// Long arithmetic keeps a huge count from wrapping past the bounds check.
					if (count < 0 || (long) p + 12 + (long) count * 12 > end) break;
					// rewrite VRTX xyz
					for (int i = 0; i < count; i++) {
						final int vOff = p + 12 + i * 12;
						final float vx = buf.getFloat(vOff);
						final float vy = buf.getFloat(vOff + 4);
						final float vz = buf.getFloat(vOff + 8);
						final float tz = height.at(vx, vy);
						buf.putFloat(vOff + 8, vz + tz);
					}
					// matching NRMS: same count of vec3 floats follows.
					// Each normal is replaced by the terrain normal at
					// the vertex's xy position.
					final int nrmsOff = p + 12 + count * 12;
					if (nrmsOff + 8 + (long) count * 12 <= end
							&& buf.getInt(nrmsOff) == TAG_NRMS
							&& buf.getInt(nrmsOff + 4) == count) {
						final int nStart = nrmsOff + 8;
						final float step = NORMAL_STEP;
						for (int i = 0; i < count; i++) {
							// Only z was lifted above, so xy still match the original positions.
							final int vOff = p + 12 + i * 12;
							final float vx = buf.getFloat(vOff);
							final float vy = buf.getFloat(vOff + 4);
							// central-difference terrain gradient sampled
							// at neighbouring xy points; the normal is
							// (gx, gy, 2 * step) normalized.
							final float gx = height.at(vx - step, vy) - height.at(vx + step, vy);
							final float gy = height.at(vx, vy - step) - height.at(vx, vy + step);
							final float nrmx = gx;
							final float nrmy = gy;
							final float nrmz = 2.0f * step;
							final float nLen = (float) Math.sqrt(nrmx * nrmx + nrmy * nrmy + nrmz * nrmz);
							final int idx = nStart + i * 12;
							buf.putFloat(idx, nrmx / nLen);
							buf.putFloat(idx + 4, nrmy / nLen);
							buf.putFloat(idx + 8, nrmz / nLen);
						}
					}
					p += childSize;
				}
			}
			// Resume at the next top-level chunk wherever the child walk stopped.
			p = end;
		}
		return out;
	}

	private static final float NORMAL_STEP = 64.0f;
}
