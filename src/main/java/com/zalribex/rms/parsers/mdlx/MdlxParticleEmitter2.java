/*
 * Reads and writes a particle emitter 2 record: a size that counts itself, the shared node fields,
 * 171 fixed bytes of motion, texture grid, segment and interval values, then timelines up to the
 * record's end. The two enums are stored as ordinals and checked on reading through valueOf. The
 * setters and getters only assign or return fields. Array setters keep the caller's array, so
 * later changes to it show up in what writeMdx emits.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * An emitter of textured quad particles. Each particle lives lifeSpan seconds, passing through
 * three segments (start, middle at timeMiddle, end) of color, alpha and scaling, and shows cells of
 * its texture's rows x columns grid over the head and tail intervals ({start cell, end cell,
 * repeat}).
 */
public class MdlxParticleEmitter2 extends MdlxGenericObject {
	/**
	 * Blending of the particles, in the order of their MDX value.
	 */
	public enum FilterMode {
		/**
		 * The ordinal is the stored value, 0 to 4, so the order of the constants must not change.
		 */
		BLEND, ADDITIVE, MODULATE, MODULATE2X, ALPHAKEY;
	}

	/**
	 * Whether particles draw as a head quad, a tail stretched along their motion, or both.
	 */
	public enum HeadOrTail {
		/**
		 * Stored as its ordinal, 0 to 2.
		 */
		HEAD, TAIL, BOTH;
	}

	public float speed;
	public float variation;
	public float latitude;
	public float gravity;
	public float lifeSpan;
	public float emissionRate;
	public float width;
	public float length;
	public FilterMode filterMode = FilterMode.BLEND;
	public long rows;
	public long columns;
	public HeadOrTail headOrTail = HeadOrTail.HEAD;
	public float tailLength;
	public float timeMiddle;
	/**
	 * Three segments of three color floats each, read and written segment by segment.
	 */
	public float[][] segmentColors = new float[3][3];
	/**
	 * One unsigned byte each on disk, 0 to 255, held as short.
	 */
	public short[] segmentAlphas = new short[3];
	public float[] segmentScaling = new float[3];
	/**
	 * Two intervals of three unsigned 32-bit values each, so six ints on disk, head intervals
	 * before tail intervals.
	 */
	public long[][] headIntervals = new long[2][3];
	public long[][] tailIntervals = new long[2][3];
	public int textureId = -1;
	public long squirt;
	public int priorityPlane;
	public int replaceableId;

	/**
	 * Maps a stored ordinal to its constant and fails for values outside the enum, for example 5
	 * for FilterMode or 3 for HeadOrTail.
	 */
	private static <T extends Enum<T>> T valueOf(final T[] values, final int value) {
		if ((value < 0) || (value >= values.length)) {
			throw new IllegalStateException("Unknown particle emitter mode " + value);
		}
		return values[value];
	}

	/**
	 * Fills the given arrays in place, row by row, so their shapes decide how many values are
	 * read; arrays of another shape set through setHeadIntervals or setTailIntervals change the
	 * record's length.
	 */
	private static void readIntervals(final ByteBuffer buffer, final long[][] intervals) {
		for (final long[] interval : intervals) {
			for (int i = 0; i < interval.length; i++) {
				interval[i] = MdxBinary.readUInt32(buffer);
			}
		}
	}

	private static void writeIntervals(final MdxBinary out, final long[][] intervals) {
		for (final long[] interval : intervals) {
			for (final long value : interval) {
				out.putInt(value);
			}
		}
	}

