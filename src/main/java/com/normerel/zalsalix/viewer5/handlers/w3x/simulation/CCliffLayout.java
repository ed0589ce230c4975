package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.parsers.w3x.w3e.Corner;

/**
 * Computes how terrain cliffs and ramps are laid out over a grid of terrain
 * corners. The chosen cliff and ramp pieces are reported through
 * {@link Listener}, and ramp models are looked up through {@link CliffTypes}.
 */
public final class CCliffLayout {
	/**
	 * While true, isCornerRampEntrance can report entrances; if set to false, no block is ever an
	 * entrance, so rampHeight always returns 0.
	 */
	private static final boolean DISALLOW_HEIGHT_3_RAMPS = true;

	private CCliffLayout() {
	}

	/**
	 * Looks up the ramp model directory of a cliff texture and whether a ramp
	 * model exists.
	 */
	public interface CliffTypes {
		CliffTypes NONE = new CliffTypes() {
			@Override
			public boolean has(String cliffMeshPath) {
				return false;
			}

			@Override
			public String getRampModelDir(int cliffTypeId) {
				return null;
			}
		};

		boolean has(String cliffMeshPath);

		String getRampModelDir(int cliffTypeId);
	}

	/**
	 * Notified of the cliff and ramp pieces chosen by the layout.
	 */
	public interface Listener {
		Listener NONE = new Listener() {
			@Override
			public void ramp(String rampModelPath, int x, int y) {
			}

			@Override
			public void cliff(int x, int y, int layerHeight, int cliffTypeId) {
			}
		};

		/**
		 * A ramp model has been placed at <code>x,y</code>.
		 */
		void ramp(String rampModelPath, int x, int y);

		/**
		 * A cliff model has been placed on the quad starting at <code>x,y</code>.
		 */
		void cliff(int x, int y, int layerHeight, int cliffTypeId);
	}

