/*
 * Launches a collision projectile from a caster at (100, 300) toward the point (900, 300), across
 * three player 1 footmen at x 300, 500 and 700. Every unit the projectile reports through onHit is
 * recorded. The listener accepts every target and ignores its other callbacks, so the hit list
 * shows only the projectile's own collision and hit-limit behavior. After thirty steps the
 * projectile must be gone from the game. The test compares the hits with no limit against the hits
 * with a limit of one.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

public class CCollisionProjectileTest {
	/**
	 * Type id of the only unit row this game knows, used for the caster and the targets alike.
	 */
	private static final War3ID FOOTMAN = War3ID.fromString("hfoo");

	private static CSimulation game() {
		final DataTable units = new DataTable(null);
		// The row sets only HP and a collision of 16; the projectile finds its hits against these
		// units.
		final Element footman = new Element("hfoo", units);
		footman.setField("HP", "420");
		footman.setField("collision", "16");
		units.put("hfoo", footman);
		return new CSimulation(new War3MapConfig(2), units, new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
	}

	/** Launches a wave along a row of three units and returns what it hit, in order. */
	private static List<CWidget> wave(final int maxHits) {
		final CSimulation game = game();
		// The caster is player 0 and stands on the launch point; the three units in the row belong
		// to player 1.
		final CUnit caster = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		for (int x = 300; x <= 700; x += 200) {
			game.createUnitSimple(FOOTMAN, 1, x, 300, 0);
		}
		final List<CWidget> hits = new ArrayList<>();
		// Launched from the caster's own point toward (900, 300), with maxHits passed through.
		// wave(0) collecting all three units shows that 0 means no limit.
		game.createCollisionProjectile(caster, War3ID.fromString("ANst"), 100, 300, 0, 1000f, false,
				new AbilityPointTarget(900, 300), maxHits, 1, 50, 50, 0.05f, new CAbilityCollisionProjectileListener() {
					@Override
					public void onLaunch(final CSimulation simulation, final CProjectile projectile,
							final AbilityTarget target) {
					}

					@Override
					public void onHit(final CSimulation simulation, final CProjectile projectile,
							final AbilityTarget target) {
						// Every target here is a unit, so the cast holds. The list order is the
						// order in which hits were reported.
						hits.add((CWidget) target);
					}

					@Override
					public boolean canHitTarget(final CSimulation simulation, final CWidget target) {
						// Accepting every widget leaves all filtering of hits to the projectile
						// itself.
						return true;
					}

					@Override
					public void onPreHits(final CSimulation simulation, final CProjectile projectile,
							final AbilityPointTarget point) {
					}

					@Override
					public void setCurrentLocation(final AbilityPointTarget currentLocation) {
					}

					@Override
					public void setUnitTargets(final int unitTargets) {
					}

					@Override
					public void setDestructableTargets(final int destructableTargets) {
					}
				}, false);
		// Thirty steps must carry the wave past x 700 and end it. The isEmpty check fails if the
		// wave is still flying.
		for (int i = 0; i < 30; i++) {
			game.update();
		}
		assertTrue(game.getProjectiles().isEmpty());
		return hits;
	}

	@Test
	public void aWaveHitsEachUnitOnItsWayOnceAndStopsAtItsMostHits() {
		// With no limit, each unit is hit once: first the nearest at 300, last the one at 700.
		final List<CWidget> all = wave(0);
		assertEquals(3, all.size());
		assertEquals(300, all.get(0).getX(), 0.001f);
		assertEquals(700, all.get(2).getX(), 0.001f);
		// A limit of one ends the wave at its first hit, so only the unit at x 300 appears.
		final List<CWidget> first = wave(1);
		assertEquals(1, first.size());
		assertEquals(300, first.get(0).getX(), 0.001f);
	}
}
