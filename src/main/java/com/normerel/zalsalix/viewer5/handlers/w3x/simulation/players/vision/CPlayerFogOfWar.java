package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision;

import java.util.Arrays;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;

/**
 * What one player sees of the map: a grid of fog of war cells (one terrain tile, four by four
 * pathing cells, each), each masked until the player first sees it, then visible while one of the
 * player's sources of sight reaches it, and fogged after.
 */
public class CPlayerFogOfWar {
	private static final float CELL_SIZE = 128f;
	private final int width;
	private final int height;
	private final byte[] fogOfWarData;

	public CPlayerFogOfWar(final PathingGrid pathingGrid) {
		this.width = (pathingGrid.getWidth() + 3) / 4;
		this.height = (pathingGrid.getHeight() + 3) / 4;
		this.fogOfWarData = new byte[this.width * this.height];
		Arrays.fill(this.fogOfWarData, CFogState.MASKED.getMask());
	}

	/** The radius in fog cells that a sight radius reaches, rounded up. */
	public static int getSightCells(final float sightRadius) {
		return (int) Math.ceil(sightRadius / CELL_SIZE);
	}

	/** The state of the cell; a cell off the map is masked. */
	public CFogState getFogState(final CSimulation game, final int indexX, final int indexY) {
		if ((indexX < 0) || (indexY < 0) || (indexX >= this.width) || (indexY >= this.height)) {
			return CFogState.MASKED;
		}
		final byte mask = this.fogOfWarData[(indexY * this.width) + indexX];
		for (final CFogState state : CFogState.VALUES) {
			if (state.getMask() == mask) {
				return state;
			}
		}
		return CFogState.MASKED;
	}

	/** The state of the cell that holds the point. */
	public CFogState getFogState(final CSimulation game, final PathingGrid pathingGrid, final float x,
			final float y) {
		return getFogState(game, pathingGrid.getFogOfWarIndexX(x), pathingGrid.getFogOfWarIndexY(y));
	}

	public boolean isVisible(final CSimulation game, final PathingGrid pathingGrid, final float x, final float y) {
		return getFogState(game, pathingGrid.getFogOfWarIndexX(x), pathingGrid.getFogOfWarIndexY(y))
				== CFogState.VISIBLE;
	}

	/** Sets the cells whose centre lies within the radius of the point to the state. */
	public void setFogStateRadius(final PathingGrid pathingGrid, final float x, final float y, final float radius,
			final CFogState fogState) {
		final int centerX = pathingGrid.getFogOfWarIndexX(x);
		final int centerY = pathingGrid.getFogOfWarIndexY(y);
		final int cells = getSightCells(radius);
		for (int indexY = Math.max(0, centerY - cells); indexY <= Math.min(this.height - 1, centerY + cells); indexY++) {
			for (int indexX = Math.max(0, centerX - cells); indexX <= Math.min(this.width - 1,
					centerX + cells); indexX++) {
				final float dx = pathingGrid.getFogOfWarSampleX(indexX) - x;
				final float dy = pathingGrid.getFogOfWarSampleY(indexY) - y;
				if (((dx * dx) + (dy * dy)) <= (radius * radius)) {
					this.fogOfWarData[(indexY * this.width) + indexX] = fogState.getMask();
				}
			}
		}
	}

	/** At the start of an update, what was visible turns fogged until a source of sight sees it again. */
	public void fogVisibleCells() {
		for (int i = 0; i < this.fogOfWarData.length; i++) {
			if (this.fogOfWarData[i] == CFogState.VISIBLE.getMask()) {
				this.fogOfWarData[i] = CFogState.FOGGED.getMask();
			}
		}
	}
}
