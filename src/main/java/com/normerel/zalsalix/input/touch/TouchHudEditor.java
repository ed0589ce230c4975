/*
 * Keeps its own layout and lets a finger select, move and resize HUD elements while holding them
 * inside the screen's left and right edges and the vertical free band. Each element's default rect
 * comes from TouchHudGeometry.usual at construction. Layout offsets and scale apply relative to
 * that rect through place and constrain. A gesture runs press, then drag, then release; drag does
 * nothing until a press has grabbed something. The editable mask limits what press and reset
 * touch.
 */
package com.normerel.zalsalix.input.touch;

import java.util.Arrays;

public final class TouchHudEditor {
	private final TouchHudLayout layout;
	/**
	 * Hit-test priority: press takes the first listed element containing the point, so where rects
	 * overlap an earlier entry wins.
	 */
	private final TouchHudLayout.Element[] order = { TouchHudLayout.Element.STICK, TouchHudLayout.Element.HEROES,
			TouchHudLayout.Element.GROUPS, TouchHudLayout.Element.IDLE, TouchHudLayout.Element.SHIFT };
	private final float[][] usual = new float[TouchHudLayout.Element.values().length][4];
	/**
	 * Scratch buffer returned by rect(); every rect() or handle() call overwrites it, so read it
	 * before the next call.
	 */
	private final float[] rect = new float[4];
	private final float freeBottom;
	private final float freeTop;
	private final boolean[] editable = new boolean[TouchHudLayout.Element.values().length];
	private final float screenLeft;
	private final float screenRight;
	private final float screenTop;

	private TouchHudLayout.Element selected;
	private TouchHudLayout.Element dragged;
	private float grabX;
	private float grabY;
	private boolean resizing;

	public TouchHudEditor(final TouchHudLayout layout, final float screenLeft, final float screenRight,
			final float screenTop, final float freeBottom, final float freeTop) {
		this.layout = layout.copy();
		this.screenLeft = screenLeft;
		this.screenRight = screenRight;
		this.screenTop = screenTop;
		this.freeBottom = freeBottom;
		this.freeTop = freeTop;
		// Everything is editable until restrictTo narrows it.
		Arrays.fill(this.editable, true);
		for (final TouchHudLayout.Element element : TouchHudLayout.Element.values()) {
			TouchHudGeometry.usual(element, screenLeft, screenRight, screenTop, this.usual[element.ordinal()]);
			// Constrained at once so offsets in the given layout start inside this screen's
			// allowed area.
			this.layout.constrain(element, this.usual[element.ordinal()], screenLeft, screenRight, freeBottom,
					freeTop);
		}
	}

	/** Makes only the given elements editable. */
	public void restrictTo(final TouchHudLayout.Element... elements) {
		Arrays.fill(this.editable, false);
		for (final TouchHudLayout.Element element : elements) {
			this.editable[element.ordinal()] = true;
		}
		// Drops a selection that just became locked, so selected() never reports a non-editable
		// element from here.
		if (this.selected != null && !this.editable[this.selected.ordinal()]) {
			this.selected = null;
		}
	}

	public boolean isEditable(final TouchHudLayout.Element element) {
		return this.editable[element.ordinal()];
	}

	public TouchHudLayout layout() {
		return this.layout;
	}

	/** Replaces an element's default rect and re-constrains the element. */
	public void setUsual(final TouchHudLayout.Element element, final float x, final float y, final float width,
			final float height) {
		final float[] u = this.usual[element.ordinal()];
		u[0] = x;
		u[1] = y;
		u[2] = width;
		u[3] = height;
		// Offsets are relative to the default rect, so a new default can push the element out of
		// bounds.
		this.layout.constrain(element, u, this.screenLeft, this.screenRight, this.freeBottom, this.freeTop);
	}

	/** The element's default rect. */
	public float[] usual(final TouchHudLayout.Element element) {
		return this.usual[element.ordinal()];
	}

	/** Re-constrains every element to the screen and free area. */
	private void constrainAll() {
		for (final TouchHudLayout.Element element : TouchHudLayout.Element.values()) {
			this.layout.constrain(element, this.usual[element.ordinal()], this.screenLeft, this.screenRight,
					this.freeBottom, this.freeTop);
		}
	}

	public void mirror() {
		this.layout.setMirrored(!this.layout.isMirrored());
		// Mirroring moves elements; keep them inside the allowed area.
		constrainAll();
	}

	public TouchHudLayout.Element selected() {
		return this.selected;
	}

	public boolean isDragging() {
		return this.dragged != null;
	}

