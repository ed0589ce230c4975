/*
 * Holds one animated track and reads or writes it in MDX form. The layout is the key count, the
 * interpolation type, the global sequence id, then for each key its frame, its value and, when the
 * type is tangential, its in and out tangents. Subclasses only supply array creation and how one
 * value is read or written; this class fixes the key layout. frames, values, inTans and outTans
 * are aligned by index.
 */
package com.zalribex.rms.parsers.mdlx.timeline;

import java.nio.ByteBuffer;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.InterpolationType;
import com.zalribex.rms.parsers.mdlx.MdxBinary;

/**
 * An animated track: keys at frames, each with a value and, for hermite and bezier tracks, an in
 * and an out tangent. A global sequence id of -1 means the track runs on the model's sequences.
 *
 * @param <T> the type of one value
 */
public abstract class MdlxTimeline<T> {
	public War3ID name;
	public InterpolationType interpolationType = InterpolationType.DONT_INTERP;
	public int globalSequenceId = -1;
	public long[] frames = new long[0];
	/**
	 * newArray runs from this field initializer, before any subclass constructor body, so
	 * implementations must not rely on subclass fields being set.
	 */
	public T[] values = newArray(0);
	public T[] inTans;
	public T[] outTans;

	protected abstract T[] newArray(int length);

	protected abstract T readValue(ByteBuffer buffer);

	protected abstract void writeValue(MdxBinary out, T value);

	/**
	 * Reads the track after its tag, which the caller has read to pick the track's type.
	 */
	public void readMdx(final ByteBuffer buffer, final War3ID name) {
		this.name = name;
		final int count = buffer.getInt();
		this.interpolationType = InterpolationType.fromMdx(buffer.getInt());
		this.globalSequenceId = buffer.getInt();
		this.frames = new long[count];
		this.values = newArray(count);
		final boolean tangential = this.interpolationType.tangential();
		// The tangent arrays are null for non-tangential types; writeMdx only touches them when
		// the type is tangential.
		this.inTans = tangential ? newArray(count) : null;
		this.outTans = tangential ? newArray(count) : null;
		for (int i = 0; i < count; i++) {
			this.frames[i] = buffer.getInt();
			this.values[i] = readValue(buffer);
			if (tangential) {
				this.inTans[i] = readValue(buffer);
				this.outTans[i] = readValue(buffer);
			}
		}
	}

	public void writeMdx(final MdxBinary out) {
		// The writer puts the tag itself, while readMdx starts after a tag the caller has already
		// read. A written track therefore reads back by reading the tag and then calling readMdx.
		out.putTag(this.name);
		out.putInt(this.frames.length);
		out.putInt(this.interpolationType.ordinal());
		out.putInt(this.globalSequenceId);
		final boolean tangential = this.interpolationType.tangential();
		// The count comes from frames.length, so values, and the tangent arrays when tangential,
		// must be at least that long.
		for (int i = 0; i < this.frames.length; i++) {
			out.putInt(this.frames[i]);
			writeValue(out, this.values[i]);
			if (tangential) {
				writeValue(out, this.inTans[i]);
				writeValue(out, this.outTans[i]);
			}
		}
	}
}
