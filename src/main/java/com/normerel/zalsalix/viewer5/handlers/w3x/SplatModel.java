/*
 * Keeps a list of SplatMover objects for one key. add creates a mover and appends it. Each mover,
 * as an inner class, holds its own rectangle, layer, hidden flag and absolute height, and removes
 * itself from its model's list when destroyed.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.graphics.GL30;

/**
 * The splats of one texture or ubersplat model laid on the terrain: the rectangles of ground it
 * covers, each moved, hidden or removed through its {@link SplatMover}, and the colour they are
 * shown in. The terrain renderer draws them over the ground.
 */
public class SplatModel {
	private final String key;
	/** Red, green, blue and opacity. */
	public final float[] color = { 1, 1, 1, 1 };
	/**
	 * Kept in the order the splats are laid; getSplats returns this list itself, so a removal
	 * through destroy shows up in it.
	 */
	private final List<SplatMover> splats = new ArrayList<>();

	public SplatModel(final String key) {
		this.key = key;
	}

	/** The texture path or ubersplat model of the splats. */
	public String getKey() {
		return this.key;
	}

	/** A splat over the rectangle, at its layer above the ground. */
	public SplatMover add(final float x0, final float y0, final float x1, final float y1, final float layer,
			final float[] centerOffset) {
		final SplatMover mover = new SplatMover(x0, y0, x1, y1, layer);
		this.splats.add(mover);
		return mover;
	}

	/** The splats laid, shown or hidden. */
	public List<SplatMover> getSplats() {
		return this.splats;
	}

	/** One splat of the model: its rectangle of ground, which follows what it belongs to. */
	public final class SplatMover {
		/**
		 * The corners are stored as given to add; nothing orders them, so x0 may exceed x1.
		 */
		private float x0;
		private float y0;
		private float x1;
		private float y1;
		/**
		 * The layer is fixed at creation; moving changes only the corners.
		 */
		private final float layer;
		private boolean hidden;
		private boolean heightAbsolute;
		private float height;

		private SplatMover(final float x0, final float y0, final float x1, final float y1, final float layer) {
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
			this.layer = layer;
		}

		/** Moves the splat by the distances given. */
		public void move(final float deltaX, final float deltaY, final float[] centerOffset) {
			// Both corners shift by the same amount, so the size stays the same. Moving by (10,
			// -5) turns (0, 0)-(64, 64) into (10, -5)-(74, 59).
			this.x0 += deltaX;
			this.x1 += deltaX;
			this.y0 += deltaY;
			this.y1 += deltaY;
		}

		public void hide() {
			// Hiding keeps the splat in the list; only the flag changes.
			this.hidden = true;
		}

		public void show(final float[] centerOffset) {
			this.hidden = false;
		}

		public boolean isHidden() {
			return this.hidden;
		}

		/** Lays the splat at a height of its own rather than on the ground. */
		public void setHeightAbsolute(final boolean heightAbsolute, final float height) {
			// The height is stored even when heightAbsolute is false.
			this.heightAbsolute = heightAbsolute;
			this.height = height;
		}

		public boolean isHeightAbsolute() {
			return this.heightAbsolute;
		}

		public float getHeight() {
			return this.height;
		}

		public float getLayer() {
			return this.layer;
		}

		/** The rectangle covered: x0, y0, x1, y1. */
		public float[] getBounds() {
			// Builds a new array on each call, so callers may change it without moving the splat.
			return new float[] { this.x0, this.y0, this.x1, this.y1 };
		}

		/** The splat leaves the ground for good. */
		public void destroy(final GL30 gl, final float[] centerOffset) {
			// Removal is by identity, since SplatMover does not override equals; a second destroy
			// leaves the list unchanged.
			SplatModel.this.splats.remove(this);
		}
	}
}
