/*
 * Reads and writes the node block that every skeleton object starts with: a size that counts
 * itself, the name, the two ids, the flags and the node tracks. Subclasses call readNode and
 * writeNode first and then handle their own fields. The readMdx and writeMdx here are what helpers
 * use as they are.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;

/**
 * A node of the model's skeleton: name, id, parent id (-1 for none) and flags, with translation,
 * rotation and scaling tracks. Used as is for helpers; bones, lights, emitters and the rest add
 * their own fields.
 */
public class MdlxGenericObject extends MdlxAnimatedObject {
	/**
	 * The node track tags are taken from AnimationMap, so both classes use the same values.
	 */
	private static final War3ID KGTR = AnimationMap.KGTR.getWar3id();
	private static final War3ID KGRT = AnimationMap.KGRT.getWar3id();
	private static final War3ID KGSC = AnimationMap.KGSC.getWar3id();
	public String name = "";
	public int objectId = -1;
	public int parentId = -1;
	public int flags;

	static boolean isNodeTrack(final MdlxTimeline<?> timeline) {
		// Compares timeline.name with the three tags; any other track is written outside the node.
		return KGTR.equals(timeline.name) || KGRT.equals(timeline.name) || KGSC.equals(timeline.name);
	}

	/**
	 * Reads the node, whose size counts itself and its tracks.
	 */
	void readNode(final ByteBuffer buffer) {
		final int start = buffer.position();
		final int size = buffer.getInt();
		this.name = MdxBinary.readString(buffer, 80);
		this.objectId = buffer.getInt();
		this.parentId = buffer.getInt();
		this.flags = buffer.getInt();
		// Reads every track up to the node's end, so all the node's tracks go into the object's
		// list.
		readTimelines(buffer, start + size);
	}

	void writeNode(final MdxBinary out) {
		final int start = out.begin();
		out.putString(this.name, 80);
		out.putInt(this.objectId);
		out.putInt(this.parentId);
		out.putInt(this.flags);
		// Only node tracks are written here; subclasses write the rest after their own fields.
		writeTimelines(out, true);
		out.endInclusive(start);
	}

	/**
	 * Reads the object as it stands in its chunk; a helper is only its node.
	 */
	void readMdx(final ByteBuffer buffer, final int version) {
		readNode(buffer);
	}

	void writeMdx(final MdxBinary out, final int version) {
		writeNode(out);
	}
}
