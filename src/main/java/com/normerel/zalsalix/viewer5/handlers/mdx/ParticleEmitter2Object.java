/*
 * Copies one parsed particle emitter's settings into fields, turning segment alphas into 0 to 1,
 * the filter mode into blend factors and flag bits into booleans. Each get method reads its value
 * from its track at the instance's sequence, frame and counter, and falls back to the static
 * field. Emission rate, width and length aren't final, so changing them changes that fallback.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.graphics.GL20;
import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.MdlxParticleEmitter2;

/**
 * A particle emitter (of the second kind) of a model: how many particles it emits a second, over a
 * rectangle of its width and length, how fast and how widely they fly and fall, how long they
 * live, and how they look over their lives (three segments of color, alpha and scale, and cells of
 * the texture for the head and the tail). Whoever drives the emitter, such as a weather effect, may
 * change the rate and the rectangle.
 */
public class ParticleEmitter2Object extends GenericObject {
	private static final War3ID KP2S = AnimationMap.KP2S.getWar3id();
	private static final War3ID KP2R = AnimationMap.KP2R.getWar3id();
	private static final War3ID KP2L = AnimationMap.KP2L.getWar3id();
	private static final War3ID KP2G = AnimationMap.KP2G.getWar3id();
	private static final War3ID KP2E = AnimationMap.KP2E.getWar3id();
	private static final War3ID KP2W = AnimationMap.KP2W.getWar3id();
	private static final War3ID KP2N = AnimationMap.KP2N.getWar3id();
	private static final War3ID KP2V = AnimationMap.KP2V.getWar3id();
	/**
	 * Visibility used when there is no visibility track: shown.
	 */
	private static final float[] VISIBLE = { 1 };
	public float emissionRate;
	public float width;
	public float length;
	public final float speed;
	public final float variation;
	public final float latitude;
	public final float gravity;
	public final float lifeSpan;
	public final float timeMiddle;
	public final float tailLength;
	public final boolean head;
	public final boolean tail;
	public final int rows;
	public final int columns;
	/** Red, green, blue and alpha (0 to 1) of the three segments. */
	public final float[][] colors = new float[3][4];
	public final float[] scaling;
	public final long[][] headIntervals;
	public final long[][] tailIntervals;
	public final int textureId;
	public final int replaceableId;
	public final int priorityPlane;
	/** The source and destination blend factors. */
	public final int[] blend;
	public final boolean alphaKey;
	public final boolean unshaded;
	public final boolean unfogged;
	public final boolean modelSpace;
	public final boolean xyQuad;

	public ParticleEmitter2Object(final MdxModel model, final MdlxParticleEmitter2 emitter, final int index) {
		super(model, emitter, index);
		this.emissionRate = emitter.emissionRate;
		this.width = emitter.width;
		this.length = emitter.length;
		this.speed = emitter.speed;
		this.variation = emitter.variation;
		this.latitude = emitter.latitude;
		this.gravity = emitter.gravity;
		this.lifeSpan = emitter.lifeSpan;
		this.timeMiddle = emitter.timeMiddle;
		this.tailLength = emitter.tailLength;
		// Head is off only for TAIL and tail is off only for HEAD, so any other value draws both.
		this.head = emitter.headOrTail != MdlxParticleEmitter2.HeadOrTail.TAIL;
		this.tail = emitter.headOrTail != MdlxParticleEmitter2.HeadOrTail.HEAD;
		// Row and column counts are held at 1 or more, so the texture grid always has at least one
		// cell.
		this.rows = (int) Math.max(1, emitter.rows);
		this.columns = (int) Math.max(1, emitter.columns);
		for (int i = 0; i < 3; i++) {
			// Only the three color components are copied. The alpha comes from the segment alphas
			// scaled from 0-255, so 128 becomes about 0.502.
			System.arraycopy(emitter.segmentColors[i], 0, this.colors[i], 0, 3);
			this.colors[i][3] = emitter.segmentAlphas[i] / 255f;
		}
		// The scaling and interval arrays are the parsed emitter's own, not copies.
		this.scaling = emitter.segmentScaling;
		this.headIntervals = emitter.headIntervals;
		this.tailIntervals = emitter.tailIntervals;
		this.textureId = emitter.textureId;
		this.replaceableId = emitter.replaceableId;
		this.priorityPlane = emitter.priorityPlane;
		this.alphaKey = emitter.filterMode == MdlxParticleEmitter2.FilterMode.ALPHAKEY;
		// Additive and alpha key add the source color weighted by its alpha. Modulate multiplies
		// the destination by the source color. Modulate 2x sums two source-destination products,
		// giving twice their product. Any other mode is plain alpha blending.
		switch (emitter.filterMode) {
		case ADDITIVE:
		case ALPHAKEY:
			this.blend = new int[] { GL20.GL_SRC_ALPHA, GL20.GL_ONE };
			break;
		case MODULATE:
			this.blend = new int[] { GL20.GL_ZERO, GL20.GL_SRC_COLOR };
			break;
		case MODULATE2X:
			this.blend = new int[] { GL20.GL_DST_COLOR, GL20.GL_SRC_COLOR };
			break;
		default:
			this.blend = new int[] { GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA };
		}
		this.unshaded = (this.flags & 0x8000) != 0;
		this.unfogged = (this.flags & 0x40000) != 0;
		this.modelSpace = (this.flags & 0x80000) != 0;
		this.xyQuad = (this.flags & 0x100000) != 0;
	}

	private float value(final War3ID key, final MdxComplexInstance instance, final float value) {
		// One array is both the output and the default, seeded with the static value, so the
		// result is always read from out[0].
		final float[] out = { value };
		getFloatValue(out, key, instance.sequence, instance.frame, instance.counter, out);
		return out[0];
	}

	public float getSpeed(final MdxComplexInstance instance) {
		return value(KP2S, instance, this.speed);
	}

	public float getVariation(final MdxComplexInstance instance) {
		return value(KP2R, instance, this.variation);
	}

	public float getLatitude(final MdxComplexInstance instance) {
		return value(KP2L, instance, this.latitude);
	}

	public float getGravity(final MdxComplexInstance instance) {
		return value(KP2G, instance, this.gravity);
	}

	public float getEmissionRate(final MdxComplexInstance instance) {
		return value(KP2E, instance, this.emissionRate);
	}

	public float getWidth(final MdxComplexInstance instance) {
		return value(KP2W, instance, this.width);
	}

	public float getLength(final MdxComplexInstance instance) {
		return value(KP2N, instance, this.length);
	}

	@Override
	public int getVisibility(final float[] out, final int sequence, final int frame, final int counter) {
		return getFloatValue(out, KP2V, sequence, frame, counter, VISIBLE);
	}
}
