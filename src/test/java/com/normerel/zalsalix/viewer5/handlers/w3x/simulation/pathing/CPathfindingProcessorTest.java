/*
 * Builds a pathing grid by hand: a 64 by 64 cell map whose column 32 is unwalkable, with or
 * without an open gap in rows 8 to 11. One footman is ordered from the left of that column to a
 * goal on the right along the same row. walkAcross steps the game until the unit has no current
 * behavior or 2000 steps pass, summing the distance moved in each step and the lowest y reached.
 * It hands the unit back through a one-element array. With the gap, the walk must detour down to
 * it and reach the goal; without it, the unit must stop short of the wall.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.pathing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

public class CPathfindingProcessorTest {
	/** Cells of 32 units: the wall fills column 32 of the 64 by 64 map, but for rows 8 to 11 when it has a gap. */
	private static final float WALL_X = 32 * 32;
	/**
	 * Start at 16 × 32 = 512 and goal at 48 × 32 = 1536, both at y 1536, so the straight line
	 * between them crosses the wall column.
	 */
	private static final float START_X = 16 * 32;
	private static final float GOAL_X = 48 * 32;
	private static final float ROW_Y = 48 * 32;

	/**
	 * A footman ordered across the wall, on the path that its player's processor finds; answers the lowest y
	 * and the length of its walk, and leaves it where the walk ended.
	 */
	private static float[] walkAcross(final boolean gap, final CUnit[] walker) {
		// 16 header bytes, then one flag byte for each of the 64 × 64 cells, with ints written
		// little-endian.
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (64 * 64)).order(ByteOrder.LITTLE_ENDIAN);
		// Four ASCII tag bytes and three ints. The last two match the 64 by 64 loop of cell bytes
		// below.
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(64).putInt(64);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				// open is true only with a gap and only for rows 8 to 11, so four cells of column
				// 32 stay walkable.
				final boolean open = gap && (y >= 8) && (y <= 11);
				wpm.put((byte) (((x == 32) && !open) ? PathingGrid.PathingFlags.UNWALKABLE : 0));
			}
		}
		// flip rewinds the buffer to its start, so PathingGrid reads from the header just written.
		wpm.flip();
		final PathingGrid grid = new PathingGrid(wpm, new float[] { 0, 0 });
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		footman.setField("HP", "420");
		footman.setField("spd", "270");
		footman.setField("collision", "16");
		footman.setField("movetp", "foot");
		units.put("hfoo", footman);
		final CSimulation game = new CSimulation(new War3MapConfig(2), units, new DataTable(null),
				new DataTable(null), new Element("Misc", new DataTable(null)), grid);
		final CUnit unit = game.createUnitSimple(War3ID.fromString("hfoo"), 0, START_X, ROW_Y, 0);
		// The order's move asks the player's pathfinding, which the game's steps run.
		assertTrue(unit.order(game, 851986, new AbilityPointTarget(GOAL_X, ROW_Y)));
		float lowestY = ROW_Y;
		float length = 0;
		// Stops as soon as the unit has no behavior. The 2000-step cap keeps a walk that never
		// ends from hanging the test.
		for (int i = 0; (i < 2000) && (unit.getCurrentBehavior() != null); i++) {
			final float x = unit.getX();
			final float y = unit.getY();
			game.update();
			// Adds the distance from the position before the step to the one after it, so length
			// sums the path actually walked rather than the straight line.
			length += (float) unit.distance(x, y);
			lowestY = Math.min(lowestY, unit.getY());
		}
		// The one-element array hands the unit back beside the returned pair of floats.
		walker[0] = unit;
		return new float[] { lowestY, length };
	}

	@Test
	public void walkGoesThroughTheGapToTheGoal() {
		final CUnit[] walker = new CUnit[1];
		final float[] walk = walkAcross(true, walker);
		assertEquals(GOAL_X, walker[0].getX(), 0.001f);
		assertEquals(ROW_Y, walker[0].getY(), 0.001f);
		// A lowest y at or below 12 × 32 = 384 shows the unit went down to the gap rows instead of
		// holding y 1536.
		assertTrue(walk[0] <= (12 * 32));
		// The detour makes the walk longer than the straight 1536 - 512 = 1024.
		assertTrue(walk[1] > (GOAL_X - START_X));
	}

	@Test
	public void unreachableGoalEndsTheWalkOnTheNearSideOfTheWall() {
		final CUnit[] walker = new CUnit[1];
		walkAcross(false, walker);
		// The walk ended with the unit on its stop behavior, so it is no longer moving.
		assertSame(walker[0].getStopBehavior(), walker[0].getCurrentBehavior());
		// The search's nearest node to the goal: the cell centre just before the wall.
		assertEquals(WALL_X - 32, walker[0].getX(), 0.001f);
		// The unit also stays on its starting row.
		assertEquals(ROW_Y, walker[0].getY(), 0.001f);
	}
}
