/*
 * Bins mesh triangles into a uniform xy grid so a point lookup scans only the faces listed for one
 * cell. The constructor reads each face's three vertices and stores its box, widened by MARGIN. It
 * then sizes the grid from the overall bounds and fills a compressed cell table in two passes:
 * first it counts the faces per cell and prefix-sums the counts into offsets, then it writes the
 * face entries. Callers call cellAt, then walk faces() from start(cell) to end(cell).
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import java.nio.CharBuffer;
import java.nio.FloatBuffer;

/**
 * A uniform grid over mesh faces, keyed by their margin-inflated 2D (xy)
 * bounding boxes, so a point query only has to look at the faces whose box
 * covers the cell containing the point.
 */
public final class PickGrid {
	static final float MARGIN = 0.05f;
	/**
	 * Upper bound on the target cell count in the size formula; columns and rows are also each
	 * capped at 1024.
	 */
	private static final int MAX_CELLS = 1024 * 256;
	private static final float TRIANGLES_PER_CELL = 2f;

	private final int columns;
	private final int rows;
	private final float minX;
	private final float minY;
	private final float invCellX;
	private final float invCellY;
	/**
	 * Holds one offset per cell plus a final total, so a cell's entries lie in [cellStart[cell],
	 * cellStart[cell + 1]).
	 */
	private final int[] cellStart;
	/**
	 * Each entry is the face's first position in the index buffer (face * 3), not the face number.
	 * A face appears once in every cell its box overlaps.
	 */
	private final int[] cellFaces;

	/**
	 * @param vertices vertex buffer; only the first two floats (x, y) of each
	 * vertex are read.
	 * @param indices triangle list; the face count is derived from the
	 * buffer's limit.
	 * @param vertexSize number of floats per vertex.
	 */
	public PickGrid(final FloatBuffer vertices, final CharBuffer indices, final int vertexSize) {
		// Any one or two indices left over past a multiple of three are ignored.
		final int faceCount = indices.limit() / 3;
		// per face: minX, minY, maxX, maxY
		final float[] bounds = new float[faceCount << 2];
		float mnX = Float.MAX_VALUE;
		float mnY = Float.MAX_VALUE;
		float mxX = -Float.MAX_VALUE;
		float mxY = -Float.MAX_VALUE;
		for (int f = 0; f < faceCount; f++) {
			final int base = f * 3;
			final int v0 = indices.get(base) * vertexSize;
			final int v1 = indices.get(base + 1) * vertexSize;
			final int v2 = indices.get(base + 2) * vertexSize;
			final float x0 = vertices.get(v0);
			final float x1 = vertices.get(v1);
			final float x2 = vertices.get(v2);
			final float y0 = vertices.get(v0 + 1);
			final float y1 = vertices.get(v1 + 1);
			final float y2 = vertices.get(v2 + 1);
			final float faceMinX = Math.min(x0, Math.min(x1, x2)) - MARGIN;
			final float faceMaxX = Math.max(x0, Math.max(x1, x2)) + MARGIN;
			final float faceMinY = Math.min(y0, Math.min(y1, y2)) - MARGIN;
			final float faceMaxY = Math.max(y0, Math.max(y1, y2)) + MARGIN;
			final int boundsIndex = f << 2;
			bounds[boundsIndex] = faceMinX;
			bounds[boundsIndex + 1] = faceMinY;
			bounds[boundsIndex + 2] = faceMaxX;
			bounds[boundsIndex + 3] = faceMaxY;
			mnX = Math.min(mnX, faceMinX);
			mnY = Math.min(mnY, faceMinY);
			mxX = Math.max(mxX, faceMaxX);
			mxY = Math.max(mxY, faceMaxY);
		}
		// With no faces the min and max values keep their extreme starting values, so a unit
		// square is used instead to keep width, height and the cell size finite.
		if (faceCount == 0) {
			mnX = 0;
			mnY = 0;
			mxX = 1;
			mxY = 1;
		}
		// Clamped so a zero-extent mesh still gives a nonzero divisor.
		final float width = Math.max(mxX - mnX, 0.001f);
		final float height = Math.max(mxY - mnY, 0.001f);
		// Aims for about two faces per cell. For example, 8 faces over a 2 by 1 box target 4
		// cells, so cellSize = sqrt(2 / 4) ≈ 0.707, which gives ceil(2.83) = 3 columns and
		// ceil(1.41) = 2 rows.
		final float cellSize = (float) Math
				.sqrt(width * height / Math.max(1, Math.min(MAX_CELLS, faceCount / TRIANGLES_PER_CELL)));
		columns = Math.max(1, Math.min(1024, (int) Math.ceil(width / cellSize)));
		rows = Math.max(1, Math.min(1024, (int) Math.ceil(height / cellSize)));
		minX = mnX;
		minY = mnY;
		// Scaled from the actual column count rather than cellSize, so the columns span exactly
		// the width even after the ceiling or the 1024 cap.
		invCellX = columns / width;
		invCellY = rows / height;

		final int cellCount = columns * rows;
		final int[] starts = new int[cellCount + 1];
		for (int f = 0; f < faceCount; f++) {
			final int boundsIndex = f << 2;
			final int c0 = column(bounds[boundsIndex]);
			final int c1 = column(bounds[boundsIndex + 2]);
			final int r0 = row(bounds[boundsIndex + 1]);
			final int r1 = row(bounds[boundsIndex + 3]);
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					// Counted into the next slot, so the prefix sum below turns starts[cell] into
					// that cell's first offset and the last slot into the total.
					starts[(r * columns) + c + 1]++;
				}
			}
		}
		for (int i = 1; i < starts.length; i++) {
			starts[i] += starts[i - 1];
		}
		cellStart = starts;
		cellFaces = new int[cellStart[cellCount]];
		// Per-cell write cursor, which leaves each cell's faces in ascending face order.
		final int[] fill = new int[cellCount];
		for (int f = 0; f < faceCount; f++) {
			final int boundsIndex = f << 2;
			final int c0 = column(bounds[boundsIndex]);
			final int c1 = column(bounds[boundsIndex + 2]);
			final int r0 = row(bounds[boundsIndex + 1]);
			final int r1 = row(bounds[boundsIndex + 3]);
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					final int cell = (r * columns) + c;
					cellFaces[cellStart[cell] + (fill[cell]++)] = f * 3;
				}
			}
		}
	}

	/**
	 * Clamps to the grid, so values on or beyond the max edge land in the last column.
	 */
	private int column(final float value) {
		return Math.max(0, Math.min(columns - 1, (int) ((value - minX) * invCellX)));
	}

	private int row(final float value) {
		return Math.max(0, Math.min(rows - 1, (int) ((value - minY) * invCellY)));
	}

	public int cellAt(final float x, final float y) {
		// The upper limit minX + columns / invCellX equals minX + width. Points outside the box
		// return -1, while points exactly on its edge are accepted.
		if ((x < minX) || (y < minY) || (x > minX + (columns / invCellX)) || (y > minY + (rows / invCellY))) {
			return -1;
		}
		return (row(y) * columns) + column(x);
	}

	public int start(final int cell) {
		return cellStart[cell];
	}

	public int end(final int cell) {
		return cellStart[cell + 1];
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public int[] faces() {
		return cellFaces;
	}
}
