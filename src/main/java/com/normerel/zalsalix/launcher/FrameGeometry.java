package com.normerel.zalsalix.launcher;

import java.util.function.IntBinaryOperator;

/**
 * Extents of a frame texture measured from its opacity. Every value is a
 * 0-to-1 fraction of the image it describes, not pixels.
 */
public final class FrameGeometry {
	/**
	 * Opacity at or above this counts as frame for the outer and opening extents; a centre pixel
	 * at this level means there is no opening and the whole image is used.
	 */
	private static final int OPAQUE = 64;
	/** Opacity a pixel needs to count as the frame's body when measuring the fit. */
	private static final int FRAME = 128;
	/**
	 * Least value in the second channel a pixel needs to end a fit scan; the opacity-only overload
	 * passes 255 everywhere, so there only opacity decides.
	 */
	private static final int METAL = 40;

	/**
	 * The full image with an opening covering all of it, returned whenever a measurement can not
	 * be made.
	 */
	public static final FrameGeometry WHOLE = new FrameGeometry(0f, 0f, 1f, 1f, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 1f);

	/**
	 * Where the frame's body is first met travelling outward from the centre
	 * along each axis.
	 */
	public final float fitBottom;
	public final float fitLeft;
	public final float fitRight;
	public final float fitTop;

	/** Outermost opaque extent along the centre lines. */
	public final float left;
	public final float bottom;
	/**
	 * Innermost opaque extent of each edge: the bounds of the transparent
	 * opening around the centre.
	 */
	public final float openBottom;
	public final float openLeft;
	public final float openRight;
	public final float openTop;
	public final float right;

	public final float top;

	private FrameGeometry(float left, float top, float right, float bottom, float openLeft, float openTop,
			float openRight, float openBottom, float fitLeft, float fitTop, float fitRight, float fitBottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.openLeft = openLeft;
		this.openTop = openTop;
		this.openRight = openRight;
		this.openBottom = openBottom;
		this.fitLeft = fitLeft;
		this.fitTop = fitTop;
		this.fitRight = fitRight;
		this.fitBottom = fitBottom;
	}

	/**
	 * Steps outward from the centre by ({@code stepX}, {@code stepY}) until a
	 * pixel is both opaque enough and at least {@link #METAL} in the second
	 * channel; returns that coordinate plus {@code width2}, or -1 when no such
	 * pixel is met.
	 */
	private static int edge(IntBinaryOperator alpha, IntBinaryOperator depth, int width, int height, int stepX,
			int stepY, int width2) {
		final int centreX = width / 2;
		final int centreY = height / 2;
		// The scan starts at the centre and ends as soon as a step leaves the image, so a frame
		// with no body along an axis gives -1.
		for (int x = centreX, y = centreY; x >= 0 && y >= 0 && (x < width) && (y < height); x += stepX, y += stepY) {
			if ((alpha.applyAsInt(x, y) >= FRAME) && (depth.applyAsInt(x, y) >= METAL)) {
				// width2 is 1 for the leftward and upward scans, so those bounds land on the first
				// pixel inside the body, as openLeft does; e.g. body met at x=10 going left gives
				// 11.
				return (stepX == 0 ? y : x) + width2;
			}
		}
		return -1;
	}

