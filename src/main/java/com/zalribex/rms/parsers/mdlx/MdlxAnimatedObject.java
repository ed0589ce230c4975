/*
 * Holds an object's tracks and reads or writes them. readTimelines reads until a given end
 * position. writeTimelines writes either the node tracks or all the others, so a node and its
 * subclass can each write their own share in the right place.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;

/**
 * Something with animated tracks. In MDX the tracks follow the object's fixed fields up to the end
 * of its size.
 */
public abstract class MdlxAnimatedObject {
	public final List<MdlxTimeline<?>> timelines = new ArrayList<>();

	/**
	 * Reads tracks until the buffer reaches end.
	 */
	void readTimelines(final ByteBuffer buffer, final int end) {
		// end is the object's start plus its size. A track that runs past end stops the loop only
		// once that track has been read.
		while (buffer.position() < end) {
			final War3ID tag = MdxBinary.readTag(buffer);
			final MdlxTimeline<?> timeline = AnimationMap.newTimeline(tag);
			timeline.readMdx(buffer, tag);
			this.timelines.add(timeline);
		}
	}

	/**
	 * Writes the tracks that belong to a node (nodeTracks true) or the others.
	 */
	void writeTimelines(final MdxBinary out, final boolean nodeTracks) {
		for (final MdlxTimeline<?> timeline : this.timelines) {
			// Splits the tracks so that translation, rotation and scaling go inside the node block
			// and the rest come after the subclass fields.
			if (MdlxGenericObject.isNodeTrack(timeline) == nodeTracks) {
				timeline.writeMdx(out);
			}
		}
	}
}
