/*
 * Reads and writes an event object as its node followed by a KEVT block: the frame count, a global
 * sequence id and the frames.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

import com.normerel.zalsalix.util.War3ID;

/**
 * An event object: a node with the frames at which its event (sound, splat, spawned model...) fires,
 * stored in a KEVT block.
 */
public class MdlxEventObject extends MdlxGenericObject {
	private static final War3ID KEVT = War3ID.fromString("KEVT");
	public int globalSequenceId = -1;
	public long[] keyFrames = new long[0];

	@Override
	void readMdx(final ByteBuffer buffer, final int version) {
		readNode(buffer);
		final War3ID tag = MdxBinary.readTag(buffer);
		// Any other tag stops the read with an exception.
		if (!KEVT.equals(tag)) {
			throw new IllegalStateException("Event object " + this.name + " has " + tag + " where KEVT belongs");
		}
		this.keyFrames = new long[buffer.getInt()];
		this.globalSequenceId = buffer.getInt();
		for (int i = 0; i < this.keyFrames.length; i++) {
			// Frames are stored as 32-bit ints, and getInt sign-extends, so a stored 0xFFFFFFFF
			// reads as -1.
			this.keyFrames[i] = buffer.getInt();
		}
	}

	@Override
	void writeMdx(final MdxBinary out, final int version) {
		writeNode(out);
		out.putTag(KEVT);
		out.putInt(this.keyFrames.length);
		out.putInt(this.globalSequenceId);
		for (final long frame : this.keyFrames) {
			out.putInt(frame);
		}
	}
}
