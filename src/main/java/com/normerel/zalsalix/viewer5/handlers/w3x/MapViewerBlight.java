/*
 * Adds or removes blight on terrain corners within a radius of a point, then carries the change
 * into the pathing grid and the rendered terrain. setBlight snaps the center to the 128-unit
 * corner grid, walks a circle or square of corners, and records each changed corner's offsets in
 * the viewer's shared blightChangedCorners buffer. When erasing, findStandingBlightSources fills
 * the viewer's blightSources buffer once per call, and isInStandingBlightSource reads it so
 * corners still covered by a living source stay blighted. Blighting also passes destructables in
 * the changed area to TreeBlightingCallback.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.RenderCorner;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.blight.CAbilityBlight;

import java.util.Arrays;

final class MapViewerBlight {
	private MapViewerBlight() {
	}

	static void setBlight(final War3MapViewer viewer, final float x, final float y, final float radius,
			final boolean blighted) {
		setBlight(viewer, x, y, radius, false, blighted);
	}

	static void setBlight(final War3MapViewer viewer, final float x, final float y, final float radius,
			final boolean square, final boolean blighted) {
		final int cornerRadius = getBlightCornerRadius(radius);
		// The extra 0.35 widens the circle test past the integer radius: with radius 2 the limit
		// is 5.5225, so offset (2,1) with 5 passes.
		final float cornerReach = cornerRadius + 0.35f;

		// Snaps the center to the nearest corner, e.g. x = 200 gives 1.5625, rounds to 2, so
		// centerX = 256; all offsets i and j are relative to this point.
		final float centerX = roundHalfAwayFromZero(x / 128) * 128;
		final float centerY = roundHalfAwayFromZero(y / 128) * 128;

		int blightChanged = 0;
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;

		boolean sourcesFound = false;
		for (int i = -cornerRadius; i <= cornerRadius; i++) {
			for (int j = -cornerRadius; j <= cornerRadius; j++) {
				if (square || ((i * i) + (j * j)) <= (cornerReach * cornerReach)) {
					final float pointX = (i * 128) + centerX;
					final float pointY = (j * 128) + centerY;

					final RenderCorner corner = viewer.terrain.getCorner(pointX, pointY);
					if (corner != null) {
						final boolean wasBlighted = corner.getBlight() != 0;

						if (wasBlighted != blighted) {
							if (!blighted) {
								// Sources are gathered lazily, only when the first corner would be
								// erased, and at most once per call.
								if (!sourcesFound) {
									findStandingBlightSources(viewer, centerX, centerY, cornerRadius);
									sourcesFound = true;
								}
								if (isInStandingBlightSource(viewer, pointX, pointY)) {
									continue;
								}
							}
							corner.setBlight(blighted);
							viewer.terrain.blightChanged(pointX, pointY);

							// The buffer holds two ints per changed corner (i then j) and doubles
							// its length when the next pair would not fit.
							if (viewer.blightChangedCorners.length < ((blightChanged + 1) * 2)) {
								viewer.blightChangedCorners = Arrays.copyOf(viewer.blightChangedCorners,
										viewer.blightChangedCorners.length * 2);
							}
							viewer.blightChangedCorners[(blightChanged * 2)] = i;
							viewer.blightChangedCorners[(blightChanged * 2) + 1] = j;
							blightChanged++;

							// Bounds are kept in corner offsets, not world units, and later size
							// the destructable search rectangle.
							minX = Math.min(minX, i);
							maxX = Math.max(maxX, i);
							minY = Math.min(minY, j);
							maxY = Math.max(maxY, j);
						}
					}
				}
			}
		}

		// Nothing changed, so pathing, terrain display and trees are left untouched.
		if (blightChanged == 0) {
			return;
		}

		final PathingGrid pathingGrid = viewer.simulation.getPathingGrid();
		for (int k = 0; k < blightChanged; k++) {
			final float cornerX = (viewer.blightChangedCorners[(k * 2)] * 128) + centerX;
			final float cornerY = (viewer.blightChangedCorners[(k * 2) + 1] * 128) + centerY;
			// A corner is shared by four tiles, whose lower-left corners lie at offsets -1 and 0
			// on each axis from it.
			for (int i = -1; i <= 0; i++) {
				for (int j = -1; j <= 0; j++) {
					final float tileX = (i * 128) + cornerX;
					final float tileY = (j * 128) + cornerY;

					// When erasing, a tile stays blighted for pathing if any of its four corners
					// is still blighted.
					boolean tileBlighted = blighted || isCornerBlighted(viewer, tileX, tileY)
							|| isCornerBlighted(viewer, tileX + 128, tileY)
							|| isCornerBlighted(viewer, tileX, tileY + 128)
							|| isCornerBlighted(viewer, tileX + 128, tileY + 128);
					// Samples the centers of 32-unit pathing cells, at 16, 48, 80 and 112 past the
					// tile edge, giving 16 points per tile.
					for (float pointX = tileX + 16; pointX < (tileX + 128); pointX += 32) {
						for (float pointY = tileY + 16; pointY < (tileY + 128); pointY += 32) {
							if (pathingGrid.contains(pointX, pointY)) {
								pathingGrid.setBlighted(pointX, pointY, tileBlighted);
							}
						}
					}
				}
			}
		}

		// The rectangle starts one corner below the lowest changed offset and spans two extra
		// corners, e.g. minX = -1, maxX = 1 gives a left edge at centerX - 256 and a width of 512.
		final float offX = ((minX - 1) * 128) + centerX;
		final float offY = ((minY - 1) * 128) + centerY;
		final Rectangle blightRectangle = new Rectangle(offX, offY, ((maxX - minX) + 2) * 128,
				((maxY - minY) + 2) * 128);
		viewer.terrain.updateShownBlight();
		if (blighted) {
			viewer.simulation.getWorldCollision().enumDestructablesInRect(blightRectangle,
					TreeBlightingCallback.INSTANCE.reset(viewer.simulation));
		}
	}

	/**
	 * Rounds radius to the nearest whole corner count by truncating after adding 0.5, e.g. 300
	 * gives 2.84, so 2.
	 */
	static int getBlightCornerRadius(final float radius) {
		return (int) ((radius / 128) + 0.5f);
	}

	/**
	 * Collects the footprints of all still-living blight-creating abilities whose
	 * circle could reach the erasure region.
	 */
	static void findStandingBlightSources(final War3MapViewer viewer, final float x, final float y,
			final int cornerRadius) {
		viewer.blightSourceCount = 0;

		// Two extra corners of margin around the area being erased.
		final float searchRadius = (cornerRadius + 2) * 128.0f;
		for (final CUnit unit : viewer.simulation.getUnitsIncludingNew()) {
			final CAbilityBlight blightAbility = unit.getFirstAbilityOfType(CAbilityBlight.class);
			if ((blightAbility != null) && blightAbility.isCreatesBlight() && !blightAbility.isDisabled()
					&& !unit.isDead()) {
				final int sourceCornerRadius = getBlightCornerRadius(blightAbility.getCurrentRadius());
				final float sourceX = roundHalfAwayFromZero(unit.getX() / 128) * 128;
				final float sourceY = roundHalfAwayFromZero(unit.getY() / 128) * 128;
				// A source is kept when its snapped center lies within its own reach plus the
				// search radius of the erase center.
				final float maxReach = (sourceCornerRadius * 128.0f) + searchRadius;
				final float dx = sourceX - x;
				final float dy = sourceY - y;
				if (((dx * dx) + (dy * dy)) <= (maxReach * maxReach)) {
					// Three floats per source: snapped x, snapped y and squared corner reach, so
					// the lookup needs no square root.
					if (viewer.blightSources.length < ((viewer.blightSourceCount + 1) * 3)) {
						viewer.blightSources = Arrays.copyOf(viewer.blightSources, viewer.blightSources.length * 2);
					}
					final float sourceCornerReach = sourceCornerRadius + 0.35f;
					viewer.blightSources[(viewer.blightSourceCount * 3)] = sourceX;
					viewer.blightSources[(viewer.blightSourceCount * 3) + 1] = sourceY;
					viewer.blightSources[(viewer.blightSourceCount * 3) + 2] = sourceCornerReach * sourceCornerReach;
					viewer.blightSourceCount++;
				}
			}
		}
	}

	/**
	 * Checks whether a corner that would be erased still lies inside the footprint
	 * of another active blight source. If so, the erase must be skipped.
	 */
	static boolean isInStandingBlightSource(final War3MapViewer viewer, final float x, final float y) {
		for (int k = 0; k < viewer.blightSourceCount; k++) {
			// Offsets are rounded to whole corners and tested against the source's squared reach,
			// matching the circle test setBlight uses when blighting.
			final int i = Math.round((x - viewer.blightSources[(k * 3)]) / 128);
			final int j = Math.round((y - viewer.blightSources[(k * 3) + 1]) / 128);
			if (((i * i) + (j * j)) <= viewer.blightSources[(k * 3) + 2]) {
				return true;
			}
		}
		return false;
	}

	static boolean isCornerBlighted(final War3MapViewer viewer, final float x, final float y) {
		final RenderCorner corner = viewer.terrain.getCorner(x, y);
		return (corner != null) && (corner.getBlight() != 0);
	}

	/**
	 * Rounding that rounds .5 away from zero. Used to snap centers onto the blight
	 * grid.
	 */
	static float roundHalfAwayFromZero(final float value) {
		// The int cast truncates toward zero, so shifting by 0.5 first rounds halves outward, e.g.
		// -1.5 becomes -2.0 and then -2.
		return (int) (value >= 0 ? value + 0.5f : value - 0.5f);
	}
}