	@Override
	void readMdx(final ByteBuffer buffer, final int version) {
		final int start = buffer.position();
		final int size = buffer.getInt();
		readNode(buffer);
		this.speed = buffer.getFloat();
		this.variation = buffer.getFloat();
		this.latitude = buffer.getFloat();
		this.gravity = buffer.getFloat();
		this.lifeSpan = buffer.getFloat();
		this.emissionRate = buffer.getFloat();
		this.width = buffer.getFloat();
		this.length = buffer.getFloat();
		this.filterMode = valueOf(FilterMode.values(), buffer.getInt());
		this.rows = MdxBinary.readUInt32(buffer);
		this.columns = MdxBinary.readUInt32(buffer);
		this.headOrTail = valueOf(HeadOrTail.values(), buffer.getInt());
		this.tailLength = buffer.getFloat();
		this.timeMiddle = buffer.getFloat();
		for (final float[] color : this.segmentColors) {
			MdxBinary.readFloats(buffer, color);
		}
		for (int i = 0; i < 3; i++) {
			// Exactly three single bytes, masked to 0 to 255, which leaves the following floats
			// unaligned to four bytes.
			this.segmentAlphas[i] = (short) (buffer.get() & 0xFF);
		}
		MdxBinary.readFloats(buffer, this.segmentScaling);
		readIntervals(buffer, this.headIntervals);
		readIntervals(buffer, this.tailIntervals);
		this.textureId = buffer.getInt();
		this.squirt = MdxBinary.readUInt32(buffer);
		this.priorityPlane = buffer.getInt();
		this.replaceableId = buffer.getInt();
		readTimelines(buffer, start + size);
	}

	@Override
	void writeMdx(final MdxBinary out, final int version) {
		final int start = out.begin();
		writeNode(out);
		out.putFloat(this.speed);
		out.putFloat(this.variation);
		out.putFloat(this.latitude);
		out.putFloat(this.gravity);
		out.putFloat(this.lifeSpan);
		out.putFloat(this.emissionRate);
		out.putFloat(this.width);
		out.putFloat(this.length);
		out.putInt(this.filterMode.ordinal());
		out.putInt(this.rows);
		out.putInt(this.columns);
		out.putInt(this.headOrTail.ordinal());
		out.putFloat(this.tailLength);
		out.putFloat(this.timeMiddle);
		for (final float[] color : this.segmentColors) {
			out.putFloats(color);
		}
		// Always writes three alphas, so segmentAlphas must hold at least three entries.
		for (int i = 0; i < 3; i++) {
			out.putByte(this.segmentAlphas[i]);
		}
		out.putFloats(this.segmentScaling);
		writeIntervals(out, this.headIntervals);
		writeIntervals(out, this.tailIntervals);
		out.putInt(this.textureId);
		out.putInt(this.squirt);
		out.putInt(this.priorityPlane);
		out.putInt(this.replaceableId);
		writeTimelines(out, false);
		out.endInclusive(start);
	}

	public void setSpeed(final float speed) {
		this.speed = speed;
	}

	public void setVariation(final float variation) {
		this.variation = variation;
	}

	public void setLatitude(final float latitude) {
		this.latitude = latitude;
	}

	public void setGravity(final float gravity) {
		this.gravity = gravity;
	}

	public void setLifeSpan(final float lifeSpan) {
		this.lifeSpan = lifeSpan;
	}

	public void setFilterMode(final FilterMode filterMode) {
		this.filterMode = filterMode;
	}

	public void setRows(final long rows) {
		this.rows = rows;
	}

	public void setColumns(final long columns) {
		this.columns = columns;
	}

	public void setHeadOrTail(final HeadOrTail headOrTail) {
		this.headOrTail = headOrTail;
	}

	public void setTailLength(final float tailLength) {
		this.tailLength = tailLength;
	}

	public void setTimeMiddle(final float timeMiddle) {
		this.timeMiddle = timeMiddle;
	}

	/**
	 * Returns the live array, so changes made through it change what writeMdx emits.
	 */
	public float[][] getSegmentColors() {
		return this.segmentColors;
	}

	/**
	 * Keeps the given array itself; writeMdx writes its first three entries.
	 */
	public void setSegmentAlphas(final short[] segmentAlphas) {
		this.segmentAlphas = segmentAlphas;
	}

	public void setSegmentScaling(final float[] segmentScaling) {
		this.segmentScaling = segmentScaling;
	}

	public void setHeadIntervals(final long[][] headIntervals) {
		this.headIntervals = headIntervals;
	}

	public void setTailIntervals(final long[][] tailIntervals) {
		this.tailIntervals = tailIntervals;
	}

	public int getFlags() {
		return this.flags;
	}

	public void setFlags(final int flags) {
		this.flags = flags;
	}

	public void setTextureId(final int textureId) {
		this.textureId = textureId;
	}
}
