package com.normerel.zalsalix.input.touch;

/**
 * Default placement of the touch HUD elements, in view units.
 */
public final class TouchHudGeometry {
	private TouchHudGeometry() {
	}

	public static final float DESIGN_HEIGHT = 0.6f;
	public static final float DESIGN_WIDTH = 0.8f;
	public static final float STICK_LEFT = 0.050f;
	public static final float STICK_BOTTOM = 0.215f;
	public static final float HERO_BAR_LEFT = 0.004f;
	public static final float HERO_BAR_TOP = 0.034f;
	public static final float HERO_BUTTON_SIZE = 0.038f;
	public static final float HERO_BUTTON_STEP = 0.056f;
	public static final int HERO_BAR_SIZE = 7;
	public static final float IDLE_WORKER_BOTTOM = 0.170f;
	public static final float SHIFT_WIDTH = 0.085f;
	public static final float SHIFT_HEIGHT = 0.022f;
	public static final int GROUP_SLOTS = 10;
	public static final float GROUP_GAP = HERO_BAR_LEFT;
	public static final float GROUP_COLUMN_TOP = 0.555f;
	public static final float GROUP_COLUMN_BOTTOM = 0.175f;
	public static final float GROUP_SIZE_FACTOR = 1.2f;

	public static float freeBottom(final boolean hasStick) {
		// With a stick this is 0.21333 × 0.6 = 0.128; without one it is 0.126.
		return (hasStick ? 0.21333f : 0.21f) * DESIGN_HEIGHT;
	}

	/** Top of the free area for a frame of the given height. */
	public static float freeTop(final float topWindowHeight, final boolean mirrored) {
		// When mirrored there is no margin below the frame top; otherwise the margin is 0.015.
		return topWindowHeight - (mirrored ? 0.0f : 0.015000001f);
	}

	public static float groupColumnTop(final float hudTopY) {
		// Capped at GROUP_COLUMN_TOP; for a frame height of 0.6 both give 0.555.
		return Math.min(GROUP_COLUMN_TOP, hudTopY - 0.045000017f);
	}

	/** Slot size for a column of the given span. */
	public static float groupFullSize(final float span) {
		// E.g. a span of 0.38 gives (0.38 - 0.04) / 11 ≈ 0.0309.
		return (span - (GROUP_GAP * 10)) / 11;
	}

	/**
	 * Slot size for a row: fills the row exactly, but no larger than usual and no
	 * smaller than usual / GROUP_SIZE_FACTOR.
	 */
	public static float groupRowSize(final float usual, final float rowSpan, final float gap, final int slots) {
		// E.g. usual 0.036, row 0.3, gap 0.004 and 10 slots: the fit of 0.0264 is raised to the
		// floor 0.036 / 1.2 = 0.03, so such a row overflows its span.
		return Math.max(usual / GROUP_SIZE_FACTOR, Math.min(usual, (rowSpan - (gap * (slots - 1))) / slots));
	}

	/**
	 * The group column from a given bottom: slots sized for the span up to `top`,
	 * right-aligned a gap inside `frameRight`, at least as high as up to `floor`.
	 */
	public static void groupsFromBottom(final float frameRight, final float bottom, final float floor,
			final float top, final float[] out) {
		final float size = groupFullSize(top - bottom) * GROUP_SIZE_FACTOR;
		out[0] = frameRight - HERO_BAR_LEFT - size;
		out[1] = bottom;
		out[2] = size;
		// The height reaches at least floor even when one slot is shorter.
		out[3] = Math.max(size, floor - bottom);
	}

	/** The element's default rect { x, y, width, height } within the frame from left to right. */
	public static void usual(final TouchHudLayout.Element element, final float left, final float right,
			final float topWindowHeight, final float[] out) {
		switch (element) {
		case GROUPS: {
			final float span = groupColumnTop(topWindowHeight) - GROUP_COLUMN_BOTTOM;
			final float size = groupFullSize(span) * GROUP_SIZE_FACTOR;
			out[0] = right - GROUP_GAP - size;
			out[1] = GROUP_COLUMN_BOTTOM;
			out[2] = size;
			out[3] = span;
			return;
		}
		case STICK:
			out[0] = left + STICK_LEFT;
			out[1] = STICK_BOTTOM;
			out[2] = out[3] = 0.12f;
			return;
		case SHIFT:
			out[0] = left + HERO_BAR_LEFT + HERO_BUTTON_SIZE + HERO_BAR_LEFT;
			out[1] = 0.178f;
			out[2] = SHIFT_WIDTH;
			out[3] = SHIFT_HEIGHT;
			return;
		case IDLE:
			out[0] = left + HERO_BAR_LEFT;
			out[1] = IDLE_WORKER_BOTTOM;
			out[2] = out[3] = HERO_BUTTON_SIZE;
			return;
		default:
			// The hero bar: a column of buttons hanging from the top.
			out[0] = left + HERO_BAR_LEFT;
			// The bar bottom: for a frame height of 0.6, 0.6 - 0.034 - 0.374 = 0.192.
			out[1] = topWindowHeight - HERO_BAR_TOP - 0.374f;
			out[2] = HERO_BUTTON_SIZE;
			out[3] = 0.374f;
		}
	}

	/**
	 * The visible frame for a screen aspect and a maximum scale. `out` =
	 * { frameLeft, frameRight, frameHeight, freeBottom, freeTop }.
	 */
	public static void visible(final float aspect, final float maxScale, final float[] out) {
		// Shrinks the design envelope for aspects wider than 4:3, by at most maxScale; clamp never
		// goes below 1.
		final float clamp = Math.max(1, Math.min(maxScale, aspect / 1.3333333f));
		// E.g. aspect 16:9 with maxScale ≥ 1.333 gives height 0.45, width 0.8, and a frame from 0
		// to 0.8.
		float envelopeHeight = DESIGN_HEIGHT / clamp;
		final float envelopeWidth = DESIGN_WIDTH / clamp;
		if (!(aspect >= envelopeWidth / envelopeHeight)) {
			// Narrower than the design envelope: fit the width instead.
			envelopeHeight = envelopeWidth / aspect;
		}
		final float scale = envelopeHeight;
		final float width = aspect * scale;
		// Centered on the design width, so wide screens give a negative left edge. E.g. aspect 2.5
		// with maxScale 1.5 gives clamp 1.5, height 0.4 and width 1.0, so the frame runs from -0.1
		// to 0.9.
		out[0] = (DESIGN_WIDTH - width) / 2;
		out[1] = (DESIGN_WIDTH + width) / 2;
		out[2] = scale;
		out[3] = freeBottom(false);
		out[4] = freeTop(scale, false);
	}
}