	/**
	 * Measures a frame from its opacity and a second channel. Returns
	 * {@link #WHOLE} for images smaller than 4 pixels, images opaque at the
	 * centre, and frames where any extent can not be found.
	 */
	public static FrameGeometry of(IntBinaryOperator alpha, IntBinaryOperator depth, int width, int height) {
		if ((width < 4) || (height < 4)) {
			return WHOLE;
		}
		final int x0 = width / 2;
		final int y0 = height / 2;
		if (alpha.applyAsInt(x0, y0) >= OPAQUE) {
			return WHOLE;
		}
		int left = -1;
		int top = -1;
		int right = -1;
		int bottom = -1;
		for (int x = 0; x < width; x++) {
			if (alpha.applyAsInt(x, y0) >= OPAQUE) {
				left = x;
				break;
			}
		}
		for (int x = width - 1; x >= 0; x--) {
			if (alpha.applyAsInt(x, y0) >= OPAQUE) {
				right = x;
				break;
			}
		}
		int openLeft = -1;
		// The centre was checked to be transparent, so the first opaque pixel met going outward is
		// the inner rim. The +1 makes this the first open column, e.g. rim at 20 of 100 gives
		// 0.21.
		for (int x = x0; x >= 0; x--) {
			if (alpha.applyAsInt(x, y0) >= OPAQUE) {
				openLeft = x + 1;
				break;
			}
		}
		int openRight = -1;
		for (int x = x0; x < width; x++) {
			if (alpha.applyAsInt(x, y0) >= OPAQUE) {
				openRight = x;
				break;
			}
		}
		for (int y = 0; y < height; y++) {
			if (alpha.applyAsInt(x0, y) >= OPAQUE) {
				top = y;
				break;
			}
		}
		for (int y = height - 1; y >= 0; y--) {
			if (alpha.applyAsInt(x0, y) >= OPAQUE) {
				bottom = y;
				break;
			}
		}
		int openTop = -1;
		for (int y = y0; y >= 0; y--) {
			if (alpha.applyAsInt(x0, y) >= OPAQUE) {
				openTop = y + 1;
				break;
			}
		}
		int openBottom = -1;
		for (int y = y0; y < height; y++) {
			if (alpha.applyAsInt(x0, y) >= OPAQUE) {
				openBottom = y;
				break;
			}
		}
		// Fit edges need FRAME opacity, which is stricter than OPAQUE, so they can lie further out
		// than the opening.
		final int fitLeft = edge(alpha, depth, width, height, -1, 0, 1);
		final int fitRight = edge(alpha, depth, width, height, 1, 0, 0);
		final int fitTop = edge(alpha, depth, width, height, 0, -1, 1);
		final int fitBottom = edge(alpha, depth, width, height, 0, 1, 0);
		if ((fitLeft < 0) || (fitRight < 0) || (fitTop < 0) || (fitBottom < 0)) {
			return WHOLE;
		}
		if ((left < 0) || (right < 0) || (openLeft < 0) || (openRight < 0) || (top < 0) || (bottom < 0)
				|| (openTop < 0) || (openBottom < 0)) {
			return WHOLE;
		}
		final float w = width;
		final float h = height;
		// Outer right and bottom are the last opaque pixels, so +1 makes them exclusive ends, e.g.
		// pixel 99 of 100 gives 1.0. The opening's right and bottom are already the first opaque
		// pixels.
		return new FrameGeometry(left / w, top / h, (right + 1) / w, (bottom + 1) / h, openLeft / w, openTop / h,
				openRight / w, openBottom / h, fitLeft / w, fitTop / h, fitRight / w,
				fitBottom / h);
	}

	/** Midway between the bottom of the opening and the frame's outer bottom. */
	public float bottomEdgeY() {
		// bottom is an exclusive end, so this sits half a pixel below the true middle of the
		// bottom bar.
		return (openBottom + bottom) / 2f;
	}

	/** Horizontal centre of the outer opaque extent. */
	public float centreX() {
		return (left + right) / 2f;
	}

	public float fitCentreX() {
		return (fitLeft + fitRight) / 2f;
	}

	public float fitCentreY() {
		return (fitTop + fitBottom) / 2f;
	}

	/** The larger of the two fit scales. */
	public float fitScale() {
		return Math.max(fitScaleX(), fitScaleY());
	}

	/** Reciprocal of the fit's width, counting it as at least 0.1. */
	public float fitScaleX() {
		// The 0.1 floor caps the scale at 10 and avoids dividing by zero when both fit edges
		// coincide; a fit 0.5 wide gives 2.
		return 1f / Math.max(0.1f, fitRight - fitLeft);
	}

	public float fitScaleY() {
		return 1f / Math.max(0.1f, fitBottom - fitTop);
	}

	public float openCentreX() {
		return (openLeft + openRight) / 2f;
	}

	public float openCentreY() {
		return (openTop + openBottom) / 2f;
	}

	/**
	 * The reciprocal of the smaller dimension of the opening, counting it as at
	 * least 0.1.
	 */
	public float scaleToSurround() {
		// A 0.6 by 0.4 opening gives 2.5, enough for its narrower side to span the whole unit.
		return 1f / Math.max(0.1f, Math.min(openRight - openLeft, openBottom - openTop));
	}

	/** For frames measured from their opacity alone. */
	public static FrameGeometry of(IntBinaryOperator alpha, int width, int height) {
		return of(alpha, (x, y) -> 255, width, height);
	}
}