	/** Decides what a finger grabbed: a selected element's corner wins over anything beneath it. */
	public boolean press(final float px, final float py) {
		final float[] p = new float[2];
		// The handle check runs before hit-testing, so a press near the selected element's handle
		// resizes it even if another element lies beneath.
		if (this.selected != null && this.editable[this.selected.ordinal()]
				&& distanceToCorner(px, py, this.selected, p) <= HANDLE_REACH) {
			this.dragged = this.selected;
			this.resizing = true;
			return true;
		}
		for (final TouchHudLayout.Element element : this.order) {
			if (!this.editable[element.ordinal()]) {
				continue;
			}
			final float[] r = rect(element);
			if (px >= r[0] && px <= r[0] + r[2] && py >= r[1] && py <= r[1] + r[3]) {
				this.selected = element;
				this.dragged = element;
				this.resizing = false;
				// Remembers where inside the rect the finger landed, so moving keeps that point
				// under the finger.
				this.grabX = px - r[0];
				this.grabY = py - r[1];
				return true;
			}
		}
		// Tapping empty space clears the selection.
		this.selected = null;
		return false;
	}

	public void drag(final float px, final float py) {
		if (this.dragged == null) {
			return;
		}
		final TouchHudLayout.Element element = this.dragged;
		final float[] u = this.usual[element.ordinal()];
		if (this.resizing) {
			final float[] r = rect(element);
			// The anchor is the edge that stays fixed while resizing; mirroring flips the
			// horizontal side through the XOR.
			final float anchorX = element.anchorRight ^ this.layout.isMirrored(element) ? r[0] + r[2] : r[0];
			final float anchorY = element.anchorTop ? r[1] + r[3] : r[1];
			// Scale is the finger's distance from the anchor over the default size on one axis,
			// e.g. a span element with default height 0.374 and the finger 0.187 from the anchor
			// gets scale 0.5.
			final float span = element.bySpan ? Math.abs(py - anchorY) : Math.abs(px - anchorX);
			final float base = element.bySpan ? u[3] : u[2];
			// The ceiling is the scale at which the default rect fills the free band or screen
			// width, floored at 1; a band of 0.3 over height 0.374 gives 0.8, so the ceiling is 1.
			final float fitSize = Math.min((this.freeTop - this.freeBottom) / u[3],
					(this.screenRight - this.screenLeft) / u[2]);
			final float ceiling = Math.max(1, fitSize);
			this.layout.set(element, this.layout.offsetX(element), this.layout.offsetY(element),
					Math.min(span / base, ceiling));
		} else {
			final float[] r = rect(element);
			// Shifts the offset by how far the grabbed point moved, so the rect's new x becomes px
			// minus grabX before constraining.
			this.layout.set(element, this.layout.offsetX(element) + (px - this.grabX - r[0]),
					this.layout.offsetY(element) + (py - this.grabY - r[1]), this.layout.scale(element));
		}
		// Clamps the result of either branch back into the allowed area.
		this.layout.constrain(element, u, this.screenLeft, this.screenRight, this.freeBottom, this.freeTop);
	}

	public void release() {
		this.dragged = null;
		this.resizing = false;
	}

	/** Resets the editable elements; the whole layout when every element is editable. */
	public void reset() {
		for (final TouchHudLayout.Element element : TouchHudLayout.Element.values()) {
			if (this.editable[element.ordinal()]) {
				this.layout.reset(element);
			}
		}
		// True only if every flag is set; then the whole-layout reset also runs.
		boolean all = true;
		for (final boolean editable : this.editable) {
			all &= editable;
		}
		if (all) {
			this.layout.reset();
		}
		// Defaults may not fit this screen; keep them inside the allowed area.
		constrainAll();
		// Clears any selection and gesture, since the elements may have moved.
		this.selected = null;
		this.dragged = null;
	}

	public float[] rect(final TouchHudLayout.Element element) {
		this.layout.place(element, this.usual[element.ordinal()], this.screenLeft, this.screenRight, this.freeBottom,
				this.freeTop, this.rect);
		return this.rect;
	}

	/** The resize handle: the element's corner opposite its anchor. */
	public void handle(final TouchHudLayout.Element element, final float[] point) {
		final float[] r = rect(element);
		// The corner opposite the anchor: a top-anchored element has its handle at the bottom edge
		// r[1].
		point[0] = element.anchorRight ^ this.layout.isMirrored(element) ? r[0] : r[0] + r[2];
		point[1] = element.anchorTop ? r[1] : r[1] + r[3];
	}

	private double distanceToCorner(final float px, final float py, final TouchHudLayout.Element element,
			final float[] scratch) {
		handle(element, scratch);
		// Straight-line distance in view units, compared with HANDLE_REACH.
		return Math.hypot(px - scratch[0], py - scratch[1]);
	}

	/** How near the resize handle a press must land to start resizing. */
	public static final float HANDLE_REACH = 0.034f;
}
