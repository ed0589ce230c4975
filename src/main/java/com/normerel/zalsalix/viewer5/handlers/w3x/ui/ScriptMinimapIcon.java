/*
 * Holds a minimap icon placed by script, at either a fixed point or the live position of a unit,
 * with an RGB tint stored as fractions from 0 to 1, a fog mask and a path, all fixed at
 * construction. The visible flag and the orphan-destroy flag can change later. When orphan-destroy
 * is set, the icon reports itself orphaned once its unit is dead or removed from the game.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final class ScriptMinimapIcon {
	private final float fixedX;
	private final float fixedY;
	private final CUnit unit;
	private final float red;
	private final float green;
	private final float blue;
	private final String path;
	private final int fogMask;
	private boolean visible = true;
	private boolean orphanDestroy;

	public ScriptMinimapIcon(final float x, final float y, final CUnit unit, final int red, final int green, final int blue, final String path, final int fogMask) {
		this.fixedX = x;
		this.fixedY = y;
		this.unit = unit;
		// Only the low eight bits of each channel are kept, so 255 maps to 1.0 and 256 wraps to 0.
		this.red = (red & 0xFF) / 255f;
		this.green = (green & 0xFF) / 255f;
		this.blue = (blue & 0xFF) / 255f;
		this.path = path;
		this.fogMask = fogMask;
	}

	public float getX() {
		// A tracked unit's position is read on every call; the fixed coordinates apply only when
		// there is no unit.
		if (this.unit == null) {
			return this.fixedX;
		}
		return this.unit.getX();
	}

	public float getY() {
		if (this.unit == null) {
			return this.fixedY;
		}
		return this.unit.getY();
	}

	public boolean isOrphaned() {
		// An icon with no unit is never orphaned, even with orphan-destroy set.
		return this.orphanDestroy && (this.unit != null) && (this.unit.isDead() || this.unit.isRemovedFromGame());
	}

	public float getRed() {
		return this.red;
	}

	public float getGreen() {
		return this.green;
	}

	public float getBlue() {
		return this.blue;
	}

	public String getPath() {
		return this.path;
	}

	public int getFogMask() {
		return this.fogMask;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public void setOrphanDestroy(final boolean orphanDestroy) {
		this.orphanDestroy = orphanDestroy;
	}

	public boolean isOrphanDestroy() {
		return this.orphanDestroy;
	}

	public CUnit getUnit() {
		return this.unit;
	}
}
