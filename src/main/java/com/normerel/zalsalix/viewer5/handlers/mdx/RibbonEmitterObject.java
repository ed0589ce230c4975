package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.MdlxRibbonEmitter;

/**
 * A ribbon emitter of a model: it leaves a band from its height above to its
 * height below the node, a piece at a time, each living its life span.
 */
public class RibbonEmitterObject extends GenericObject {
	private static final War3ID KRHA = AnimationMap.KRHA.getWar3id();
	private static final War3ID KRHB = AnimationMap.KRHB.getWar3id();
	private static final War3ID KRVS = AnimationMap.KRVS.getWar3id();
	private static final float[] VISIBLE = { 1 };
	public final float heightAbove;
	public final float heightBelow;
	public final float lifeSpan;
	public final float emissionRate;
	public final float gravity;
	private final float[] defaultHeightAbove;
	private final float[] defaultHeightBelow;

	public RibbonEmitterObject(final MdxModel model, final MdlxRibbonEmitter emitter, final int index) {
		super(model, emitter, index);
		this.heightAbove = emitter.heightAbove;
		this.heightBelow = emitter.heightBelow;
		this.lifeSpan = emitter.lifeSpan;
		this.emissionRate = emitter.emissionRate;
		this.gravity = emitter.gravity;
		this.defaultHeightAbove = new float[] { this.heightAbove };
		this.defaultHeightBelow = new float[] { this.heightBelow };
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
