/*
 * Builds a two-player simulation from hand-made unit rows: a splash attacker cata and a bounce
 * attacker glai that start from the same weapon fields, plus a dumy row used for targets. strike
 * creates an attacker for player 0 at the origin, orders it at a target and steps the game forty
 * times. The test then reads each dummy's life. Each phase builds a fresh game, so damage from the
 * splash phase can't carry over into the bounce phase.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

/** Splash and bounce weapons hit more than their target, as the weapon data says. */
public class MissileAttacksTest {
	/**
	 * Fields come in name/value pairs, so an odd number of strings would throw on the last name,
	 * which has no value to read.
	 */
	private static void row(final DataTable table, final String id, final String... fields) {
		final Element element = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			element.setField(fields[i], fields[i + 1]);
		}
		table.put(id, element);
	}

	private static CSimulation game() {
		final DataTable units = new DataTable(null);
		// Weapon fields shared by both attacker rows. The assertions show a direct hit costing 100
		// life, matching dmgplus1, and rangeN1 600 reaches targets standing 400 or 250 from the
		// origin.
		final String[] weapon = { "HP", "500", "collision", "8", "weapsOn", "1", "dmgplus1", "100", "rangeN1", "600",
				"cool1", "10", "dmgpt1", "0.1", "Missilespeed", "1000", "MissileHoming", "1", "targs1",
				"ground,enemies" };
		// Splash trace: the dummies 40, 100 and 140 from the target fall within Farea1 50, Harea1
		// 100 and Qarea1 150. They lose 100, 50 × ... that is, 100 × 0.5 = 50 and 100 × 0.25 = 25,
		// while the one 300 away loses nothing.
		row(units, "cata", concat(weapon, "weapTp1", "msplash", "Farea1", "50", "Harea1", "100", "Qarea1", "150",
				"Hfact1", "0.5", "Qfact1", "0.25", "splashTargs1", "ground,enemies"));
		// Bounce trace: targCount1 3 with damageLoss1 0.5 gives hits of 100, 50 and 25, and a
		// fourth unit is left untouched.
		row(units, "glai", concat(weapon, "weapTp1", "mbounce", "targCount1", "3", "damageLoss1", "0.5"));
		// Dummies carry 1000 HP, so every loss reads directly as 1000 minus the unit's life.
		row(units, "dumy", "HP", "1000", "collision", "8");
		return new CSimulation(new War3MapConfig(2), units, new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
	}

	/**
	 * Copies first into a longer array and appends second after it. Neither input is changed.
	 */
	private static String[] concat(final String[] first, final String... second) {
		final String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	private static CUnit dummy(final CSimulation game, final int player, final float x, final float y) {
		return game.createUnitSimple(War3ID.fromString("dumy"), player, x, y, 0);
	}

	private static void strike(final CSimulation game, final String attackerType, final CUnit target) {
		// The attacker always belongs to player 0 and stands at the origin, while the targets
		// belong to player 1.
		final CUnit attacker = game.createUnitSimple(War3ID.fromString(attackerType), 0, 0, 0, 0);
		// order returns whether the order was taken; the test fails at once if it was refused.
		assertTrue(attacker.order(game, 851983, target));
		// A fixed count of steps; the assertions depend on every missile and bounce having landed
		// within it.
		for (int i = 0; i < 40; i++) {
			game.update();
		}
	}

	@Test
	public void splashHurtsTheUnitsAroundItsTargetAndABounceTheNextOnes() {
		CSimulation game = game();
		final CUnit target = dummy(game, 1, 400, 0);
		final CUnit full = dummy(game, 1, 440, 0);
		final CUnit medium = dummy(game, 1, 500, 0);
		final CUnit small = dummy(game, 1, 540, 0);
		final CUnit far = dummy(game, 1, 700, 0);
		// The ally belongs to player 0, the attacker's own player, and stands within the full
		// splash area. It keeps its life because splashTargs1 names only enemies.
		final CUnit ally = dummy(game, 0, 420, 20);
		strike(game, "cata", target);
		assertEquals(900, target.getLife(), 0.01f);
		assertEquals(900, full.getLife(), 0.01f);
		assertEquals(950, medium.getLife(), 0.01f);
		assertEquals(975, small.getLife(), 0.01f);
		// far stands 300 from the target, beyond Qarea1 150.
		assertEquals(1000, far.getLife(), 0.01f);
		assertEquals(1000, ally.getLife(), 0.01f);

		// The glaive hits three units, each bounce to the nearest one not hit yet, losing half.
		game = game();
		final CUnit first = dummy(game, 1, 250, 0);
		final CUnit second = dummy(game, 1, 350, 0);
		final CUnit third = dummy(game, 1, 450, 0);
		final CUnit fourth = dummy(game, 1, 550, 0);
		strike(game, "glai", first);
		assertEquals(900, first.getLife(), 0.01f);
		assertEquals(950, second.getLife(), 0.01f);
		assertEquals(975, third.getLife(), 0.01f);
		// The fourth unit is untouched because targCount1 ends the chain after three hits.
		assertEquals(1000, fourth.getLife(), 0.01f);
	}
}
