/*
 * Keeps three layers of pathing for each 32-unit cell: the terrain flags read from the wpm, which
 * blight and scripts edit in place; an untouched copy of those flags; and per-flag counts of the
 * overlays laid on each cell. Queries combine the terrain flags with every count above zero, so
 * overlapping overlays can be added and removed in any order. Overlays are built by
 * createRemovablePathingOverlayTexture and reach the counts only through their add and remove.
 * Each add or remove logs the changed cell rectangle in a ring of 64, which collectOverlayChanges
 * reads back by version. World points map to cells by flooring their distance from the map's lower
 * left corner.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.environment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.normerel.zalsalix.util.ArgbImage;

/**
 * The pathing of a map: one cell per 32 world units, read from the map's war3map.wpm, with the
 * blight that spreads over it and the removable overlays that buildings and destructables lay on
 * it. Cells are counted from the map's lower left corner, row by row from the bottom.
 */
public class PathingGrid {
	/**
	 * World units per pathing cell: world-to-cell conversions floor by it and cell-to-world
	 * conversions multiply by it.
	 */
	private static final float CELL_SIZE = 32f;
	/**
	 * Fog of war cells are one terrain tile, 4 × 4 pathing cells.
	 */
	private static final float FOG_OF_WAR_CELL_SIZE = 128f;
	/**
	 * Overlay changes kept for {@link #collectOverlayChanges}; asking for older ones answers -1.
	 */
	private static final int CHANGE_LOG = 64;
	/**
	 * What a cell off the map answers: nothing walks, flies, swims or builds there.
	 */
	private static final short OFF_MAP = PathingFlags.UNWALKABLE | PathingFlags.UNFLYABLE | PathingFlags.UNBUILDABLE;

	/**
	 * Cells per row and number of rows, taken from the wpm header; every flat index is cellY *
	 * width + cellX.
	 */
	private final int width;
	private final int height;
	/**
	 * World position of the lower left corner of cell (0, 0), taken from the terrain's centre
	 * offset.
	 */
	private final float originX;
	private final float originY;
	/**
	 * Flags of the terrain per cell (wpm flags and blight), row-major from the bottom row.
	 */
	private final short[] terrain;
	/**
	 * The terrain's flags per cell as the map file gives them, against which later changes of the
	 * terrain's pathing are told.
	 */
	private final short[] fileTerrain;
	/**
	 * Per cell, the number of added overlays that block walking (and swimming), flying and
	 * building.
	 */
	private final short[] walkBlockers;
	private final short[] flyBlockers;
	private final short[] buildBlockers;
	/**
	 * Number of overlay add or remove steps that have touched the grid so far; the change that
	 * raised it to v is logged at slot (v - 1) % CHANGE_LOG.
	 */
	private int overlayVersion;
	/**
	 * Cell rectangles (min x, min y, max x, max y, inclusive) of the last overlay changes; the
	 * change that made version v is at slot (v - 1) % CHANGE_LOG.
	 */
	private final int[] changes = new int[CHANGE_LOG * 4];

