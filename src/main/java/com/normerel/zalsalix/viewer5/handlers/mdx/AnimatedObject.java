/*
 * Holds an animated model part's tracks keyed by tag and answers value queries for an instance.
 * When the part has no track under a tag, the caller's default is returned instead. Tracks are
 * built once in the constructor through GenericObject.createSd and read with the instance's
 * sequence, frame and counter.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import java.util.HashMap;
import java.util.Map;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.MdlxAnimatedObject;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;

/**
 * A part of a model with animated tracks by tag (a layer, a texture animation, a geoset
 * animation), read at an instance's sequence and frame.
 */
public class AnimatedObject {
	public final MdxModel model;
	public final Map<War3ID, Sd<?>> timelines = new HashMap<>();

	public AnimatedObject(final MdxModel model, final MdlxAnimatedObject object) {
		this.model = model;
		// A null source leaves the map empty, so every query returns its default.
		if (object != null) {
			for (final MdlxTimeline<?> timeline : object.timelines) {
				this.timelines.put(timeline.name, GenericObject.createSd(model, timeline));
			}
		}
	}

	/**
	 * Writes the track's value, or the default when there is no such track.
	 *
	 * @return the key index the value starts from, -1 for a default
	 */
	@SuppressWarnings("unchecked")
	public int getFloatValue(final float[] out, final War3ID key, final MdxComplexInstance instance,
			final float[] defaultValue) {
		// The cast is unchecked, so the key must name a track of float values; out needs room for
		// defaultValue.length entries.
		final Sd<float[]> sd = (Sd<float[]>) this.timelines.get(key);
		if (sd != null) {
			return sd.getValue(out, instance.sequence, instance.frame, instance.counter);
		}
		System.arraycopy(defaultValue, 0, out, 0, defaultValue.length);
		return -1;
	}

	@SuppressWarnings("unchecked")
	public int getUInt32Value(final long[] out, final War3ID key, final MdxComplexInstance instance,
			final long defaultValue) {
		final Sd<long[]> sd = (Sd<long[]>) this.timelines.get(key);
		if (sd != null) {
			return sd.getValue(out, instance.sequence, instance.frame, instance.counter);
		}
		// Only out[0] is written for the default.
		out[0] = defaultValue;
		return -1;
	}
}
