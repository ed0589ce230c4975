package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

/**
 * Picks the builder nearest to a site: given the builders' coordinates and the
 * site's, the index of the builder at the smallest squared distance.
 */
final class NearestBuilder {
	/**
	 * Squared distance orders builders the same as distance, so no square root is needed.
	 */
	private NearestBuilder() {
	}

	/**
	 * @return the index of the builder at the smallest distance to (x, y);
	 *         {@code xs}/{@code ys} are parallel builder coordinates, 0 when
	 *         they are empty
	 */
	public static int pick(final float[] xs, final float[] ys, final float x, final float y) {
		float bestDistSq = Float.MAX_VALUE;
		int nearest = 0;
		for (int i = 0; i < xs.length; i++) {
			final float dx = xs[i] - x;
			final float dy = ys[i] - y;
			final float distSq = dx * dx + dy * dy;
			// Strict comparison means the lower index wins a tie.
			if (distSq < bestDistSq) {
				bestDistSq = distSq;
				nearest = i;
			}
		}
		return nearest;
	}
}
