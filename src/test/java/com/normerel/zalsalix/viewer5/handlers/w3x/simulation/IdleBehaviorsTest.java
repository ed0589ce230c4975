/*
 * Checks what units do when left idle. A stopped or new unit stands until an enemy enters its
 * acquisition range, then picks the nearest enemy it may harm. A unit holding position strikes
 * only what its weapon already reaches. A unit shot from afar strikes back and draws idle allies
 * in. Each test builds a fresh four-player game with game(), places units with createUnitSimple,
 * issues orders by id and advances time with run. It then reads the current behavior, attack
 * target, position and life.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static org.junit.Assert.assertEquals;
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
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;

public class IdleBehaviorsTest {
	private static final War3ID FOOTMAN = War3ID.fromString("hfoo");

	private static final War3ID WARD = War3ID.fromString("oeye");
	private static final War3ID ARCHER = War3ID.fromString("earc");

	/**
	 * An open 32 by 32 cell map; a footman type that looks 500 about it for enemies and strikes the
	 * ground, a ward, and an archer that shoots from 600. A hurt unit calls for help 600 about it.
	 */
	private static CSimulation game() {
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (32 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(32).putInt(32);
		wpm.put(new byte[32 * 32]).flip();
		final DataTable units = new DataTable(null);
		// The footman's weapon reaches 90 plus both collision sizes of 16, which is 122 between
		// centres. Its cooldown of 1.35 seconds is 27 steps of 0.05, and its damage point of 0.5
		// is 10 steps.
		CUnitDamageTest.row(units, "hfoo", "HP", "420", "spd", "270", "collision", "16", "movetp", "foot", "weapsOn",
				"1", "dmgplus1", "11", "rangeN1", "90", "cool1", "1.35", "dmgpt1", "0.5", "targs1", "ground", "acquire",
				"500", "sight", "800");
		// The ward has targType ward while the footman's weapon lists only ground, which is why
		// the footman may not strike it.
		CUnitDamageTest.row(units, "oeye", "HP", "100", "collision", "16", "targType", "ward", "sight", "800");
		// The archer's range of 600 exceeds the footman's acquire of 500, so a footman it shoots
		// can be hit from outside its own search.
		CUnitDamageTest.row(units, "earc", "HP", "310", "spd", "270", "collision", "8", "movetp", "foot", "weapsOn",
				"1", "weapTp1", "missile", "dmgplus1", "17", "rangeN1", "600", "cool1", "2", "dmgpt1", "0.5",
				"Missilespeed", "900", "MissileHoming", "1", "acquire", "600", "sight", "1000");
		// The ally used below stands 150 from the guard, well inside this reach.
		final Element misc = CUnitDamageTest.row(new DataTable(null), "Misc", "CallForHelp", "600");
		return new CSimulation(new War3MapConfig(4), units, new DataTable(null), new DataTable(null), misc,
				new PathingGrid(wpm, new float[] { 0, 0 }));
	}

	/**
	 * Each update is one step of 0.05 seconds, so 20 turns make a second.
	 */
	private static void run(final CSimulation game, final int turns) {
		for (int i = 0; i < turns; i++) {
			game.update();
		}
	}

	@Test
	public void aStoppedUnitStandsThenAttacksAnEnemyThatComesIntoAcquisitionRange() {
		final CSimulation game = game();
		final CUnit footman = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		// order reports whether the order was accepted; the behavior it starts is kept so the test
		// can show it was never replaced.
		assertTrue(footman.order(game, 851972, null));
		final CBehavior stop = footman.getCurrentBehavior();
		assertEquals(851972, stop.getHighlightOrderId());
		// Nothing near: it stays idle where it is.
		final CUnit enemy = game.createUnitSimple(FOOTMAN, 1, 800, 300, 180);
		run(game, 10);
		assertSame(stop, footman.getCurrentBehavior());
		// An unchanged x shows the unit took no step toward anything.
		assertEquals(100, footman.getX(), 0.001f);
		// 400 away, within 500: it walks up and strikes (the enemy, standing too, comes to meet it).
		enemy.setPoint(500, 300, game.getWorldCollision(), game.getRegionManager());
		run(game, 60);
		// After 60 steps, three seconds, the unit is running order 851983 with that enemy as its
		// attack target.
		assertEquals(851983, footman.getCurrentBehavior().getHighlightOrderId());
		assertSame(enemy, footman.getAttackBehavior().getTarget());
		assertTrue(enemy.getLife() < 420);
	}

	@Test
	public void anIdleUnitAttacksTheNearestEnemyThatItMayHurt() {
		final CSimulation game = game();
		final CUnit footman = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		// Nearer than the enemy: a unit of an allied player and an invulnerable enemy.
		game.getPlayer(0).setAlliance(1, CAllianceType.PASSIVE, true);
		// Distances from the footman at x 100 are 100 to the allied unit, 150 to the invulnerable
		// one, 200 to the enemy and 250 to a second enemy. The target must therefore be the one at
		// 200, the nearest left after skipping the first two.
		game.createUnitSimple(FOOTMAN, 1, 200, 300, 180);
		final CUnit invulnerable = game.createUnitSimple(FOOTMAN, 2, 250, 300, 180);
		invulnerable.setInvulnerableSource(game, CUnit.INSIDE_INVULNERABLE, true);
		final CUnit enemy = game.createUnitSimple(FOOTMAN, 3, 300, 300, 180);
		game.createUnitSimple(FOOTMAN, 3, 350, 300, 180);
		assertTrue(footman.order(game, 851972, null));
		// The idle search looks about twice a second.
		run(game, 12);
		// 12 steps are 0.6 seconds, long enough for at least one search.
		assertSame(enemy, footman.getAttackBehavior().getTarget());
	}

	@Test
	public void holdPositionAttacksOnlyWhatItsWeaponReaches() {
		final CSimulation game = game();
		final CUnit footman = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		assertTrue(footman.order(game, 851993, null));
		final CBehavior hold = footman.holdPositionBehavior;
		// At 300 away the enemy is within acquire range 500 but outside weapon reach 122, so the
		// held unit must not walk over.
		final CUnit enemy = game.createUnitSimple(FOOTMAN, 1, 400, 300, 180);
		run(game, 60);
		assertSame(hold, footman.getCurrentBehavior());
		assertEquals(100, footman.getX(), 0.001f);
		// Within weapon reach (90 plus both collision sizes): it strikes without a step.
		enemy.setX(200);
		// Now 100 apart, inside 122, so 30 steps, more than the 10 needed to reach the damage
		// point, bring a hit.
		run(game, 30);
		assertEquals(100, footman.getX(), 0.001f);
		assertTrue(enemy.getLife() < 420);
	}

	@Test
	public void aHeldUnitStaysPutWhenItsTargetStepsAwayMidSwing() {
		final CSimulation game = game();
		final CUnit footman = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		assertTrue(footman.order(game, 851993, null));
		final CUnit enemy = game.createUnitSimple(FOOTMAN, 1, 200, 300, 180);
		assertTrue(enemy.order(game, 851993, null));
		// Both units hold, so neither walks; this loop runs until the first hit lands.
		while (enemy.getLife() == 420) {
			game.update();
		}
		// The next swing starts 27 steps after the last one and strikes 10 steps later.
		run(game, 20);
		// x 400 puts the enemy 300 away, out of the 122 reach, and the held footman must stay at x
		// 100 rather than chase.
		enemy.setX(400);
		run(game, 20);
		assertEquals(100, footman.getX(), 0.001f);
	}

	@Test
	public void aUnitJustMadeStandsAttacksWhatItMayStrikeAndStruckFromAfarStrikesBackWithItsIdleAllies() {
		CSimulation game = game();
		// Made without an order, it stands; of the ward and the enemy near it, its weapon may strike
		// only the enemy.
		final CUnit footman = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		// A unit made without an order starts in its stop behavior.
		assertSame(footman.getStopBehavior(), footman.getCurrentBehavior());
		// The ward is 150 away and the enemy 300, both within the acquire range of 500.
		game.createUnitSimple(WARD, 1, 250, 300, 0);
		final CUnit enemy = game.createUnitSimple(FOOTMAN, 1, 400, 300, 180);
		run(game, 12);
		assertSame(enemy, footman.getAttackBehavior().getTarget());

		// An archer shoots a standing unit from beyond its acquisition range: it strikes back, and its
		// idle ally near it comes to help.
		game = game();
		// The guard and its ally belong to player 2 and stand 150 apart. The archer of player 3 is
		// 700 from the guard, so it must close to 600 before firing, which is still beyond the
		// guard's acquire of 500.
		final CUnit guard = game.createUnitSimple(FOOTMAN, 2, 100, 700, 0);
		final CUnit ally = game.createUnitSimple(FOOTMAN, 2, 100, 850, 0);
		final CUnit archer = game.createUnitSimple(ARCHER, 3, 800, 700, 180);
		// The order id is the one the first test reads while its footman strikes, with the guard
		// given as target.
		assertTrue(archer.order(game, 851983, guard));
		run(game, 60);
		// 60 steps, three seconds, cover the archer's walk, its launch and the missile's flight.
		assertTrue(guard.getLife() < 420);
		assertSame(archer, guard.getAttackBehavior().getTarget());
		// The ally was never hit, so its target can only come from the guard's call for help.
		assertSame(archer, ally.getAttackBehavior().getTarget());
	}
}
