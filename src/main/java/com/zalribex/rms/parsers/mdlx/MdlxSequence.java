/*
 * Reads and writes one animation sequence record of fixed layout. The fields run in this order
 * both ways: an 80-byte zero-padded name, the frame interval, speed, flags, rarity, sync point and
 * extent.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * A named animation: its frame interval {start, end}, movement speed, flags (1 for non-looping),
 * rarity, sync point and extent.
 */
public class MdlxSequence {
	public String name = "";
	public long[] interval = new long[2];
	public float moveSpeed;
	public int flags;
	public float rarity;
	public long syncPoint;
	public MdlxExtent extent = new MdlxExtent();

	void readMdx(final ByteBuffer buffer) {
		this.name = MdxBinary.readString(buffer, 80);
		// Frames are unsigned 32-bit values read into longs, so they never come out negative.
		this.interval[0] = MdxBinary.readUInt32(buffer);
		this.interval[1] = MdxBinary.readUInt32(buffer);
		this.moveSpeed = buffer.getFloat();
		this.flags = buffer.getInt();
		this.rarity = buffer.getFloat();
		this.syncPoint = MdxBinary.readUInt32(buffer);
		this.extent.readMdx(buffer);
	}

	void writeMdx(final MdxBinary out) {
		// A name of 80 bytes or more fills the field with no zero byte; readString then takes all
		// 80 bytes.
		out.putString(this.name, 80);
		out.putInt(this.interval[0]);
		out.putInt(this.interval[1]);
		out.putFloat(this.moveSpeed);
		out.putInt(this.flags);
		out.putFloat(this.rarity);
		out.putInt(this.syncPoint);
		this.extent.writeMdx(out);
	}
}
