/*
 * Reads a texture animation's translation, rotation and scale tracks for an instance through the
 * inherited getFloatValue. Each track is keyed by its animation map id and falls back to a
 * constant when the object has no such track.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.MdlxTextureAnimation;

/**
 * Moves, turns and scales the texture coordinates of the layers that use it.
 */
public class TextureAnimation extends AnimatedObject {
	/**
	 * The ids are resolved once from the animation map rather than on each call.
	 */
	private static final War3ID KTAT = AnimationMap.KTAT.getWar3id();
	private static final War3ID KTAR = AnimationMap.KTAR.getWar3id();
	private static final War3ID KTAS = AnimationMap.KTAS.getWar3id();
	/**
	 * Fallbacks that leave coordinates unchanged: no offset, an identity rotation of four
	 * components with the last set to 1, and a scale of one on every axis.
	 */
	private static final float[] NO_TRANSLATION = { 0, 0, 0 };
	private static final float[] NO_ROTATION = { 0, 0, 0, 1 };
	private static final float[] NO_SCALE = { 1, 1, 1 };

	public TextureAnimation(final MdxModel model, final MdlxTextureAnimation animation) {
		super(model, animation);
	}

	public void getTranslation(final float[] out, final MdxComplexInstance instance) {
		getFloatValue(out, KTAT, instance, NO_TRANSLATION);
	}

	public void getRotation(final float[] out, final MdxComplexInstance instance) {
		getFloatValue(out, KTAR, instance, NO_ROTATION);
	}

	public void getScale(final float[] out, final MdxComplexInstance instance) {
		getFloatValue(out, KTAS, instance, NO_SCALE);
	}
}
