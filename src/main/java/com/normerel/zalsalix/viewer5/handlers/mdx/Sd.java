/*
 * Reads one keyframed track of a model at an instance's time. The constructor takes the track's
 * name, interpolation, global sequence, key frames, values and tangents from the parsed timeline.
 * getValue then finds the keys around that time and either copies one key or hands the two
 * neighbouring keys to the subclass's interpolate. Subclasses fix the value type through copy,
 * interpolate and convertDefaultValue. convertDefaultValue turns the per-name default from the
 * static table into that type once, at construction.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An animated track of a model, read at an instance's sequence and frame. A
 * track on a global sequence runs on the instance's counter instead, looping
 * over the global sequence's length.
 */
public abstract class Sd<TYPE> {
	private static final float[] ZERO = { 0, 0, 0 };
	/**
	 * Defaults by track name, as raw floats: either four components with the last set to 1, three
	 * ones, or a single one. Any name not listed falls back to ZERO, three zeros.
	 */
	private static final Map<War3ID, float[]> DEFAULTS = new HashMap<>();
	static {
		DEFAULTS.put(War3ID.fromString("KGRT"), new float[] { 0, 0, 0, 1 });
		DEFAULTS.put(War3ID.fromString("KTAR"), new float[] { 0, 0, 0, 1 });
		for (final String scale : new String[] { "KGSC", "KTAS", "KFC3", "KLAC", "KLBC", "KRCO", "KPPC", "KGAC" }) {
			DEFAULTS.put(War3ID.fromString(scale), new float[] { 1, 1, 1 });
		}
		for (final String one : new String[] { "KMTA", "KATV", "KLAV", "KPEV", "KP2V", "KRVS", "KPPV", "KRAL",
				"KPPA", "KLAI", "KFCA", "KGAO" }) {
			DEFAULTS.put(War3ID.fromString(one), new float[] { 1 });
		}
	}

	public final MdxModel model;
	public final War3ID name;
	/**
	 * 0: none, 1: linear, 2: hermite, 3: bezier.
	 */
	public final int interpolationType;
	public final int globalSequence;
	public final long[] frames;
	public final TYPE[] values;
	public final TYPE[] inTans;
	public final TYPE[] outTans;
	public final TYPE defaultValue;

	public Sd(final MdxModel model, final MdlxTimeline<TYPE> timeline, final SdArrayDescriptor<TYPE> descriptor) {
		this.model = model;
		this.name = timeline.name;
		// The enum's ordinal is kept, so the numbering documented above depends on the order of
		// the timeline's interpolation constants.
		this.interpolationType = timeline.interpolationType.ordinal();
		this.globalSequence = timeline.globalSequenceId;
		this.frames = timeline.frames;
		this.values = timeline.values;
		// Tracks without tangents get empty arrays from the descriptor rather than null, so
		// interpolate always receives arrays.
		this.inTans = timeline.inTans != null ? timeline.inTans : descriptor.create(0);
		this.outTans = timeline.outTans != null ? timeline.outTans : descriptor.create(0);
		this.defaultValue = convertDefaultValue(DEFAULTS.getOrDefault(this.name, ZERO));
	}

	public abstract TYPE convertDefaultValue(float[] defaultValue);

	/**
	 * Copies value into out.
	 */
	public abstract void copy(TYPE out, TYPE value);

	public abstract void interpolate(TYPE out, TYPE[] values, TYPE[] inTans, TYPE[] outTans, int trackIndex,
			int nextTrackIndex, float frameDelta);

	/**
	 * Writes the value at the frame into out, from the keys within the
	 * sequence's interval: before the first key the first one holds, after the
	 * last one the last. With no key in the interval, or no sequence, the
	 * track's default is written.
	 *
	 * @return the index of the key the value starts from, or -1 for the default
	 */
	public int getValue(final TYPE out, final int sequence, final int frame, final int counter) {
		final long start;
		final long end;
		long time = frame;
		// A value of -1 marks a track that follows the instance's sequence; any other value
		// indexes the model's global sequences.
		if (this.globalSequence != -1) {
			final List<Long> globalSequences = this.model.getGlobalSequences();
			// A global sequence index past the end of the model's list yields the default rather
			// than an exception.
			if (this.globalSequence >= globalSequences.size()) {
				copy(out, this.defaultValue);
				return -1;
			}
			start = 0;
			end = globalSequences.get(this.globalSequence);
			// The counter wraps over the global sequence's length: with length 1000 and counter
			// 2500 the time is 500. A length of zero pins the time at 0 and avoids a division by
			// zero.
			time = end > 0 ? counter % end : 0;
		}
		else if ((sequence >= 0) && (sequence < this.model.getSequences().size())) {
			final long[] interval = this.model.getSequences().get(sequence).getInterval();
			start = interval[0];
			end = interval[1];
		}
		else {
			copy(out, this.defaultValue);
			return -1;
		}
		final long[] frames = this.frames;
		int first = -1;
		int last = -1;
		// first and last are the lowest and highest indices whose frames fall inside [start, end],
		// both ends included; keys outside the interval are ignored.
		for (int i = 0; i < frames.length; i++) {
			if ((frames[i] >= start) && (frames[i] <= end)) {
				if (first == -1) {
					first = i;
				}
				last = i;
			}
		}
		if (first == -1) {
			copy(out, this.defaultValue);
			return -1;
		}
		if (time <= frames[first]) {
			copy(out, this.values[first]);
			return first;
		}
		// When only one key lies in the interval, first equals last and the track is constant over
		// the whole sequence.
		if (time >= frames[last]) {
			copy(out, this.values[last]);
			return last;
		}
		// Here frames[first] < time < frames[last], so with keys in ascending order the loop stops
		// before last. Example: frames {0, 100, 200}, interval {0, 200}, time 150: i moves to 1,
		// and frameDelta is (150 - 100) / (200 - 100) = 0.5.
		int i = first;
		while (frames[i + 1] <= time) {
			i++;
		}
		interpolate(out, this.values, this.inTans, this.outTans, i, i + 1,
				(time - frames[i]) / (float) (frames[i + 1] - frames[i]));
		return i;
	}
}
