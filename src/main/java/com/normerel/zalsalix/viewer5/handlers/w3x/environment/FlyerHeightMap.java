package com.normerel.zalsalix.viewer5.handlers.w3x.environment;

/**
 * A grid of terrain heights, widened by a maximum filter and optionally
 * downsampled, with bilinear height lookups.
 */
public final class FlyerHeightMap {

	/**
	 * Row-major heights of the grid.
	 */
	private final float[] heights;

	/**
	 * Grid dimensions (columns, rows).
	 */
	private final int width, height;

	/**
	 * Size of a single cell in world units (doubled per downsample level).
	 */
	private final float cellSize;

	/**
	 * Where (0,0) maps to.
	 */
	private final float originX, originY;

	private FlyerHeightMap(final float[] heights, final int width, final int height, final float cellSize,
			final float originX, final float originY) {
		this.heights = heights;
		this.width = width;
		this.height = height;
		this.cellSize = cellSize;
		this.originX = originX;
		this.originY = originY;
	}

	/**
	 * Build the height map from raw heights.
	 *
	 * @param heights
	 *            row-major width x height heights
	 * @param width
	 *            grid width (maps to map x axis)
	 * @param height
	 *            grid height (maps to map y axis)
	 * @param cellSize
	 *            size of a single input cell
	 * @param originX
	 *            world x of the grid origin
	 * @param originY
	 *            world y of the grid origin
	 * @param resolution
	 *            radius in cells of the maximum filter
	 * @param resolutionLevels
	 *            number of 2x2 downsample levels to apply
	 */
	public static FlyerHeightMap build(float[] heights, int width, int height, float cellSize,
			final float originX, final float originY, final int resolution, final int resolutionLevels) {
		// apply an exact maximum filter
		heights = FlyerHeightMap.maximize(heights, width, height, Math.max(resolution, 0));
		// build 2x2 averaged reduction for each level
		for (int i = 0; (i < resolutionLevels) && (width >= 2) && (height >= 2); i++) {
			// Each level halves both sizes by integer division, dropping an odd last row or
			// column. For example, 5x3 becomes 2x1 with cellSize doubled, and the loop then stops
			// because a side is below 2.
			final int prevWidth = width;
			width /= 2;
			height /= 2;
			final float[] prevHeights = heights;
			heights = new float[width * height];
			for (int y = 0; y < height; y++) {
				// Each new cell averages the 2x2 block at rows 2y and 2y+1 and columns 2x and 2x+1
				// of the previous grid.
				final int rowOld1 = y * 2 * prevWidth;
				final int rowOld2 = rowOld1 + prevWidth;
				final int rowNew = y * width;
				for (int x = 0; x < width; x++) {
					final int px = x * 2;
					final float h1 = prevHeights[rowOld1 + px] + prevHeights[rowOld1 + px + 1];
					heights[rowNew + x] = (h1 + prevHeights[rowOld2 + px] + prevHeights[rowOld2 + px + 1]) * 0.25f;
				}
			}
			cellSize *= 2;
		}
		return new FlyerHeightMap(heights, width, height, cellSize, originX, originY);
	}

	/**
	 * Limit a fractional cell position into [0, i].
	 */
	private static float clamp(final float v, final int i) {
		return Math.max(0f, Math.min(i, v));
	}

	/**
	 * Separable maximum over a (2*radius+1) square window, clipped at the grid edges: rows go into
	 * tmp first, then columns. This matches a full square scan at O(w*h*radius) cost, and radius 0
	 * copies src.
	 */
	private static float[] maximize(final float[] src, final int w, final int h, final int radius) {
		final float[] tmp = new float[w * h];
		for (int y = 0; y < h; y++) {
			final int row = y * w;
			for (int x = 0; x < w; x++) {
				float heightMax = src[row + x];
				for (int xi = Math.max(0, x - radius), xl = Math.min(w - 1, x + radius); xi <= xl; xi++) {
					heightMax = Math.max(heightMax, src[row + xi]);
				}
				tmp[row + x] = heightMax;
			}
		}
		final float[] max = new float[w * h];
		for (int y = 0; y < h; y++) {
			final int ym = Math.max(0, y - radius);
			final int yp = Math.min(h - 1, y + radius);
			final int row = y * w;
			for (int x = 0; x < w; x++) {
				float heightMax = tmp[row + x];
				for (int yi = ym; yi <= yp; yi++) {
					heightMax = Math.max(heightMax, tmp[yi * w + x]);
				}
				max[row + x] = heightMax;
			}
		}
		return max;
	}

	public float getCellSize() {
		return this.cellSize;
	}

	public int getColumns() {
		return this.width;
	}

	/**
	 * Bilinear height at a world coordinate. Outside the grid clamps to the
	 * nearest border cell.
	 */
	public float getHeight(final float columnX, final float rowY) {
		// Subtracting 0.5 centres sample i in its cell at origin + (i + 0.5) * cellSize. For
		// example, cellSize 128, origin 0 and x 192 give cx 1.0, exactly sample 1. The grid needs
		// at least one cell.
		final float cx = FlyerHeightMap.clamp(((columnX - this.originX) / this.cellSize) - 0.5f, this.width - 1);
		final float cy = FlyerHeightMap.clamp(((rowY - this.originY) / this.cellSize) - 0.5f, this.height - 1);
		// Capping x0 at width - 2 keeps x1 in range. On the last column cx is width - 1, so x0 is
		// width - 2 and fx is 1. A one-column grid uses x0 = x1 = 0.
		final int x0 = Math.min((int) cx, Math.max(0, this.width - 2));
		final int y0 = Math.min((int) cy, Math.max(0, this.height - 2));
		final int x1 = Math.min(x0 + 1, this.width - 1);
		final int y1 = Math.min(y0 + 1, this.height - 1);
		final float fx = cx - x0;
		final float h0 = this.heights[(y0 * this.width) + x0]
				+ (((this.heights[(y0 * this.width) + x1] - this.heights[(y0 * this.width) + x0]) * fx));
		final float h1 = this.heights[(y1 * this.width) + x0]
				+ (((this.heights[(y1 * this.width) + x1] - this.heights[(y1 * this.width) + x0]) * fx));
		return h0 + ((h1 - h0) * (cy - y0));
	}

	public int getRows() {
		return this.height;
	}
}
