/*
 * Builds a queryable height and tile model of a map's terrain from its parsed environment and the
 * cliff, water and terrain tables. Corners are kept per column and row, while ground and water
 * heights sit in flat row-major arrays indexed row * columns + column, in steps of 128 world
 * units. Queries turn world x and y into terrain space by subtracting the center offset and
 * dividing by 128, then read or interpolate the nearby corners. Edits recompute only the touched
 * cached heights, and each cliff layout bumps a version counter.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.w3x.w3e.Corner;
import com.normerel.zalsalix.parsers.w3x.w3e.War3MapW3e;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.WorldEditStrings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CTerrainData {
    public static final int MAX_GROUND_TEXTURES  = 15;
    public static final int OUTSIDE_LAYER_HEIGHT = 999;

    /**
     * Tile ids in first-seen order; a corner's ground texture is an index into this list.
     */
    private final List<Integer>          groundTileIds;
    private final CCliffLayout.CliffTypes cliffTypes;
    private final char                    tileset;
    private final float                   waterHeightOffset;
    private final int                     columns;
    private final int                     rows;
    private final float                   centerOffsetX;
    private final float                   centerOffsetY;
    private final CTerrainCorner[][]      corners;
    private final float[]                 waterHeights;
    private final float[]                 groundCornerHeights;
    /**
     * Stays null until setDeformation first runs, and then holds terrain-unit offsets for every
     * corner.
     */
    private       float[]                 deformation;
    /**
     * Set only by load, with lowercased ids; while null, canTakeTerrainType accepts any new type.
     */
    private       Set<String>             knownTileTypes;
    private       int                     visionVersion;

    public CTerrainData(War3MapW3e mapEnvironment, char tileset) {
        this(mapEnvironment, tileset, CCliffLayout.CliffTypes.NONE, 0.0f);
    }

    public CTerrainData(final War3MapW3e mapEnvironment, final char tileset, final CCliffLayout.CliffTypes cliffTypes, final float waterHeightOffset) {
        this.groundTileIds = new ArrayList<Integer>();
        this.tileset = Character.toLowerCase(tileset);
        this.cliffTypes = cliffTypes;
        this.waterHeightOffset = waterHeightOffset;
        final int[] mapSize = mapEnvironment.getMapSize();
        this.columns = mapSize[0];
        this.rows = mapSize[1];
        final float[] centerOffset = mapEnvironment.getCenterOffset();
        this.centerOffsetX = centerOffset[0];
        this.centerOffsetY = centerOffset[1];
        final Corner[][] corners = mapEnvironment.getCorners();
        // The environment's corners are indexed [row][column], but they are stored here as
        // [column][row].
        this.corners = new CTerrainCorner[this.columns][this.rows];
        this.waterHeights = new float[this.columns * this.rows];
        for (int i = 0; i < this.rows; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                this.corners[j][i] = new CTerrainCorner(corners[i][j]);
                this.waterHeights[this.columns * i + j] = corners[i][j].getWaterHeight();
            }
        }
        for (final War3ID groundTile : mapEnvironment.getGroundTiles()) {
            this.groundTileIds.add(groundTile.getValue());
        }
        CCliffLayout.markCliffs(this.corners, this.columns, this.rows);
        // Cliffs are marked and laid out before any ground height is read, because
        // updateGroundHeights below adds the ramp heights that this layout produces.
        this.layOutCliffs(new Rectangle(0.0f, 0.0f, this.columns - 1, this.rows - 1));
        this.groundCornerHeights = new float[this.columns * this.rows];
        for (int row = 0; row < this.rows; ++row) {
            for (int column = 0; column < this.columns; ++column) {
                this.groundCornerHeights[this.columns * row + column] = this.corners[column][row].computeFinalGroundHeight();
            }
        }
        // This overwrites every cached height except the last column and row, adding ramp height
        // on top. The width and height are counts, so j runs 0..columns-2 and those edge corners
        // keep their plain final height.
        this.updateGroundHeights(0, 0, this.columns - 1, this.rows - 1);
    }

    private int cellX(final float x) {
        // One cell spans 128 world units, so with a center offset of 0 an x of 300 gives 2.34 and
        // lands in cell 2.
        return (int)((x - this.centerOffsetX) / 128.0f);
    }

    private int cellY(final float y) {
        return (int)((y - this.centerOffsetY) / 128.0f);
    }

    private CTerrainCorner cornerAt(final float x, final float y) {
        final int cellX = this.cellX(x);
        final int cellY = this.cellY(y);
        // Only cells that have a corner to the right and above count, so the last column and row
        // of corners never start a cell.
        if (cellX >= 0 && cellX < this.columns - 1 && cellY >= 0 && cellY < this.rows - 1) {
            return this.corners[cellX][cellY];
        }
        return null;
    }

    // Interpolates the water height across the two triangles of the cell; x and y are in terrain space.
    private float getWaterHeight(float x, final float y, final int column, final int row) {
        final float bottomLeft = this.waterHeights[row * this.columns + column];
        final float bottomRight = this.waterHeights[row * this.columns + column + 1];
        final float topLeft = this.waterHeights[(row + 1) * this.columns + column];
        final float topRight = this.waterHeights[(row + 1) * this.columns + column + 1];
        x -= column;
        final float dy = y - row;
        float height;
        // The cell is split along the diagonal from bottom-right to top-left. For x = 0.25 and dy
        // = 0.25 the sum is 0.5, which is below 1, so the lower triangle gives bl*0.5 + br*0.25 +
        // tl*0.25.
        if (x + dy < 1.0f) {
            height = bottomLeft * (1.0f - x - dy) + bottomRight * x + topLeft * dy;
        }
        else {
            height = topRight * (x + dy - 1.0f) + topLeft * (1.0f - x) + bottomRight * (1.0f - dy);
        }
        // The offset from the water table is added in terrain units before scaling to world units.
        return (height + this.waterHeightOffset) * 128.0f;
    }

    private void layOutCliffs(final Rectangle rectangle) {
        this.layOutCliffs(rectangle, CCliffLayout.Listener.NONE);
    }

    /**
     * Lays the cliffs of the rectangle out again, telling the listener of each cliff and ramp piece
     * placed, as the terrain's drawing places their models.
     */
    public void layOutCliffs(final Rectangle rectangle, final CCliffLayout.Listener listener) {
        // The counter returned by getVisionVersion changes with every layout. A caller can compare
        // it with an earlier reading to see that cliffs were laid out again.
        ++this.visionVersion;
        CCliffLayout.update(this.corners, this.columns, this.rows, rectangle, this.cliffTypes, listener);
    }

    public static CTerrainData load(final War3MapW3e mapEnvironment, final char tileset, final DataSource dataSource, final WorldEditStrings worldEditStrings) throws IOException {
        final DataTable cliffTable = new DataTable(worldEditStrings);
        try (final InputStream resourceAsStream = dataSource.getResourceAsStream("TerrainArt\\CliffTypes.slk")) {
            cliffTable.readSLK(resourceAsStream);
        }
        final DataTable waterTable = new DataTable(worldEditStrings);
        try (final InputStream resourceAsStream2 = dataSource.getResourceAsStream("TerrainArt\\Water.slk")) {
            waterTable.readSLK(resourceAsStream2);
        }
        // The first cliff type found stands in for cliff tiles missing from the table.
        HashedGameObject defaultCliffType = null;
        for (final War3ID war3ID : mapEnvironment.getCliffTiles()) {
            if (defaultCliffType == null) {
                defaultCliffType = cliffTable.get(war3ID.asStringValue());
            }
        }
        final List<String> rampModelDirs = new ArrayList<>();
        // Builds one ramp model directory per cliff tile, in tile order, so the index that
        // CliffTypes receives matches the tile's position. The list stays empty only when no cliff
        // tile is in the table.
        for (final War3ID cliffTile : mapEnvironment.getCliffTiles()) {
            final HashedGameObject cliffType = cliffTable.get(cliffTile.asStringValue());
            if (cliffType != null) {
                rampModelDirs.add(cliffType.getField("rampModelDir"));
            }
            else {
                if (defaultCliffType == null) {
                    continue;
                }
                rampModelDirs.add(defaultCliffType.getField("rampModelDir"));
            }
        }
        final DataTable terrainTable = new DataTable(worldEditStrings);
        try (final InputStream resourceAsStream3 = dataSource.getResourceAsStream("TerrainArt\\Terrain.slk")) {
            terrainTable.readSLK(resourceAsStream3);
        }
        final Set<String> knownTileTypes = new HashSet<String>();
        final Iterator<String> iterator = terrainTable.keySet().iterator();
        while (iterator.hasNext()) {
            // Lowercased with Locale.ROOT so the ids match the lowercase strings that
            // canTakeTerrainType builds.
            knownTileTypes.add(iterator.next().toLowerCase(Locale.ROOT));
        }
        final HashedGameObject waterType = waterTable.get(mapEnvironment.getTileset() + "Sha");
        float waterHeightOffset = 0.0f;
        // When the table has no row for the tileset key, the water offset stays 0.
        if (waterType != null) {
            waterHeightOffset = waterType.getFieldFloatValue("height");
        }
        final CTerrainData terrainData = new CTerrainData(mapEnvironment, tileset, new CCliffLayout.CliffTypes() {
            @Override
            public String getRampModelDir(final int index) {
                return rampModelDirs.get(index);
            }

            @Override
            public boolean has(final String path) {
                return dataSource.has(path);
            }
        }, waterHeightOffset);
        // Assigned after construction, so the constructor's own layout never consults the known
        // types.
        terrainData.knownTileTypes = knownTileTypes;
        return terrainData;
    }

    private float locationZ(final float x, final float y, final boolean includeWater) {
        final float terrainX = (x - this.centerOffsetX) / 128.0f;
        final float terrainY = (y - this.centerOffsetY) / 128.0f;
        final int column = (int)terrainX;
        final int row = (int)terrainY;
        // Any point outside the cells returns height 0, whatever the terrain near the edge.
        if (column < 0 || column >= this.columns - 1 || row < 0 || row >= this.rows - 1) {
            return 0.0f;
        }
        final float bottomLeft = this.groundCornerHeights[row * this.columns + column];
        final float bottomRight = this.groundCornerHeights[row * this.columns + column + 1];
        final float topLeft = this.groundCornerHeights[(row + 1) * this.columns + column];
        final float topRight = this.groundCornerHeights[(row + 1) * this.columns + column + 1];
        // This is bilinear interpolation, not the triangle split used by getMeshGroundZ. For
        // terrainX 2.5 and terrainY 3.25, bottom and top sit halfway along their edges, and the
        // height is bottom + (top - bottom) * 0.25, times 128.
        final float bottom = (bottomRight - bottomLeft) * (terrainX - column) + bottomLeft;
        final float top = (topRight - topLeft) * (terrainX - column) + topLeft;
        final float height = ((top - bottom) * (terrainY - row) + bottom) * 128.0f;
        // Only the cell's bottom-left corner decides whether water counts. Where it does, the
        // higher of ground and water wins.
        if (includeWater && this.corners[column][row].getWater() != 0) {
            return Math.max(height, this.getWaterHeight(terrainX, terrainY, column, row));
        }
        return height;
    }

    private CTerrainCorner nearestCorner(final float x, final float y) {
        final int nearestColumn = this.nearestColumn(x);
        final int nearestRow = this.nearestRow(y);
        // Rounding can reach the last column and row, which cornerAt excludes.
        if (nearestColumn < 0 || nearestColumn >= this.columns || nearestRow < 0 || nearestRow >= this.rows) {
            return null;
        }
        return this.corners[nearestColumn][nearestRow];
    }

    /**
     * Width and height are corner counts starting at the given corner. Each corner's height
     * becomes its ramp height plus its final ground height plus any deformation.
     */
    private void updateGroundHeights(final int startColumn, final int startRow, final int width, final int height) {
        for (int i = startRow; i < startRow + height; ++i) {
            for (int j = startColumn; j < startColumn + width; ++j) {
                float deformationHeight = 0.0f;
                if (this.deformation != null) {
                    deformationHeight = this.deformation[i * this.columns + j];
                }
                this.groundCornerHeights[i * this.columns + j] = CCliffLayout.rampHeight(this.corners, this.columns, this.rows, j, i) + this.corners[j][i].computeFinalGroundHeight() + deformationHeight;
            }
        }
    }

    /**
     * The bounds are inclusive: {minColumn, minRow, maxColumn, maxRow}. The heights are row-major
     * and width wide, so bounds {2,3,4,3} give width 3, height 1 and read heights[0..2]. Each
     * height is divided by 512 before it is added to the corner.
     */
    public void adjustGround(final int[] bounds, final float[] heights) {
        final int startColumn = bounds[0];
        final int startRow = bounds[1];
        final int width = bounds[2] - startColumn + 1;
        final int height = bounds[3] - startRow + 1;
        for (int i = startRow; i < startRow + height; ++i) {
            for (int j = startColumn; j < startColumn + width; ++j) {
                final Corner corner = this.corners[j][i];
                corner.setGroundHeight(corner.getGroundHeight() + heights[(i - startRow) * width + (j - startColumn)] / 512.0f);
            }
        }
        this.updateGroundHeights(startColumn, startRow, width, height);
    }

    public boolean canTakeTerrainType(final int terrainType) {
        if (this.groundTileIds.contains(terrainType)) {
            return true;
        }
        // The limit of 15 matches MAX_GROUND_TEXTURES. An id already in the list passes even when
        // the list is full.
        if (this.groundTileIds.size() >= 15) {
            return false;
        }
        if (this.knownTileTypes == null) {
            return true;
        }
        // The id is turned into its string form so it can be checked against the lowercased
        // Terrain.slk keys.
        final String lowerCase = new War3ID(terrainType).asStringValue().toLowerCase(Locale.ROOT);
        return this.knownTileTypes.contains(lowerCase);
    }

    public void flushHiddenCells() {
        // Lays out the whole map's cliffs again without a listener, which also bumps the vision
        // version.
        this.layOutCliffs(new Rectangle(0.0f, 0.0f, this.columns - 1, this.rows - 1));
    }

    /** The map's area in the world: from its first corner to its last. */
    public Rectangle getPlayableMapArea() {
        return new Rectangle(this.centerOffsetX, this.centerOffsetY, (this.columns - 1) * 128f,
                (this.rows - 1) * 128f);
    }

    public int[] getCornerCount() {
        // A new array is returned on each call, holding the corner counts rather than the cell
        // counts.
        return new int[] { this.columns, this.rows };
    }

    public float getGroundZ(final float x, final float y) {
        return this.locationZ(x, y, false);
    }

    public int getLayerHeight(final float x, final float y) {
        final Corner corner = this.cornerAt(x, y);
        if (corner == null) {
            // Points outside every cell report 999 instead of a real layer.
            return OUTSIDE_LAYER_HEIGHT;
        }
        return corner.getLayerHeight();
    }

    public float getLocationZ(final float x, final float y) {
        return this.locationZ(x, y, true);
    }

    public float getMeshGroundZ(final float x, final float y) {
        final float terrainX = (x - this.centerOffsetX) / 128.0f;
        final float terrainY = (y - this.centerOffsetY) / 128.0f;
        final int column = (int)terrainX;
        final int row = (int)terrainY;
        if (column < 0 || column >= this.columns - 1 || row < 0 || row >= this.rows - 1) {
            return 0.0f;
        }
        final float bottomLeft = this.groundCornerHeights[row * this.columns + column];
        final float bottomRight = this.groundCornerHeights[row * this.columns + column + 1];
        final float topLeft = this.groundCornerHeights[(row + 1) * this.columns + column];
        final float topRight = this.groundCornerHeights[(row + 1) * this.columns + column + 1];
        float height;
        // The cell uses the same diagonal split as the water height. For fx 0.75 and fy 0.5 the
        // sum is 1.25, so the upper triangle gives tr*0.25 + tl*0.25 + br*0.5.
        if (terrainX - column + (terrainY - row) < 1.0f) {
            height = bottomLeft * (1.0f - (terrainX - column) - (terrainY - row)) + bottomRight * (terrainX - column) + topLeft * (terrainY - row);
        }
        else {
            height = topRight * (terrainX - column + (terrainY - row) - 1.0f) + topLeft * (1.0f - (terrainX - column)) + bottomRight * (1.0f - (terrainY - row));
        }
        return height * 128.0f;
    }

    public int[] getTerrainModBufferSize(final float x, final float y, final float width, final float height) {
        // Returns inclusive corner bounds in the form adjustGround takes. The far side gets +1 so
        // the corners beyond the edge cell are included, and each value is clamped to the map.
        // With a center offset of 0, x 200 and width 100 give columns 1 to 3.
        return new int[] { Math.min(this.columns - 1, Math.max(0, this.cellX(x))), Math.min(this.rows - 1, Math.max(0, this.cellY(y))), Math.min(this.columns - 1, Math.max(0, this.cellX(x + width) + 1)), Math.min(this.rows - 1, Math.max(0, this.cellY(y + height) + 1)) };
    }

    public float getTerrainSpaceX(final float x) {
        return (x - this.centerOffsetX) / 128.0f;
    }

    public float getTerrainSpaceY(final float y) {
        return (y - this.centerOffsetY) / 128.0f;
    }

    public int getTerrainType(final float x, final float y) {
        final Corner corner = this.nearestCorner(x, y);
        if (corner == null) {
            return 0;
        }
        final int groundTexture = corner.getGroundTexture();
        // A texture index past the list of tile ids yields 0, the same as a point off the map.
        if (groundTexture < this.groundTileIds.size()) {
            return this.groundTileIds.get(groundTexture);
        }
        return 0;
    }

    public int getTerrainVariation(final float x, final float y) {
        final Corner corner = this.nearestCorner(x, y);
        if (corner == null) {
            return 0;
        }
        return corner.getGroundVariation();
    }

    public char getTileset() {
        return this.tileset;
    }

    public int getVisionVersion() {
        return this.visionVersion;
    }

    public void hideCell(final int column, final int row) {
        // Only sets the corner's flag; no layout runs here, and there is no bounds check.
        this.corners[column][row].hideCliff = true;
    }

    public boolean isRamp(final float x, final float y) {
        final CTerrainCorner cornerAt = this.cornerAt(x, y);
        return cornerAt != null && cornerAt.romp;
    }

    public boolean isWater(final float x, final float y) {
        final Corner cornerAt = this.cornerAt(x, y);
        return cornerAt != null && cornerAt.getWater() != 0;
    }

    public int nearestColumn(final float x) {
        // Adding 0.5 and flooring rounds halves up, including for negative values: a terrainX of
        // -0.6 gives -1.
        return (int)Math.floor(this.getTerrainSpaceX(x) + 0.5f);
    }

    public int nearestRow(final float y) {
        return (int)Math.floor(this.getTerrainSpaceY(y) + 0.5f);
    }

    /**
     * Unlike adjustGround, the region here is a start corner plus counts. Values replace any
     * earlier deformation rather than adding to it, and each is divided by 128 to convert from
     * world units.
     */
    public void setDeformation(final int startColumn, final int startRow, final int width, final int height, final float[] values) {
        if (this.deformation == null) {
            this.deformation = new float[this.columns * this.rows];
        }
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                this.deformation[(startRow + i) * this.columns + startColumn + j] = values[i * width + j] / 128.0f;
            }
        }
        this.updateGroundHeights(startColumn, startRow, width, height);
    }

    public void setTerrainType(final int column, final int row, final int terrainType, final int groundVariation) {
        // New ids are appended here without checking the 15-entry limit that canTakeTerrainType
        // reports.
        int index = this.groundTileIds.indexOf(terrainType);
        if (index < 0) {
            this.groundTileIds.add(terrainType);
            index = this.groundTileIds.size() - 1;
        }
        this.corners[column][row].setGroundTexture(index);
        this.corners[column][row].setGroundVariation(groundVariation);
    }

    public void adjustGround(final float x, final float y, final float amount) {
        final int cellX = this.cellX(x);
        final int cellY = this.cellY(y);
        // There is no bounds check, so a point off the map throws ArrayIndexOutOfBoundsException.
        final Corner corner = this.corners[cellX][cellY];
        corner.setGroundHeight(corner.getGroundHeight() + amount / 512.0f);
        this.updateGroundHeights(cellX, cellY, 1, 1);
    }

    public int[] getTerrainModBufferSize(final float x, final float y, final float radius) {
        // Covers a square of side 2 * radius centered on the point.
        return this.getTerrainModBufferSize(x - radius, y - radius, radius * 2.0f, radius * 2.0f);
    }
}