	/**
	 * Reads a war3map.wpm: "MP3W", a version, the width and height in cells, then one byte of
	 * flags per cell.
	 *
	 * @param wpm
	 *            the file's bytes
	 * @param centerOffset
	 *            world x and y of the map's lower left corner (from the terrain)
	 */
	public PathingGrid(final ByteBuffer wpm, final float[] centerOffset) {
		// Duplicated so that reading moves only this buffer's position and not the caller's; the
		// fields are read little-endian.
		final ByteBuffer buffer = wpm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		buffer.getInt(); // "MP3W"
		buffer.getInt(); // version
		this.width = buffer.getInt();
		this.height = buffer.getInt();
		this.originX = centerOffset[0];
		this.originY = centerOffset[1];
		// One flag byte per cell must follow; a file with fewer than width × height of them makes
		// get throw BufferUnderflowException.
		this.terrain = new short[this.width * this.height];
		for (int i = 0; i < this.terrain.length; i++) {
			// Masked to 0..255 so that a byte with its top bit set does not become a negative
			// short.
			this.terrain[i] = (short) (buffer.get() & 0xFF);
		}
		// Taken before any blight or script edit, so isTerrainScripted compares against the file's
		// own flags.
		this.fileTerrain = this.terrain.clone();
		this.walkBlockers = new short[this.terrain.length];
		this.flyBlockers = new short[this.terrain.length];
		this.buildBlockers = new short[this.terrain.length];
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	/**
	 * Column of the cell holding world x; below 0 or at least the width off the map.
	 */
	public int getCellX(final float x) {
		// Math.floor rather than a plain cast, so a point just left of the origin gives -1 and not
		// 0: x = originX - 1 gives floor(-0.03) = -1.
		return (int) Math.floor((x - this.originX) / CELL_SIZE);
	}

	public int getCellY(final float y) {
		return (int) Math.floor((y - this.originY) / CELL_SIZE);
	}

	/**
	 * Column of the cell corner at or below world x; corners run from 0 to the width.
	 */
	public int getCornerX(final float x) {
		// A corner at or below x has the same index as the cell whose left edge it is, so the cell
		// column serves as the corner column.
		return getCellX(x);
	}

	public int getCornerY(final float y) {
		return getCellY(y);
	}

	/**
	 * World x of the centre of a cell column.
	 */
	public float getWorldX(final int cellX) {
		// Example: cell 0 gives originX + 16, and cell 3 gives originX + 112.
		return this.originX + (cellX * CELL_SIZE) + (CELL_SIZE / 2);
	}

	public float getWorldY(final int cellY) {
		return this.originY + (cellY * CELL_SIZE) + (CELL_SIZE / 2);
	}

	public float getWorldXFromCorner(final int cornerX) {
		return this.originX + (cornerX * CELL_SIZE);
	}

	public float getWorldYFromCorner(final int cornerY) {
		return this.originY + (cornerY * CELL_SIZE);
	}

	public boolean contains(final float x, final float y) {
		final int cellX = getCellX(x);
		final int cellY = getCellY(y);
		return (cellX >= 0) && (cellY >= 0) && (cellX < this.width) && (cellY < this.height);
	}

	/**
	 * Cells on a side of the square that a ground unit of this collision size stands on. An even
	 * count is centred on a cell corner, an odd one on a cell centre. Example: 8 gives 1, 16 and
	 * 31 give 2, 32 gives 3.
	 */
	public static int getFootprintCells(final float collisionSize) {
		// The cast drops the fraction before doubling, so 15.9 counts as 15 and gives 30 / 32 = 0,
		// one cell; a size of 0 also gives one cell.
		return ((((int) collisionSize) * 2) / 32) + 1;
	}

	/**
	 * First column of a footprint of this many cells for a unit at world x: the footprint is
	 * centred on the cell holding x (odd counts) or on that cell's lower corner (even counts).
	 */
	public int getFootprintCellX(final float x, final int footprintCells) {
		// Example: cellX 10 with 3 cells starts at 9 and covers 9..11, centred on cell 10; with 2
		// cells it starts at 9 and covers 9..10, centred on corner 10.
		return getCellX(x) - (footprintCells / 2);
	}

	public int getFootprintCellY(final float y, final int footprintCells) {
		return getCellY(y) - (footprintCells / 2);
	}

	/**
	 * World x of the centre of the footprint that a unit of this collision size at x stands on.
	 */
	public float getFootprintCenterX(final float x, final float collisionSize) {
		final int cells = getFootprintCells(collisionSize);
		// Left corner of the footprint plus half its width: 2 cells starting at 9 give originX +
		// 288 + 32 = originX + 320, which is corner 10.
		return getWorldXFromCorner(getFootprintCellX(x, cells)) + ((cells * CELL_SIZE) / 2);
	}

	public float getFootprintCenterY(final float y, final float collisionSize) {
		final int cells = getFootprintCells(collisionSize);
		return getWorldYFromCorner(getFootprintCellY(y, cells)) + ((cells * CELL_SIZE) / 2);
	}

	/**
	 * The flags of a cell on the map: its terrain's, with those of the added overlays.
	 */
	public short getCellPathing(final int cellX, final int cellY) {
		// The index is not bounds-checked, so callers pass cells inside the grid, as isPathable
		// does after its own edge test.
		final int index = (cellY * this.width) + cellX;
		int pathing = this.terrain[index];
		if (this.walkBlockers[index] > 0) {
			// A walk blocker also sets UNSWIMABLE, so amphibious units, which pass when either
			// flag is clear, are blocked as well.
			pathing |= PathingFlags.UNWALKABLE | PathingFlags.UNSWIMABLE;
		}
		if (this.flyBlockers[index] > 0) {
			pathing |= PathingFlags.UNFLYABLE;
		}
		if (this.buildBlockers[index] > 0) {
			pathing |= PathingFlags.UNBUILDABLE;
		}
		return (short) pathing;
	}

	/**
	 * The terrain's flags at a world point, without overlays; off the map nothing passes.
	 */
	public short getTerrainPathing(final float x, final float y) {
		if (!contains(x, y)) {
			return OFF_MAP;
		}
		// The bounds test above keeps this index on the grid; no overlay count is added here.
		return this.terrain[(getCellY(y) * this.width) + getCellX(x)];
	}

	public boolean isPathable(final float x, final float y, final MovementType movementType) {
		return isPathable(x, y, movementType, 0);
	}

	/**
	 * Whether every cell of the footprint of a unit of this collision size at (x, y) is on the
	 * map and open to the movement type. Fliers take a single cell.
	 */
	public boolean isPathable(final float x, final float y, final MovementType movementType,
			final float collisionSize) {
		// Fliers test only the cell under the point, whatever collision size is passed.
		final int cells = (movementType == MovementType.FLY) ? 1 : getFootprintCells(collisionSize);
		final int firstX = getFootprintCellX(x, cells);
		final int firstY = getFootprintCellY(y, cells);
		// The whole footprint must lie on the grid: with width 10, a 3-cell footprint starting at
		// 8 ends at 11 > 10 and fails.
		if ((firstX < 0) || (firstY < 0) || ((firstX + cells) > this.width) || ((firstY + cells) > this.height)) {
			return false;
		}
		for (int cellY = firstY; cellY < (firstY + cells); cellY++) {
			for (int cellX = firstX; cellX < (firstX + cells); cellX++) {
				// Stops at the first closed cell.
				if (!movementType.isPathable(getCellPathing(cellX, cellY))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * {@link #isPathable} at the centre of a cell.
	 */
	public boolean isCellPathable(final int cellX, final int cellY, final MovementType movementType,
			final float collisionSize) {
		// Passes the cell's centre, so an even footprint is centred on that cell's lower left
		// corner.
		return isPathable(getWorldX(cellX), getWorldY(cellY), movementType, collisionSize);
	}

	public void setBlighted(final float x, final float y, final boolean blighted) {
		// Not bounds-checked, so the point must lie on the map. Only the BLIGHTED bit changes;
		// overlays and the other flags stay as they are.
		final int index = (getCellY(y) * this.width) + getCellX(x);
		if (blighted) {
			this.terrain[index] |= PathingFlags.BLIGHTED;
		}
		else {
			this.terrain[index] &= ~PathingFlags.BLIGHTED;
		}
	}

	/**
	 * Whether the terrain at the point closes it to the kind of pathing; off the map all is closed.
	 */
	public boolean isTerrainClosed(final float x, final float y, final PathingType type) {
		// Kinds whose flag is 0 (ANY, PEONHARVESTPATHING, BLIGHTPATHING, AMPHIBIOUSPATHING) always
		// answer false, even off the map, since OFF_MAP & 0 is 0.
		return PathingFlags.isPathingFlag(getTerrainPathing(x, y), type.flag);
	}

	/** Opens the terrain's cell at the point to the kind of pathing, or closes it. */
	public void setTerrainOpen(final float x, final float y, final PathingType type, final boolean open) {
		if (contains(x, y)) {
			final int index = (getCellY(y) * this.width) + getCellX(x);
			// Opening clears the kind's bit and closing sets it; a kind with flag 0 leaves the
			// cell as it was, and a point off the map is ignored.
			this.terrain[index] = (short) (open ? this.terrain[index] & ~type.flag : this.terrain[index] | type.flag);
		}
	}

	/**
	 * Whether the terrain's pathing of a cell within {@code cells} cells of (x, y) differs from
	 * the map file's, blight aside: the map's own pathing no longer tells what passes there.
	 */
	public boolean isTerrainScripted(final float x, final float y, final int cells) {
		final int centerX = getCellX(x);
		final int centerY = getCellY(y);
		// The window, 2 × cells + 1 cells on a side, is clipped to the grid; a point so far off
		// the map that the clipped range is empty answers false.
		final int minX = Math.max(centerX - cells, 0);
		final int maxX = Math.min(centerX + cells, this.width - 1);
		final int maxY = Math.min(centerY + cells, this.height - 1);
		for (int cellY = Math.max(centerY - cells, 0); cellY <= maxY; cellY++) {
			for (int cellX = minX; cellX <= maxX; cellX++) {
				final int index = (cellY * this.width) + cellX;
				// XOR marks each bit that differs from the file, and BLIGHTED is masked off so
				// that spreading or receding blight alone does not count.
				if (((this.terrain[index] ^ this.fileTerrain[index]) & ~PathingFlags.BLIGHTED) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	public int getFogOfWarIndexX(final float x) {
		// Example: x = originX + 300 gives floor(300 / 128) = 2.
		return (int) Math.floor((x - this.originX) / FOG_OF_WAR_CELL_SIZE);
	}

	public int getFogOfWarIndexY(final float y) {
		return (int) Math.floor((y - this.originY) / FOG_OF_WAR_CELL_SIZE);
	}

	/**
	 * World x of the centre of a fog of war cell column, where its vision is judged.
	 */
	public float getFogOfWarSampleX(final int indexX) {
		return this.originX + (indexX * FOG_OF_WAR_CELL_SIZE) + (FOG_OF_WAR_CELL_SIZE / 2);
	}

	public float getFogOfWarSampleY(final int indexY) {
		return this.originY + (indexY * FOG_OF_WAR_CELL_SIZE) + (FOG_OF_WAR_CELL_SIZE / 2);
	}

	/**
	 * Counts up by one for every overlay added or removed.
	 */
	public int getOverlayVersion() {
		return this.overlayVersion;
	}

	/**
	 * Writes the cell rectangles changed since a version into {@code changes}, four ints each
	 * (min x, min y, max x, max y, inclusive), and answers their count; -1 when they no longer
	 * all are known or do not fit.
	 */
	public int collectOverlayChanges(final int sinceVersion, final int[] changes) {
		// Example: at version 70, since 10 gives 60 rectangles, while since 5 gives 65, more than
		// the 64 kept, so -1. A since newer than the current version gives a negative count and
		// also -1.
		final int count = this.overlayVersion - sinceVersion;
		if ((count < 0) || (count > CHANGE_LOG) || ((count * 4) > changes.length)) {
			return -1;
		}
		for (int i = 0; i < count; i++) {
			// Versions since + 1 to since + count were logged at slots (v - 1) % CHANGE_LOG, which
			// here is (since + i) % CHANGE_LOG, oldest first.
			final int slot = (sinceVersion + i) % CHANGE_LOG;
			System.arraycopy(this.changes, slot * 4, changes, i * 4, 4);
		}
		return count;
	}

	/**
	 * An overlay of a pathing texture centred at (x, y), not yet added. The rotation is the facing
	 * in degrees, a multiple of 90, where 270 lays the texture as it is.
	 */
	public RemovablePathingMapInstance createRemovablePathingOverlayTexture(final float x, final float y,
			final int rotation, final ArgbImage pathingTexture) {
		// Nothing on the grid changes until the instance's add is called.
		return new RemovablePathingMapInstance(this, x, y, rotation, pathingTexture);
	}

	/**
	 * {@link #createRemovablePathingOverlayTexture}, added at once.
	 */
	public RemovablePathingMapInstance blitRemovablePathingOverlayTexture(final float x, final float y,
			final int rotation, final ArgbImage pathingTexture) {
		final RemovablePathingMapInstance instance = createRemovablePathingOverlayTexture(x, y, rotation,
				pathingTexture);
		instance.add();
		return instance;
	}

	private void applyOverlay(final RemovablePathingMapInstance instance, final int delta) {
		// The overlay is clipped to the grid, so its cells past any edge are left out.
		final int minX = Math.max(instance.cellX, 0);
		final int minY = Math.max(instance.cellY, 0);
		final int maxX = Math.min(instance.cellX + instance.columns, this.width) - 1;
		final int maxY = Math.min(instance.cellY + instance.rows, this.height) - 1;
		// An overlay lying wholly off the grid changes no count, logs no rectangle and leaves the
		// version as it is.
		if ((minX > maxX) || (minY > maxY)) {
			return;
		}
		for (int cellY = minY; cellY <= maxY; cellY++) {
			for (int cellX = minX; cellX <= maxX; cellX++) {
				// The overlay's flags are indexed from its own lower left cell, so its cell
				// offsets are subtracted from the clipped coordinates.
				final short flags = instance.flags[((cellY - instance.cellY) * instance.columns)
						+ (cellX - instance.cellX)];
				final int index = (cellY * this.width) + cellX;
				if ((flags & PathingFlags.UNWALKABLE) != 0) {
					// Counts rather than bits let overlapping overlays share a cell: removing one
					// leaves the cell blocked while another still counts there.
					this.walkBlockers[index] += delta;
				}
				if ((flags & PathingFlags.UNFLYABLE) != 0) {
					this.flyBlockers[index] += delta;
				}
				if ((flags & PathingFlags.UNBUILDABLE) != 0) {
					this.buildBlockers[index] += delta;
				}
			}
		}
		// Logged at the current version before it is raised, so the change that makes version v
		// sits at (v - 1) % CHANGE_LOG, and the 65th change overwrites the first.
		final int slot = (this.overlayVersion % CHANGE_LOG) * 4;
		this.changes[slot] = minX;
		this.changes[slot + 1] = minY;
		this.changes[slot + 2] = maxX;
		this.changes[slot + 3] = maxY;
		this.overlayVersion++;
	}

	/**
	 * A pathing texture laid on the grid, which can be added and removed again (a building, a
	 * destructable alive or dead). A texture pixel is one cell; more than half red blocks walking
	 * and swimming, green flying, blue building.
	 */
	public static final class RemovablePathingMapInstance {
		private final PathingGrid grid;
		private final int cellX;
		private final int cellY;
		private final int columns;
		private final int rows;
		/**
		 * Pathing flags per covered cell, row-major from the bottom row.
		 */
		private final short[] flags;
		/**
		 * Guards add and remove, so each overlay adds its counts at most once and removes them
		 * only after an add.
		 */
		private boolean added;

		private RemovablePathingMapInstance(final PathingGrid grid, final float x, final float y, final int rotation,
				final ArgbImage texture) {
			this.grid = grid;
			// A quarter turn more: 270 gives 0, the texture as it is.
			final int turn = (rotation + 450) % 360;
			// At turns 90 and 270 the texture lies on its side, so its width becomes the row count
			// and its height the column count.
			final boolean swapped = (turn % 180) != 0;
			this.columns = swapped ? texture.getHeight() : texture.getWidth();
			this.rows = swapped ? texture.getWidth() : texture.getHeight();
			// The corner of the texture snaps to the nearest cell corner.
			this.cellX = grid.getCellX((x - ((this.columns * CELL_SIZE) / 2)) + (CELL_SIZE / 2));
			this.cellY = grid.getCellY((y - ((this.rows * CELL_SIZE) / 2)) + (CELL_SIZE / 2));
			this.flags = new short[this.columns * this.rows];
			for (int row = 0; row < this.rows; row++) {
				for (int column = 0; column < this.columns; column++) {
					// Each channel is read from its own byte of the pixel (red bits 16..23, green
					// 8..15, blue 0..7), and a value above 127 counts as set.
					final int rgb = sample(texture, column, row, turn);
					int cell = 0;
					if (((rgb >>> 16) & 0xFF) > 127) {
						cell |= PathingFlags.UNWALKABLE;
					}
					if (((rgb >>> 8) & 0xFF) > 127) {
						cell |= PathingFlags.UNFLYABLE;
					}
					if ((rgb & 0xFF) > 127) {
						cell |= PathingFlags.UNBUILDABLE;
					}
					this.flags[(row * this.columns) + column] = (short) cell;
				}
			}
		}

		/**
		 * The texture pixel under a cell of the turned texture; rows count up from the image's
		 * bottom row.
		 */
		private static int sample(final ArgbImage texture, final int column, final int row, final int turn) {
			// Maps the cell's column and row, both counted from the bottom left of the turned
			// texture, back to x and y in the unturned one, with y counting from its bottom.
			int x = column;
			int y = row;
			switch (turn) {
			case 270:
				x = (texture.getWidth() - 1) - row;
				y = column;
				break;
			case 180:
				x = (texture.getWidth() - 1) - column;
				y = (texture.getHeight() - 1) - row;
				break;
			case 90:
				// Example: a texture 2 wide and 3 high at turn 90 gives 3 columns and 2 rows, and
				// cell (0, 0) reads x 0, y 2, the top row.
				x = row;
				y = (texture.getHeight() - 1) - column;
				break;
			default:
				break;
			}
			// y counts from the bottom, so the row given to getRGB is height - 1 - y.
			return texture.getRGB(x, (texture.getHeight() - 1) - y);
		}

		/**
		 * Lays the overlay on the grid; adding it twice counts once.
		 */
		public void add() {
			if (!this.added) {
				this.added = true;
				this.grid.applyOverlay(this, 1);
			}
		}

		public void remove() {
			if (this.added) {
				this.added = false;
				this.grid.applyOverlay(this, -1);
			}
		}
	}

	/**
	 * Flags of a pathing cell, as the wpm stores them: a set flag shuts the cell to something.
	 */
	public static final class PathingFlags {
		/**
		 * Bit values as stored in the wpm's flag bytes; getCellPathing ORs overlay blocks into
		 * these same bits.
		 */
		public static final int UNWALKABLE = 0x02;
		public static final int UNFLYABLE = 0x04;
		public static final int UNBUILDABLE = 0x08;
		public static final int BLIGHTED = 0x20;
		/**
		 * Set on land: no water to swim or float on.
		 */
		public static final int UNSWIMABLE = 0x40;

		private PathingFlags() {
		}

		/**
		 * True when any bit of flag is set, so a flag of 0 is never set.
		 */
		public static boolean isPathingFlag(final short pathing, final int flag) {
			return (pathing & flag) != 0;
		}
	}

	/**
	 * The kinds of pathing that scripts test and set at a point, in the scripts' order, with the
	 * terrain's flag that closes each; the kinds without one of their own are not kept here.
	 */
	public enum PathingType {
		/**
		 * A flag of 0 means the terrain flags hold nothing for that kind, so isTerrainClosed
		 * answers false and setTerrainOpen changes nothing.
		 */
		ANY(0), WALKABILITY(PathingFlags.UNWALKABLE), FLYABILITY(PathingFlags.UNFLYABLE),
		BUILDABILITY(PathingFlags.UNBUILDABLE), PEONHARVESTPATHING(0), BLIGHTPATHING(0),
		FLOATABILITY(PathingFlags.UNSWIMABLE), AMPHIBIOUSPATHING(0);

		public static final PathingType[] VALUES = values();
		private final int flag;

		PathingType(final int flag) {
			this.flag = flag;
		}
	}

	/**
	 * How a unit moves, and so which cells it may stand on.
	 */
	public enum MovementType {
		FOOT, HORSE, FLY, HOVER, AMPHIBIOUS, FOOT_NO_COLLISION, DISABLED;

		/**
		 * Whether a cell with these flags is open: fliers need it flyable, amphibious units
		 * walkable or water, all others walkable.
		 */
		public boolean isPathable(final short pathing) {
			switch (this) {
			case FLY:
				return !PathingFlags.isPathingFlag(pathing, PathingFlags.UNFLYABLE);
			case AMPHIBIOUS:
				// Open when the cell is either walkable or water; a walk overlay sets both bits,
				// so it closes the cell to amphibious units too.
				return !PathingFlags.isPathingFlag(pathing, PathingFlags.UNWALKABLE)
						|| !PathingFlags.isPathingFlag(pathing, PathingFlags.UNSWIMABLE);
			default:
				// FOOT, HORSE, HOVER, FOOT_NO_COLLISION and DISABLED test only UNWALKABLE.
				return !PathingFlags.isPathingFlag(pathing, PathingFlags.UNWALKABLE);
			}
		}
	}
}
