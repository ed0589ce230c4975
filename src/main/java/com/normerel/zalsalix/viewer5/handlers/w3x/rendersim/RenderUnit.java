package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

/**
 * The render peer of a simulation unit. Only its position is here so far: sounds attached to the
 * unit follow this location, which the map viewer keeps at the unit's place.
 */
public class RenderUnit {
	/** The unit's x, y and z in world coordinates. */
	public final float[] location = new float[3];
}
