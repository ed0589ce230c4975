/*
 * Paints a terrain tile type onto a square or round block of grid corners around a world point,
 * writing each corner into the terrain data and sending the same corners to the render controller
 * as one flat int array. set chooses the corners and hands them to apply, then appends them to a
 * list that restore replays, in painting order, through apply. A negative variation draws a seeded
 * pseudo-random variation for each corner.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.List;

/**
 * Terrain type changes painted over grid corners. Every changed corner is
 * remembered so the changes can be re-applied on restore.
 */
public final class CTerrainTypeChanges {
    public static final int SHAPE_ROUND = 0;
    public static final int SHAPE_SQUARE = 1;
    private static final int RANDOM_VARIATIONS = 17;

    private static final class Corner {
        private final int column;
        private final int row;
        private final int tileType;
        private final int variation;

        private Corner(int column, int row, int tileType, int variation) {
            this.column = column;
            this.row = row;
            this.tileType = tileType;
            this.variation = variation;
        }
    }

    // All corners painted so far, in painting order.
    private final List<Corner> changed = new ArrayList<>();
    private int randomSeed = 0x1B873593;

    public CTerrainTypeChanges() {
    }

    private static void apply(final CSimulation game, final List<Corner> corners) {
        final CTerrainData terrain = game.getTerrainData();
        // Four ints per corner (column, row, tile type, variation), so the length is the corner
        // count shifted left by 2.
        final int[] payload = new int[corners.size() << 2];
        int o = 0;
        for (final Corner corner : corners) {
            terrain.setTerrainType(corner.column, corner.row, corner.tileType, corner.variation);
            payload[o++] = corner.column;
            payload[o++] = corner.row;
            payload[o++] = corner.tileType;
            payload[o++] = corner.variation;
        }
        game.getSimulationRenderController().setTerrainTypes(payload);
    }

    private int randomVariation() {
        this.randomSeed = this.randomSeed * 1103515245 + 12345;
        // The unsigned shift keeps the value non-negative, so the result is always 0 to 16.
        return (this.randomSeed >>> 16) % RANDOM_VARIATIONS;
    }

    public void restore(final CSimulation game) {
        // Nothing is sent when no corner was painted or the terrain data is absent.
        if (!this.changed.isEmpty() && game.getTerrainData() != null) {
            apply(game, this.changed);
        }
    }

    public void set(
            final CSimulation game,
            final float x,
            final float y,
            final int tileType,
            final int variation,
            final int size,
            final int shape) {
        final CTerrainData terrain = game.getTerrainData();
        // A size below 1 or a tile type the terrain rejects paints nothing and records nothing.
        if (terrain == null || size < 1 || !terrain.canTakeTerrainType(tileType)) {
            return;
        }
        final int[] corners = terrain.getCornerCount();
        final int centerColumn = terrain.nearestColumn(x);
        final int centerRow = terrain.nearestRow(y);
        // Example: size 3 gives half 2, a 5 by 5 block from centre minus 2 to centre plus 2.
        final int half = size - 1; // 1 = the single corner under (x, y)
        final List<Corner> painted = new ArrayList<>();
        for (int row = centerRow - half; row <= centerRow + half; row++) {
            for (int column = centerColumn - half; column <= centerColumn + half; column++) {
                // Corners off the grid are skipped, so a brush at the map edge paints a partial
                // block.
                if (column < 0 || column >= corners[0] || row < 0 || row >= corners[1]) {
                    continue;
                }
                final int dx = column - centerColumn;
                final int dy = row - centerRow;
                // Round keeps corners within half of the centre: with half 2, offset (2, 1) gives
                // 5 > 4 and is dropped, while (2, 0) stays. Any shape value other than SHAPE_ROUND
                // paints the full square.
                if (shape != SHAPE_ROUND || dx * dx + dy * dy <= half * half) {
                    painted.add(new Corner(column, row, tileType, variation >= 0 ? variation : randomVariation()));
                }
            }
        }
        apply(game, painted);
        // Added only after apply, so restore replays exactly what was sent, repaints of the same
        // corner included.
        this.changed.addAll(painted);
    }
}
