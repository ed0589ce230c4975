/*
 * Records one building shadow's file, centre and projection flag for the terrain, which draws
 * every shadow in its list on each lower splat pass. move changes the centre that the next draw
 * uses. The list is the terrain's own and is handed in by its addShadow, which also adds the
 * shadow to it, so remove takes the shadow off the ground.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.environment;

import java.util.List;

/**
 * A building's shadow on the ground: its texture, centred under the building, until it is
 * removed. The terrain keeps the shadows that stand.
 */
public class BuildingShadow {
	private final List<BuildingShadow> shadows;
	private final String file;
	private float x;
	private float y;
	private final boolean forceSharedProjection;

	BuildingShadow(final List<BuildingShadow> shadows, final String file, final float x, final float y,
			final boolean forceSharedProjection) {
		this.shadows = shadows;
		this.file = file;
		this.x = x;
		this.y = y;
		this.forceSharedProjection = forceSharedProjection;
	}

	public String getFile() {
		return this.file;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	public boolean isForceSharedProjection() {
		return this.forceSharedProjection;
	}

	/** The shadow follows its building to the point. */
	public void move(final float x, final float y) {
		this.x = x;
		this.y = y;
	}

	/** The shadow leaves the ground. */
	public void remove() {
		this.shadows.remove(this);
	}
}
