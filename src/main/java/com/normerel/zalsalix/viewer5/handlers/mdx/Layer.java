/*
 * Reads a material layer's settings once from the parsed layer, and for each instance gives the
 * alpha and texture index that the layer's tracks hold at the instance's frame. bind sets the GL
 * state that drawing the layer needs. MdxComplexInstance reads getAlpha and getTextureId for every
 * layer on each update.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.graphics.GL20;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.gl.DrawState;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.MdlxLayer;

/**
 * A layer of a material: a texture drawn over a geoset with a filter mode (0 opaque, 1
 * transparent, 2 blend, 3 additive, 4 add alpha, 5 modulate, 6 modulate 2x), its shading and depth
 * flags, an alpha and texture that may be animated, and a texture animation.
 */
public class Layer extends AnimatedObject {
	private static final War3ID KMTA = AnimationMap.KMTA.getWar3id();
	private static final War3ID KMTF = AnimationMap.KMTF.getWar3id();

	public final int index;
	public final int priorityPlane;
	public final int filterMode;
	public final int textureId;
	public final int textureAnimationId;
	public final int coordId;
	public final float alpha;
	public final boolean unshaded;
	public final boolean sphereEnvironmentMap;
	public final boolean twoSided;
	public final boolean unfogged;
	public final boolean noDepthTest;
	public final boolean noDepthSet;
	/** The source and destination blend factors. */
	final int[] blend;
	private final float[] defaultAlpha;

	public Layer(final MdxModel model, final MdlxLayer layer, final int index, final int priorityPlane) {
		super(model, layer);
		this.index = index;
		this.priorityPlane = priorityPlane;
		// The mode is kept as its ordinal, and isTranslucent and bind compare that number.
		this.filterMode = layer.filterMode.ordinal();
		this.textureId = layer.textureId;
		this.textureAnimationId = layer.textureAnimationId;
		this.coordId = (int) layer.coordId;
		this.alpha = layer.alpha;
		this.unshaded = (layer.flags & 0x1) != 0;
		this.sphereEnvironmentMap = (layer.flags & 0x2) != 0;
		this.twoSided = (layer.flags & 0x10) != 0;
		this.unfogged = (layer.flags & 0x20) != 0;
		this.noDepthTest = (layer.flags & 0x40) != 0;
		this.noDepthSet = (layer.flags & 0x80) != 0;
		this.blend = FilterMode.layerFilterMode(layer.filterMode);
		// The layer's fixed alpha, wrapped once here, is the value used when there is no alpha
		// track.
		this.defaultAlpha = new float[] { this.alpha };
	}

	/** Whether the layer draws among the translucent ones, after the opaque. */
	public boolean isTranslucent() {
		return this.filterMode > 1;
	}

	/**
	 * Sets the blending, culling and depth state that the layer draws with.
	 */
	public void bind(final GL20 gl) {
		// Modes 0 and 1 draw without blending and write depth unless noDepthSet is set. Modes
		// above 1 blend and never write depth, so translucent layers do not hide what is drawn
		// after them.
		DrawState.blend(gl, this.filterMode > 1);
		DrawState.blendFunc(gl, this.blend[0], this.blend[1]);
		// A two-sided layer turns culling off so that its back faces draw too.
		DrawState.cullFace(gl, !this.twoSided);
		DrawState.depthTest(gl, !this.noDepthTest);
		DrawState.depthMask(gl, (this.filterMode <= 1) && !this.noDepthSet);
	}

	public float getAlpha(final float[] out, final MdxComplexInstance instance) {
		getFloatValue(out, KMTA, instance, this.defaultAlpha);
		return out[0];
	}

	public int getTextureId(final long[] out, final MdxComplexInstance instance) {
		// Without a texture track the result is the layer's own textureId; the value is read as an
		// unsigned 32-bit number and cast to int.
		getUInt32Value(out, KMTF, instance, this.textureId);
		return (int) out[0];
	}
}
