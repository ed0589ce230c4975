/*
 * Copies a parsed camera's fixed settings and builds its tracks into a map keyed by tag. Each of
 * the three public getters reads one track at a sequence, frame and counter, or writes a zero
 * default when the camera lacks that track. The returned int is the track's key index, or -1 when
 * the default was used.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.MdlxCamera;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;

import java.util.HashMap;
import java.util.Map;

/**
 * A camera stored in a model: a base position and target, a field of view and
 * clipping planes, and tracks that move both points and roll the camera.
 */
public class Camera {
	private static final War3ID KCTR = AnimationMap.KCTR.getWar3id();
	private static final War3ID KTTR = AnimationMap.KTTR.getWar3id();
	private static final War3ID KCRL = AnimationMap.KCRL.getWar3id();
	private static final float[] NO_TRANSLATION = { 0, 0, 0 };
	/**
	 * The default has one element because roll is a single angle.
	 */
	private static final float[] NO_ROLL = { 0 };

	public final String name;
	public final float[] position;
	/** Vertical field of view in radians. */
	public final float fieldOfView;
	public final float farClippingPlane;
	public final float nearClippingPlane;
	public final float[] targetPosition;
	private final Map<War3ID, Sd<?>> timelines = new HashMap<>();

	public Camera(final MdxModel model, final MdlxCamera camera) {
		this.name = camera.name;
		// The position and target fields hold the parsed camera's own arrays, not copies, so a
		// change through either side shows in both.
		this.position = camera.position;
		this.fieldOfView = camera.fieldOfView;
		this.farClippingPlane = camera.farClippingPlane;
		this.nearClippingPlane = camera.nearClippingPlane;
		this.targetPosition = camera.targetPosition;
		for (final MdlxTimeline<?> timeline : camera.timelines) {
			this.timelines.put(timeline.name, GenericObject.createSd(model, timeline));
		}
	}

	@SuppressWarnings("unchecked")
	private int getValue(final float[] out, final War3ID key, final int sequence, final int frame, final int counter,
			final float[] defaultValue) {
		// The cast is unchecked, so the three keys must name float tracks. The default copy writes
		// defaultValue.length entries: three for a translation, one for roll.
		final Sd<float[]> sd = (Sd<float[]>) this.timelines.get(key);
		if (sd != null) {
			return sd.getValue(out, sequence, frame, counter);
		}
		System.arraycopy(defaultValue, 0, out, 0, defaultValue.length);
		return -1;
	}

	/** The offset added to the position at the frame; zero without a track. */
	public int getPositionTranslation(final float[] out, final int sequence, final int frame, final int counter) {
		return getValue(out, KCTR, sequence, frame, counter, NO_TRANSLATION);
	}

	/** The offset added to the target at the frame; zero without a track. */
	public int getTargetTranslation(final float[] out, final int sequence, final int frame, final int counter) {
		return getValue(out, KTTR, sequence, frame, counter, NO_TRANSLATION);
	}

	/** The roll about the viewing axis, in radians, into out[0]; zero without a track. */
	public int getRotation(final float[] out, final int sequence, final int frame, final int counter) {
		return getValue(out, KCRL, sequence, frame, counter, NO_ROLL);
	}
}