	/**
	 * Whether the 2x2 block of corners starting at <code>x,y</code> consists only
	 * of ramp corners whose diagonal layer heights differ.
	 */
	public static boolean isCornerRampEntrance(final CTerrainCorner[][] corners, final int mapWidth,
			final int mapHeight, final int x, final int y) {
		// The block reads x + 1 and y + 1, so callers must keep x below mapWidth - 1 and y below
		// mapHeight - 1, as rampHeight does.
		if ((x != mapWidth) && (y != mapHeight)) {
			final Corner corner0 = corners[x][y];
			final CTerrainCorner corner1 = corners[x + 1][y];
			final CTerrainCorner corner2 = corners[x][y + 1];
			final Corner corner3 = corners[x + 1][y + 1];
			if(DISALLOW_HEIGHT_3_RAMPS) {
				// Diagonals are compared: corner0 with corner3 and corner2 with corner1. Heights
				// 1,1,2,2 along one row and the next give an entrance.
				if (corner0.isRamp() && corner2.isRamp() && corner1.isRamp() && corner3.isRamp()
						&& ((corner0.getLayerHeight() != corner3.getLayerHeight())
								|| (corner2.getLayerHeight() != corner1.getLayerHeight()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Marks which corners have cliffs that are next to a surface that is at a
	 * different height than this one.
	 */
	public static void markCliffs(final CTerrainCorner[][] corners, final int mapWidth, final int mapHeight) {
		// The last row and column start no quad, so their cliff flags are left unchanged.
		for (int x = 0; x < mapWidth - 1; x++) {
			for (int y = 0; y < mapHeight - 1; y++) {
				final CTerrainCorner corner0 = corners[x][y];
				final CTerrainCorner corner1 = corners[x + 1][y];
				final CTerrainCorner corner2 = corners[x][y + 1];
				final CTerrainCorner corner3 = corners[x + 1][y + 1];
				// The flag belongs to the quad's corner0 and is set when any other corner differs.
				// For example, heights 2,2,2,3 give a cliff.
				corner0.cliff = (corner0.getLayerHeight() != corner1.getLayerHeight())
						|| (corner0.getLayerHeight() != corner2.getLayerHeight())
						|| (corner0.getLayerHeight() != corner3.getLayerHeight());
			}
		}
	}

	/**
	 * Get the visual height offset of this corner if it is the lowest corner of
	 * an adjacent ramp entrance.
	 */
	public static float rampHeight(final CTerrainCorner[][] corners, final int mapWidth, final int mapHeight,
			final int x, final int y) {
		// A corner belongs to up to four quads, starting at x-1..x and y-1..y. Quads that would
		// cross the map edge are skipped.
		for (int x2 = -1; x2 <= 0; x2++) {
			for (int y2 = -1; y2 <= 0; y2++) {
				if (((x + x2) >= 0) && ((x + x2) < (mapWidth - 1)) && ((y + y2) >= 0) && ((y + y2) < (mapHeight - 1))
						&& isCornerRampEntrance(corners, mapWidth, mapHeight, x + x2, y + y2)) {
					final int minimumHeight = Math.min(
							Math.min(corners[x + x2][y + y2].getLayerHeight(),
									corners[x + x2 + 1][y + y2].getLayerHeight()),
							Math.min(corners[x + x2][y + y2 + 1].getLayerHeight(),
									corners[x + x2 + 1][y + y2 + 1].getLayerHeight()));
					// The first adjacent entrance in which this corner is lowest decides the
					// result.
					if (corners[x][y].getLayerHeight() == minimumHeight) {
						return 0.5f;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * True if any of the quad's four corners sits half a layer up on a ramp entrance.
	 */
	private static boolean touchesRampSlope(final CTerrainCorner[][] corners, final int mapWidth, final int mapHeight,
			final int x, final int y) {
		return (rampHeight(corners, mapWidth, mapHeight, x, y) != 0)
				|| (rampHeight(corners, mapWidth, mapHeight, x + 1, y) != 0)
				|| (rampHeight(corners, mapWidth, mapHeight, x, y + 1) != 0)
				|| (rampHeight(corners, mapWidth, mapHeight, x + 1, y + 1) != 0);
	}

	/**
	 * Recomputes the cliff and ramp layout around {@code area}. Ramp and open
	 * cliff flags inside the area are cleared, the area grown by two corners is
	 * laid out again, and the chosen pieces are reported through
	 * {@code listener}.
	 */
	public static void update(final CTerrainCorner[][] corners, final int mapWidth, final int mapHeight,
			final Rectangle area, final CliffTypes cliffTypes, final Listener listener) {
		// The area is not clipped here, so it must lie inside the corner array.
		for (int x = (int) area.getX(); x < (int) (area.getX() + area.getWidth()); x++) {
			for (int y = (int) area.getY(); y < (int) (area.getY() + area.getHeight()); y++) {
				final CTerrainCorner corner = corners[x][y];
				corner.romp = false;
				corner.openCliff = false;
			}
		}
		// Layout is redone two corners beyond the area, clipped to the map, so ramps whose pieces
		// cross its border are placed again.
		final Rectangle fixrect = new Rectangle(area.x - 2, area.y - 2, area.width + 4, area.height + 4);
		final Rectangle intersection = new Rectangle();
		Intersector.intersectRectangles(new Rectangle(0, 0, mapWidth, mapHeight), fixrect, intersection);
		// The bound is the last index, because each quad reads x + 1. With x = 0 and width 10,
		// quads start at 0..8 and read up to 9.
		final int x1 = (int) (intersection.getX() + intersection.getWidth() - 1);
		for (int x = (int) intersection.getX(); x < x1; x++) {
			final int y1 = (int) (intersection.getY() + intersection.getHeight() - 1);
			for (int y = (int) intersection.getY(); y < y1; y++) {
				final CTerrainCorner corner0 = corners[x][y];
				final CTerrainCorner corner1 = corners[x + 1][y];
				final CTerrainCorner corner2 = corners[x][y + 1];
				final CTerrainCorner corner3 = corners[x + 1][y + 1];

				if (corner0.cliff) {
					if (!corner0.hideCliff) {
						final int minHeight = Math.min(
								Math.min(corner0.getLayerHeight(), corner1.getLayerHeight()),
								Math.min(corner2.getLayerHeight(), corner3.getLayerHeight()));
						// yOff is true when both columns rise or stay level toward +y. xOff is the
						// same for the rows toward +x.
						final boolean yOff = (corner2.getLayerHeight() >= corner0.getLayerHeight())
								&& (corner3.getLayerHeight() >= corner1.getLayerHeight());
						final boolean xOff = (corner1.getLayerHeight() >= corner0.getLayerHeight())
								&& (corner3.getLayerHeight() >= corner2.getLayerHeight());
						// Ramp corners alternate across the quad along y (ramp) or along x (perp).
						final boolean ramp = ((corner0.isRamp() != corner1.isRamp())
								&& (corner2.isRamp() != corner3.isRamp()));
						final boolean perp = ((corner0.isRamp() != corner2.isRamp())
								&& (corner1.isRamp() != corner3.isRamp()));

						// Heights above the quad's minimum, in the order of their letters in the
						// ramp file name.
						final int z1 = corner2.getLayerHeight() - minHeight;
						final int z2 = corner3.getLayerHeight() - minHeight;
						final int z3 = corner1.getLayerHeight() - minHeight;
						final int z4 = corner0.getLayerHeight() - minHeight;
						// Texture 15 takes the texture of the first neighbouring corner that has
						// another one, falling back to texture 1.
						int groundTexture = corner0.getCliffTexture();
						if (groundTexture == 15) {
							groundTexture = corner2.getCliffTexture();
							if (groundTexture == 15) {
								groundTexture = corner3.getCliffTexture();
								if (groundTexture == 15) {
									groundTexture = corner1.getCliffTexture();
								}
							}
							if (groundTexture == 15) {
								groundTexture = 1;
							}
							else {
								// The found texture is written back. The fallback to 1 is not.
								corner0.setCliffTexture(groundTexture);
							}
						}
						// The neighbour read on the ramp side is y-1 when yOff is set and y+1
						// otherwise. This guard keeps that index inside the map, and the same
						// holds for x.
						if (((y != 0) || !yOff) && ((y < (mapHeight - 2)) || yOff)
								&& ((x != 0) || !xOff) && ((x < (mapWidth - 2)) || xOff)) {
							if (ramp || perp) {
								// A ramp whose neighbouring quad on the ramp side is a cliff stays a cliff.
								final boolean rampNextToCliff = (ramp && corners[x][y + (yOff ? -1 : 1)].cliff)
										|| (perp && corners[x + (xOff ? -1 : 1)][y].cliff);
								if (!rampNextToCliff) {
									// A corner more than one layer above the minimum cannot be
									// part of a ramp piece. Only the first such corner loses its
									// ramp flag, and no ramp is placed.
									if (z1 > 1) {
										corner2.setRamp(0);
									} else if (z2 > 1) {
										corner3.setRamp(0);
									} else if (z3 > 1) {
										corner1.setRamp(0);
									} else if (z4 > 1) {
										corner0.setRamp(0);
									} else {
										final String rampModelDir = cliffTypes.getRampModelDir(groundTexture);
										// Here every z is 0 or 1, so ramp corners give L or H and
										// other corners give A or B. For example, z = 1,1,0,0 with
										// ramp flags set on corner2 and corner1 only gives
										// <dir>\<dir>HBLA0.mdx.
										final String modelPath = "Doodads\\Terrain\\" + rampModelDir + "\\"
												+ rampModelDir
												+ getRampLetter(z1, corner2.isRamp())
												+ getRampLetter(z2, corner3.isRamp())
												+ getRampLetter(z3, corner1.isRamp())
												+ getRampLetter(z4, corner0.isRamp()) + "0.mdx";
										if (cliffTypes.has(modelPath)) {
											// A piece offset toward -x or -y is reported one
											// corner back, at the low end of the two quads it
											// covers.
											listener.ramp(modelPath, x + (perp ? (xOff ? -1 : 0) : 0),
													y - (ramp ? (yOff ? 1 : 0) : 0));
											corner0.romp = true;
											corner0.setCliffTexture(groundTexture);
											corner1.setCliffTexture(groundTexture);
											corner2.setCliffTexture(groundTexture);
											corner3.setCliffTexture(groundTexture);
											// The neighbouring quad covered by the same piece gets
											// the texture and the romp flag too, so the final pass
											// does not unhide its cliff.
											corners[x + (perp ? (xOff ? -1 : 1) : 0)][y
													+ (ramp ? (yOff ? -1 : 1) : 0)]
															.setCliffTexture(groundTexture);
											corners[x + (perp ? (xOff ? -1 : 1) : 0)][y
													+ (ramp ? (yOff ? -1 : 1) : 0)].romp = true;
											// Skips the cliff step, so a placed ramp never also
											// yields a cliff model.
											continue;
										}
									}
								}
							}
						}
						// Quads that touch a ramp slope become open cliffs instead of cliff models.
						if (!isCornerRampEntrance(corners, mapWidth, mapHeight, x, y) && area.contains(x, y)) {
							// Cliff models and open cliffs are produced only for quads inside the
							// original area. The two-corner margin only places ramps.
							if (touchesRampSlope(corners, mapWidth, mapHeight, x, y)) {
								corner0.openCliff = true;
							} else {
								// The cliff is reported at the lowest layer height of the quad's
								// four corners.
								listener.cliff(x, y, minHeight, groundTexture);
							}
						}
					}
				}
			}
		}

		for (int x = (int) intersection.getX(); x < x1; x++) {
			final int y1 = (int) (intersection.getY() + intersection.getHeight() - 1);
			for (int y = (int) intersection.getY(); y < y1; y++) {
				final CTerrainCorner corner0 = corners[x][y];
				// Ramp corners not covered by a placed ramp show their cliffs again
				if (corner0.isRamp() && !corner0.romp) {
					corner0.hideCliff = false;
				}
			}
		}
	}

	// The ramp model file name letter for a corner's height above the quad's minimum.
	private static char getRampLetter(final int z, final boolean ramp) {
		if (ramp) {
			switch (z) {
			case 0:
				return 'L';
			case 1:
				return 'H';
			case 2:
				return 'X';
			default:
				// Within update, only 0 and 1 reach this point, because corners higher than 1 are
				// rejected first.
				throw new IllegalArgumentException("Invalid ramp");
			}
		}
		// 0 gives 'A', 1 gives 'B', and so on.
		return (char) ('A' + z);
	}
}
