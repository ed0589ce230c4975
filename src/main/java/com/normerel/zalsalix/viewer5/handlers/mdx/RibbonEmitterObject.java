/*
 * Copies a parsed ribbon emitter's settings and answers its animated values. Each get method reads
 * its track at the given sequence, frame and counter, falling back to a default kept in a
 * one-element array; the color's default is the parsed emitter's own array. getLayers links the
 * ribbon to the model's material list by index.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import java.util.Collections;
import java.util.List;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.MdlxRibbonEmitter;

/**
 * A ribbon emitter of a model: it leaves a band from its height above to its
 * height below the node, a piece at a time, each living its life span. The band
 * is drawn with the layers of its material, in its color and alpha, over one
 * cell (the texture slot) of its rows and columns.
 */
public class RibbonEmitterObject extends GenericObject {
	private static final War3ID KRHA = AnimationMap.KRHA.getWar3id();
	private static final War3ID KRHB = AnimationMap.KRHB.getWar3id();
	private static final War3ID KRVS = AnimationMap.KRVS.getWar3id();
	private static final War3ID KRCO = AnimationMap.KRCO.getWar3id();
	private static final War3ID KRAL = AnimationMap.KRAL.getWar3id();
	private static final War3ID KRTX = AnimationMap.KRTX.getWar3id();
	/**
	 * Visibility used when there is no visibility track: shown.
	 */
	private static final float[] VISIBLE = { 1 };
	public final float heightAbove;
	public final float heightBelow;
	public final float lifeSpan;
	public final float emissionRate;
	public final float gravity;
	private final float[] defaultHeightAbove;
	private final float[] defaultHeightBelow;
	private final float[] defaultColor;
	private final float[] defaultAlpha;
	public final int materialId;
	public final int rows;
	public final int columns;
	public final long textureSlot;

	public RibbonEmitterObject(final MdxModel model, final MdlxRibbonEmitter emitter, final int index) {
		super(model, emitter, index);
		this.heightAbove = emitter.heightAbove;
		this.heightBelow = emitter.heightBelow;
		this.lifeSpan = emitter.lifeSpan;
		this.emissionRate = emitter.emissionRate;
		this.gravity = emitter.gravity;
		// The static heights and alpha are wrapped in arrays so they can serve as getFloatValue
		// defaults.
		this.defaultHeightAbove = new float[] { this.heightAbove };
		this.defaultHeightBelow = new float[] { this.heightBelow };
		this.defaultColor = emitter.color;
		this.defaultAlpha = new float[] { emitter.alpha };
		this.materialId = emitter.materialId;
		// Rows and columns are held at 1 or more, so the cell grid never has zero size.
		this.rows = (int) Math.max(1, emitter.rows);
		this.columns = (int) Math.max(1, emitter.columns);
		this.textureSlot = emitter.textureSlot;
	}

	/** The layers of the ribbon's material, none for a material the model lacks. */
	public List<Layer> getLayers() {
		// A negative or too large material id gives an empty list instead of an exception.
		return (this.materialId >= 0) && (this.materialId < this.model.materials.size())
				? this.model.materials.get(this.materialId)
				: Collections.emptyList();
	}

	public int getColor(final float[] out, final int sequence, final int frame, final int counter) {
		return getFloatValue(out, KRCO, sequence, frame, counter, this.defaultColor);
	}

	public int getAlpha(final float[] out, final int sequence, final int frame, final int counter) {
		return getFloatValue(out, KRAL, sequence, frame, counter, this.defaultAlpha);
	}

	@SuppressWarnings("unchecked")
	public int getTextureSlot(final long[] out, final int sequence, final int frame, final int counter) {
		// The texture slot track holds long arrays, so it is read straight from the timelines map
		// rather than through getFloatValue.
		final Sd<long[]> sd = (Sd<long[]>) this.timelines.get(KRTX);
		if (sd != null) {
			return sd.getValue(out, sequence, frame, counter);
		}
		// Without a track, the static slot is written and -1 is returned; with one, the track's
		// own return value is passed through.
		out[0] = this.textureSlot;
		return -1;
	}

	public int getHeightAbove(final float[] out, final int sequence, final int frame, final int counter) {
		return getFloatValue(out, KRHA, sequence, frame, counter, this.defaultHeightAbove);
	}

	public int getHeightBelow(final float[] out, final int sequence, final int frame, final int counter) {
		return getFloatValue(out, KRHB, sequence, frame, counter, this.defaultHeightBelow);
	}

	@Override
	public int getVisibility(final float[] out, final int sequence, final int frame, final int counter) {
		return getFloatValue(out, KRVS, sequence, frame, counter, VISIBLE);
	}
}
