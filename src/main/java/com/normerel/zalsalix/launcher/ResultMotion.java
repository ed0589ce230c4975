package com.normerel.zalsalix.launcher;

/**
 * How the results screen rises: the banner slides in on an eased curve, then the content fades in.
 * Pure and GL-free.
 */
public final class ResultMotion {

	/** From fully off screen. */
	private static final float FROM = -1f;
	private static final float TO = 0f;

	public static final long BANNER_SLIDE_MS = 600;

	public static final long BANNER_DELAY_MS = 0;

	public static final long CONTENT_DELAY_MS = 700;
	public static final long CONTENT_FADE_MS = 150;

	/** Cubic bezier control points: x1, y1, x2, y2. */
	private static final float[] EASE = { 0.47f, 0.01f, 0f, 0.99f };
	/** Where the banner pauses just short of rest, in banner widths. */
	private static final float KEY_OFFSET = -0.01f;
	/** Fraction of the slide spent reaching {@link #KEY_OFFSET}. */
	private static final float KEY_TIME = 0.6f;

	private ResultMotion() { }

	/** Total running time of the whole layout. */
	public static long totalMillis() {
		// With these constants, max(0 + 600, 700 + 150) = 850 ms.
		return Math.max(BANNER_DELAY_MS + BANNER_SLIDE_MS, CONTENT_DELAY_MS + CONTENT_FADE_MS);
	}

	/**
	 * Banner offset from its rest position, in banner widths; {@link #FROM} at 0, {@link #TO}
	 * at rest, and a hair short of it before the settle.
	 */
	public static float bannerOffset(long elapsedMs) {
		float fraction = elapsedMs / (float) BANNER_SLIDE_MS;
		if (fraction <= 0f) {
			return FROM;
		}
		if (fraction >= 1f) {
			return TO;
		}
		// Two eased segments meeting at the key-frame: travel, then settle.
		if (fraction < KEY_TIME) {
			// The first 60% of the slide (360 ms) travels from -1 to -0.01 banner widths. The rest
			// eases from -0.01 to 0.
			return FROM + ease(fraction / KEY_TIME) * (KEY_OFFSET - FROM);
		}
		return KEY_OFFSET * (1f - ease((fraction - KEY_TIME) / (1f - KEY_TIME)));
	}

	/** Content opacity: 0 through the lead-in, then a quick fade in. */
	public static float contentAlpha(long elapsedMs) {
		// Below 0 until 700 ms, so it clamps to 0. E.g. 775 ms gives 0.5 and 850 ms gives 1.
		return Math.max(0f, Math.min(1f, (elapsedMs - CONTENT_DELAY_MS) / (float) CONTENT_FADE_MS));
	}

	/** CSS-cubic-bezier solve at x = fraction; monotonic, so bisection converges cleanly. */
	public static float ease(float x) {
		if (x <= 0f) {
			return 0f;
		}
		if (x >= 1f) {
			return 1f;
		}
		float lo = 0f;
		float hi = 1f;
		float t = x;
		// x1 = 0.47 and x2 = 0 both lie in [0, 1], so x(t) rises with t. lo and hi bracket the t
		// for x, and 24 halvings or a 1e-5 match ends the search.
		for (int i = 0; i < 24; i++) {
			float bx = bezier(t, EASE[0], EASE[2]);
			if (Math.abs(bx - x) < 1e-5f) {
				break;
			}
			if (bx < x) {
				lo = t;
			} else {
				hi = t;
			}
			t = (lo + hi) / 2f;
		}
		// The y curve is evaluated at the same t that solved x.
		return bezier(t, EASE[1], EASE[3]);
	}

	private static float bezier(float t, float p1, float p2) {
		float mt = 1f - t;
		// Cubic Bezier with end points 0 and 1, so bezier(0) = 0 and bezier(1) = 1.
		return 3f * mt * mt * t * p1 + 3f * mt * t * t * p2 + t * t * t;
	}
}
