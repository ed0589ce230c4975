/*
 * Builds a WPM buffer in memory, an 8 × 4 grid of cells 32 world units wide starting at (-128,
 * -64), and checks how PathingGrid maps world points to cells and answers pathing by movement type
 * and footprint size. A cell's centre is the origin plus 32 per cell plus 16, so getWorldX(4) =
 * -128 + 128 + 16 = 16. The second test lays a two-pixel overlay over the grid, adds and removes
 * it, then blits one turned a quarter; the third blits one pixel centred on a cell.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.environment;

import static com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid.PathingFlags.UNBUILDABLE;
import static com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid.PathingFlags.UNSWIMABLE;
import static com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid.PathingFlags.UNWALKABLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid.MovementType;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid.PathingFlags;

public class PathingGridTest {
	/**
	 * 8 × 4 cells from (-128, -64): land with a wall down column 4 open at row 2, deep water at
	 * (0, 0) and unbuildable land at (1, 3).
	 */
	private static PathingGrid grid() {
		// A 16-byte header (tag, a zero int, width 8 and height 4), then one flag byte per cell, 8
		// × 4 = 32 in all.
		final ByteBuffer wpm = ByteBuffer.allocate(16 + 32).order(ByteOrder.LITTLE_ENDIAN);
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(8).putInt(4);
		// Rows are written from y 0 upward, x running fastest within a row, so the byte for cell
		// (x, y) sits at 16 + y × 8 + x.
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 8; x++) {
				// Every land cell is unswimmable; cell (0, 0) alone is written without that flag,
				// which is what makes it water.
				int flags = UNSWIMABLE;
				if ((x == 4) && (y != 2)) {
					flags |= UNWALKABLE | UNBUILDABLE;
				}
				if ((x == 1) && (y == 3)) {
					flags |= UNBUILDABLE;
				}
				wpm.put((byte) (((x == 0) && (y == 0)) ? UNWALKABLE | UNBUILDABLE : flags));
			}
		}
		// Flipping sets the limit to the 48 bytes written and the position back to 0, ready for
		// the constructor to read.
		wpm.flip();
		return new PathingGrid(wpm, new float[] { -128, -64 });
	}

	@Test
	public void readsTheWpmAndAnswersByMovementTypeAndSize() {
		final PathingGrid grid = grid();
		assertEquals(0, grid.getCellX(-128));
		// (127.9 + 128) / 32 = 7.99, the last of the 8 columns.
		assertEquals(7, grid.getCellX(127.9f));
		// -65 lies one unit below the grid's bottom edge and maps to row -1.
		assertEquals(-1, grid.getCellY(-65));
		assertTrue(grid.contains(-128, -64));
		// 128 is exactly the right edge, one past the last column.
		assertFalse(grid.contains(128, 0));
		assertEquals(16f, grid.getWorldX(4), 0f);
		// the wall stops walkers, not fliers; the gap lets a small walker through, not a large one
		assertFalse(grid.isPathable(16, -48, MovementType.FOOT));
		assertTrue(grid.isPathable(16, -48, MovementType.FLY));
		// (16, 16) falls in cell (4, 2), the gap in the wall.
		assertTrue(grid.isPathable(16, 16, MovementType.FOOT));
		assertFalse(grid.isPathable(16, 16, MovementType.FOOT, 32));
		// a 2-cell footprint at a corner beside the gap takes in the wall below it
		assertFalse(grid.isPathable(0, 0, MovementType.HORSE, 16));
		assertTrue(grid.isPathable(-64, 0, MovementType.HORSE, 16));
		// at the map's edge, a footprint reaching off the map is shut
		assertTrue(grid.isCellPathable(0, 3, MovementType.FOOT, 0));
		assertFalse(grid.isCellPathable(0, 3, MovementType.FOOT, 32));
		// (-112, -48) is the centre of cell (0, 0), the water cell.
		assertTrue(grid.isPathable(-112, -48, MovementType.AMPHIBIOUS));
		assertFalse(grid.isPathable(-112, -48, MovementType.FOOT));
		assertTrue(PathingFlags.isPathingFlag(grid.getCellPathing(1, 3), UNBUILDABLE));
		assertFalse(PathingFlags.isPathingFlag(grid.getCellPathing(2, 3), UNBUILDABLE));
		// (200, 0) lies off the grid, and the answer counts as unwalkable.
		assertTrue(PathingFlags.isPathingFlag(grid.getTerrainPathing(200, 0), UNWALKABLE));
		grid.setBlighted(16, 16, true);
		assertTrue(PathingFlags.isPathingFlag(grid.getTerrainPathing(16, 16), PathingFlags.BLIGHTED));
		// An index left of the grid comes back as 0.
		assertEquals(0, grid.getFogOfWarIndexX(-1));
		assertEquals(64f, grid.getFogOfWarSampleX(grid.getFogOfWarIndexX(0)), 0f);
	}

	@Test
	public void overlaysBlockTheirCellsUntilRemoved() {
		final PathingGrid grid = grid();
		// one column of two cells: red (walking) at the bottom, green (flying) on top
		final ArgbImage texture = new ArgbImage(1, 2, new int[] { 0xFF00FF00, 0xFFFF0000 });
		// Placed at (-64, 0) with facing 270, the overlay lands on cell (2, 1) for its red pixel,
		// at (-48, -16), and cell (2, 2) for its green one, at (-48, 16).
		final PathingGrid.RemovablePathingMapInstance overlay = grid.createRemovablePathingOverlayTexture(-64, 0,
				270, texture);
		// Nothing is blocked until add() is called.
		assertTrue(grid.isPathable(-48, -16, MovementType.FOOT));
		overlay.add();
		assertFalse(grid.isPathable(-48, -16, MovementType.FOOT));
		assertTrue(grid.isPathable(-48, 16, MovementType.FOOT));
		assertFalse(grid.isPathable(-48, 16, MovementType.FLY));
		final int[] changes = new int[8];
		assertEquals(1, grid.collectOverlayChanges(0, changes));
		// One change is reported since version 0; its four values match the covered cells, column
		// 2 across rows 1 to 2.
		assertArrayEquals(new int[] { 2, 1, 2, 2 }, Arrays.copyOf(changes, 4));
		overlay.remove();
		assertTrue(grid.isPathable(-48, -16, MovementType.FOOT));
		// Removing the overlay gives back the cells' own pathing for both walkers and fliers.
		assertTrue(grid.isPathable(-48, 16, MovementType.FLY));
		// turned a quarter, the column lies along row 2 and its red cell closes the gap
		grid.blitRemovablePathingOverlayTexture(0, 0, 0, texture);
		assertFalse(grid.isPathable(16, 16, MovementType.FOOT));
		assertTrue(grid.isPathable(-16, 16, MovementType.FOOT));
		assertFalse(grid.isPathable(-16, 16, MovementType.FLY));
		// add, remove and the blit each advance the version once.
		assertEquals(3, grid.getOverlayVersion());
		// With three changes since version 0 the call answers -1 instead of a count.
		assertEquals(-1, grid.collectOverlayChanges(0, changes));
	}

	@Test
	public void anOddSizedOverlayCentredOnACellCoversThatCell() {
		final PathingGrid grid = grid();
		// (-48, -16) is the centre of cell (2, 1); a 1 × 1 red overlay there blocks that cell and
		// leaves the diagonal neighbour (3, 2) open.
		grid.blitRemovablePathingOverlayTexture(-48, -16, 270, new ArgbImage(1, 1, new int[] { 0xFFFF0000 }));
		assertFalse(grid.isPathable(-48, -16, MovementType.FOOT));
		assertTrue(grid.isPathable(-16, 16, MovementType.FOOT));
	}
}
