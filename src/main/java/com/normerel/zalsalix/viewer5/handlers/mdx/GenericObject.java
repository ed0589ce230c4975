/*
 * Holds a skeleton node's identity, parent link, pivot and inheritance flags, together with its
 * animation tracks, built once for each object of the model. The constructor turns each track into
 * a sampler chosen by the track's type. The getters sample the translation, rotation and scale
 * tracks by tag, and write a rest value when a track is missing. MdxComplexInstance calls these
 * getters for every node on each update, parents first.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.MdlxGenericObject;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxFloatTimeline;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxUInt32Timeline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a model's skeleton (bone, helper, attachment, emitter...), with its
 * animated tracks by tag.
 */
public class GenericObject {
	/**
	 * Tags of the tracks that the getters and createSd look for in timelines.
	 */
	private static final War3ID KGTR = AnimationMap.KGTR.getWar3id();
	private static final War3ID KGRT = AnimationMap.KGRT.getWar3id();
	private static final War3ID KGSC = AnimationMap.KGSC.getWar3id();
	private static final War3ID KTAR = AnimationMap.KTAR.getWar3id();
	/**
	 * Rest values copied into out when a track is missing: no offset, the identity quaternion in
	 * x, y, z, w order, and unit scale. Because these arrays are shared, their contents are copied
	 * and the arrays themselves are never handed out.
	 */
	private static final float[] NO_TRANSLATION = { 0, 0, 0 };
	private static final float[] NO_ROTATION = { 0, 0, 0, 1 };
	private static final float[] NO_SCALE = { 1, 1, 1 };
	private static final float[] VISIBLE = { 1 };

	public final MdxModel model;
	/**
	 * The object's id, which is also its index in the model's generic objects
	 * and in an instance's nodes.
	 */
	public final int index;
	public final String name;
	public final int objectId;
	public final int parentId;
	public final int flags;
	public final float[] pivot;
	public final boolean dontInheritRotation;
	public final boolean dontInheritScaling;
	public final Map<War3ID, Sd<?>> timelines = new HashMap<>();

	public GenericObject(final MdxModel model, final MdlxGenericObject object, final int index) {
		this.model = model;
		this.index = index;
		this.name = object.name;
		this.objectId = object.objectId;
		this.parentId = object.parentId;
		this.flags = object.flags;
		final List<float[]> pivotPoints = model.getPivotPoints();
		// An object without a pivot point pivots about the origin.
		this.pivot = index < pivotPoints.size() ? pivotPoints.get(index) : new float[3];
		this.dontInheritRotation = (this.flags & 0x2) != 0;
		this.dontInheritScaling = (this.flags & 0x4) != 0;
		// If two tracks share a tag, the later one replaces the earlier in the map.
		for (final MdlxTimeline<?> timeline : object.timelines) {
			this.timelines.put(timeline.name, createSd(model, timeline));
		}
	}

	@SuppressWarnings("unchecked")
	static Sd<?> createSd(final MdxModel model, final MdlxTimeline<?> timeline) {
		// Integer and float tracks are chosen by class. Of the remaining tracks, which hold float
		// arrays, the KGRT and KTAR tags are sampled as quaternions and all others as vectors.
		if (timeline instanceof MdlxUInt32Timeline) {
			return new UInt32Sd(model, (MdlxUInt32Timeline) timeline);
		}
		if (timeline instanceof MdlxFloatTimeline) {
			return new ScalarSd(model, (MdlxFloatTimeline) timeline);
		}
		if (KGRT.equals(timeline.name) || KTAR.equals(timeline.name)) {
			return new QuaternionSd(model, (MdlxTimeline<float[]>) timeline);
		}
		return new VectorSd(model, (MdlxTimeline<float[]>) timeline);
	}

	/**
	 * Writes the track's value, or the given default when the object has no such
	 * track.
	 *
	 * @return the key index the value starts from, -1 for a default
	 */
	@SuppressWarnings("unchecked")
	public int getFloatValue(final float[] out, final War3ID key, final int sequence, final int frame,
			final int counter, final float[] defaultValue) {
		// Only tags whose tracks hold float arrays may be read here; the getters below pass only
		// vector and quaternion tags.
		final Sd<float[]> sd = (Sd<float[]>) this.timelines.get(key);
		if (sd != null) {
			return sd.getValue(out, sequence, frame, counter);
		}
		// out must be at least as long as the default: 3 floats for translation and scale, 4 for
		// rotation.
		System.arraycopy(defaultValue, 0, out, 0, defaultValue.length);
		return -1;
	}

	public int getTranslation(final float[] out, final int sequence, final int frame, final int counter) {
		return getFloatValue(out, KGTR, sequence, frame, counter, NO_TRANSLATION);
	}

	public int getRotation(final float[] out, final int sequence, final int frame, final int counter) {
		return getFloatValue(out, KGRT, sequence, frame, counter, NO_ROTATION);
	}

	public int getScale(final float[] out, final int sequence, final int frame, final int counter) {
		return getFloatValue(out, KGSC, sequence, frame, counter, NO_SCALE);
	}

	/**
	 * The visibility, 1 for an object that has no visibility track.
	 */
	public int getVisibility(final float[] out, final int sequence, final int frame, final int counter) {
		out[0] = VISIBLE[0];
		return -1;
	}
}
