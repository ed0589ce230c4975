/*
 * Wraps a map corner with a blight value of 0 or 1, taken from the corner's blighted flag when
 * built and freely set afterwards; the terrain's blight captures read and restore it through
 * getBlight and setBlight.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.environment;

import com.normerel.zalsalix.parsers.w3x.w3e.Corner;

/**
 * A corner of the terrain as the world shows it: the map's corner, with the blight that spreads
 * over it and recedes.
 */
public class RenderCorner extends Corner {
	private int blight;

	public RenderCorner(final Corner corner) {
		super(corner);
		this.blight = corner.isBlighted() ? 1 : 0;
	}

	/** 1 where the corner is blighted, else 0. */
	public int getBlight() {
		return this.blight;
	}

	public void setBlight(final boolean blight) {
		this.blight = blight ? 1 : 0;
	}
}
