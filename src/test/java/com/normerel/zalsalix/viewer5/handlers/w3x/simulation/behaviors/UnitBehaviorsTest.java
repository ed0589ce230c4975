/*
 * Drives a small simulation turn by turn to check unit orders: a move with a queued second move, a
 * melee attack until death, a missile attack on a walking target, and a move whose goal lies
 * inside a wall. game() builds a fresh CSimulation from an in-memory pathing buffer and two
 * hand-filled unit rows, run() calls update once per turn, and each test gives orders and then
 * checks positions, life and behaviors after a counted number of turns. The counts assume 20 turns
 * a second, so a speed of 270 is 13.5 units a turn.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderTargetPoint;

public class UnitBehaviorsTest {
	private static final War3ID FOOTMAN = War3ID.fromString("hfoo");
	/** World x of the wall: cells of 32 units, the wall fills column 20 from bottom to top. */
	private static final float WALL_X = 20 * 32;

	/** A 32 by 32 cell map, walkable but for one wall across it, and a footman type. */
	private static CSimulation game() {
		// 16 header bytes (four ASCII bytes and three ints) come first, then one byte per cell for
		// 32 rows of 32; the buffer is little-endian, so putInt writes each header int low byte
		// first.
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (32 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(32).putInt(32);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				// Only column 20 is unwalkable, in every row, which gives the wall at WALL_X =
				// 640; every other cell is 0.
				wpm.put((byte) ((x == 20) ? PathingGrid.PathingFlags.UNWALKABLE : 0));
			}
		}
		// flip sets the limit to the bytes written and the position back to 0, so the grid reads
		// from the header onward.
		wpm.flip();
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		// Keys and values alternate; dmgplus1 11 with one die of 2 sides gives 12 or 13 a strike,
		// and cool1 1.35 s is 27 turns.
		final String[] fields = { "HP", "420", "spd", "270", "collision", "16", "movetp", "foot", "weapsOn", "1",
				"dmgplus1", "11", "dice1", "1", "sides1", "2", "rangeN1", "90", "cool1", "1.35", "dmgpt1", "0.5",
				"atkType1", "normal" };
		for (int i = 0; i < fields.length; i += 2) {
			footman.setField(fields[i], fields[i + 1]);
		}
		units.put("hfoo", footman);
		final Element archer = new Element("earc", units);
		// This row has a missile weapon of 17 damage with no dice fields, a range of 500 and
		// missiles at 900 a second, 45 a turn.
		final String[] archerFields = { "HP", "310", "spd", "270", "collision", "8", "movetp", "foot", "weapsOn", "1",
				"weapTp1", "missile", "dmgplus1", "17", "rangeN1", "500", "cool1", "2", "dmgpt1", "0.5",
				"Missilespeed", "900", "MissileHoming", "1" };
		for (int i = 0; i < archerFields.length; i += 2) {
			archer.setField(archerFields[i], archerFields[i + 1]);
		}
		units.put("earc", archer);
		final DataTable misc = new DataTable(null);
		// Two players, so owners 0 and 1 can fight; the other three tables are empty.
		return new CSimulation(new War3MapConfig(2), units, new DataTable(null), new DataTable(null),
				new Element("Misc", misc), new PathingGrid(wpm, new float[] { 0, 0 }));
	}

	private static void run(final CSimulation game, final int turns) {
		for (int i = 0; i < turns; i++) {
			game.update();
		}
	}

	@Test
	public void moveOrderReachesItsPointAndTheUnitStandsIdle() {
		final CSimulation game = game();
		final CUnit footman = game.createUnitSimple(FOOTMAN, 0, 100, 100, 0);
		// The order is accepted and becomes the current order at once, before any update.
		assertTrue(footman.order(game, 851986, new AbilityPointTarget(500, 300)));
		assertEquals(851986, footman.getCurrentOrder().getOrderId());
		// A queued order waits until the first is done.
		final int move = footman.getFirstAbilityOfType(CAbilityMove.class).getHandleId();
		// The last argument true queues this order behind the current one instead of replacing it;
		// it uses the same move ability, found by handle id.
		footman.order(game, new COrderTargetPoint(0, move, 851986, new AbilityPointTarget(500, 400), true), true);
		// 447 units at 270 a second (13.5 a turn) take 34 turns; the queued move begins on arrival.
		run(game, 33);
		// After 33 turns the unit has covered 445.5 of the 447.2 units, so it is still short of x
		// 500.
		assertTrue(footman.getX() < 500);
		run(game, 1);
		// Turn 34 ends exactly on the point, not past it.
		assertEquals(500, footman.getX(), 0.001f);
		assertEquals(300, footman.getY(), 0.001f);
		// The queued point is 100 units up: 100 / 13.5 is 7.4, so 8 turns.
		run(game, 8);
		assertEquals(400, footman.getY(), 0.001f);
		// With both orders done the unit falls back to its stop behavior and has no current order.
		assertSame(footman.getStopBehavior(), footman.getCurrentBehavior());
		assertNull(footman.getCurrentOrder());
	}

	@Test
	public void attackOrderWalksIntoRangeAndStrikesUntilTheTargetDies() {
		final CSimulation game = game();
		final CUnit attacker = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		final CUnit target = game.createUnitSimple(FOOTMAN, 1, 400, 300, 180);
		// Not itself, and no order that no ability knows.
		assertFalse(attacker.order(game, 851983, attacker));
		assertFalse(attacker.order(game, 852000, target));
		assertTrue(attacker.order(game, 851983, target));
		// 1000 turns are 50 s, far more than the walk plus up to 35 strikes at 27 turns each.
		run(game, 1000);
		assertTrue(target.isDead());
		assertFalse(attacker.isDead());
		assertSame(attacker.getStopBehavior(), attacker.getCurrentBehavior());
		// It stopped at weapon range (90, plus both collision sizes), not on top of the target.
		assertEquals(122, target.getX() - attacker.getX(), 14);
		// 12 to 13 a strike: 420 life takes 33 to 35 strikes, one every 27 turns.
		assertTrue(target.getDeathTurnTick() > (32 * 27));
		// The bounds of 32 and 36 strikes leave room for the walk into range and the 10-turn
		// damage point before the first blow.
		assertTrue(target.getDeathTurnTick() < (36 * 27));
		// The dead carry out no orders.
		target.order(game, 851986, new AbilityPointTarget(0, 0));
		// A dead unit ends with no current behavior, even after receiving a new order.
		assertNull(target.getCurrentBehavior());
	}

	@Test
	public void aMissileHurtsWhenItArrivesAndFollowsItsTarget() {
		final CSimulation game = game();
		final CUnit archer = game.createUnitSimple(War3ID.fromString("earc"), 0, 100, 100, 0);
		final CUnit target = game.createUnitSimple(FOOTMAN, 1, 500, 100, 180);
		assertTrue(archer.order(game, 851983, target));
		// In range at once: the strike comes after the damage point, 10 steps; the target walks away.
		assertTrue(target.order(game, 851986, new AbilityPointTarget(600, 100)));
		// After 11 turns the missile is in flight: one projectile exists and no damage has been
		// dealt.
		run(game, 11);
		assertEquals(1, game.getProjectiles().size());
		assertEquals(420, target.getLife(), 0);
		// 45 a step over some 490 units: it lands within 11 more steps, where the target now is.
		run(game, 11);
		// The projectile is removed on arrival, and its 17 damage lands only then.
		assertTrue(game.getProjectiles().isEmpty());
		assertEquals(420 - 17, target.getLife(), 0);
	}

	@Test
	public void aPointInsideAWallIsWalkedToTheWallsNearSide() {
		final CSimulation game = game();
		final CUnit footman = game.createUnitSimple(FOOTMAN, 0, 300, 300, 0);
		// The goal is at x 656, the middle of the wall cell, so the goal has to be moved off the
		// wall.
		footman.order(game, 851986, new AbilityPointTarget(WALL_X + 16, 300));
		run(game, 40);
		// The search moves the goal off the wall: the unit's edge (16) stops at the wall.
		assertEquals(WALL_X - 32, footman.getX(), 0.001f);
		// The walk of 308 units takes 23 turns, well inside 40, and y stays 300 because the goal
		// has the same y.
		assertEquals(300, footman.getY(), 0.001f);
		assertSame(footman.getStopBehavior(), footman.getCurrentBehavior());
	}
}
