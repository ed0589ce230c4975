/*
 * Builds a small simulation from rows held in memory and steps it turn by turn with game.update to
 * check the ability-builder pieces. These are a morph behaviour and a delayed transformation back,
 * a delayed timer over a list of actions, a mana-watching timer, a timed area effect inside a
 * group effect, and buffs that keep ticking on a paused unit. Each test makes its own simulation,
 * so no state carries over between tests. The timings below all fit 20 turns to a second.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior.CBehaviorFinishTransformation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.buff.CPausedTickingBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABAction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABLocalStoreKeys;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.effects.ABGroupEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.effects.ABTerrainEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.ABTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.DelayInstantTransformationTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.DelayTimerTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer.ManaDepletedCheckTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponent;

public class AbilityBuilderTest {
	private static final War3ID GROUND = War3ID.fromString("hwal");
	private static final War3ID FLYER = War3ID.fromString("hfly");

	/** A walker with mana and no weapons, and its flying form, twice as tough, with a weapon. */
	private static CSimulation game() {
		// The two rows differ in life, mana, speed, movement type and weapon, which is exactly
		// what the transformation checks read; abilities, items and Misc stay empty.
		final DataTable units = new DataTable(null);
		row(units, "hwal", "HP", "400", "manaN", "100", "mana0", "100", "spd", "270", "movetp", "foot");
		row(units, "hfly", "HP", "800", "manaN", "200", "spd", "300", "movetp", "fly", "moveHeight", "200",
				"weapsOn", "1", "dmgplus1", "10", "rangeN1", "300", "cool1", "1");
		return new CSimulation(new War3MapConfig(2), units, new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
	}

	/**
	 * Takes fields as name/value pairs in order, so their count must be even.
	 */
	private static void row(final DataTable table, final String id, final String... fields) {
		final Element row = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			row.setField(fields[i], fields[i + 1]);
		}
		table.put(id, row);
	}

	/**
	 * Advances a whole number of turns; 20 turns is one second of game time.
	 */
	private static void run(final CSimulation game, final int turns) {
		for (int i = 0; i < turns; i++) {
			game.update();
		}
	}

	@Test
	public void aMorphSwapsTheTypeAfterItsTimeAndADelayedInstantTransformationTurnsItBack() {
		final CSimulation game = game();
		final CUnit unit = game.createUnitSimple(GROUND, 0, 100, 100, 0);
		// The morph has a time of 1, or 20 turns: after 10 it is still the walker at a fly height
		// of 100, and after 21 the swap has happened.
		final CBehaviorFinishTransformation morph = new CBehaviorFinishTransformation(unit, 852000, FLYER, 1);
		unit.beginBehavior(game, morph);
		run(game, 10);
		assertSame(morph, unit.getCurrentBehavior());
		assertEquals(GROUND, unit.getTypeId());
		assertEquals(100, unit.getFlyHeight(), 0.01f);
		run(game, 11);
		// The swap takes life, move height and weapon from the flyer row, then returns the unit to
		// its stop behaviour.
		assertEquals(FLYER, unit.getTypeId());
		assertEquals(800, unit.getLife(), 0.01f);
		assertEquals(200, unit.getFlyHeight(), 0.01f);
		assertNotNull(unit.getAttackBehavior());
		assertSame(unit.getStopBehavior(), unit.getCurrentBehavior());
		// Two seconds is 40 turns: after 39 it is still the flyer; at 40 it is the walker again,
		// grounded and without an attack behaviour, since the walker row has no weapon.
		new DelayInstantTransformationTimer(unit, GROUND, 2).start(game);
		run(game, 39);
		assertEquals(FLYER, unit.getTypeId());
		run(game, 1);
		assertEquals(GROUND, unit.getTypeId());
		assertEquals(0, unit.getFlyHeight(), 0.01f);
		assertNull(unit.getAttackBehavior());
	}

	@Test
	public void aDelayedTimerRunsItsActionsAfterBothTimesAndAFailingActionSkipsTheRest() {
		final CSimulation game = game();
		final CUnit unit = game.createUnitSimple(GROUND, 0, 100, 100, 0);
		final List<Integer> ran = new ArrayList<>();
		// Records the game tick each time it runs, so the list shows both when and how often the
		// timer's actions fired.
		final ABAction record = (g, caster, store, castId) -> ran.add(g.getGameTurnTick());
		final ABAction fail = (g, caster, store, castId) -> {
			throw new IllegalStateException("broken action");
		};
		// The failing action sits between two recorders; only one tick is recorded, so the
		// exception ends the run before the second recorder.
		final ABTimer timer = new ABTimer("A000", unit, new HashMap<>(), Arrays.asList(record, fail, record), 1);
		timer.setTimeoutTime(0.5f);
		// The delay of 1 plus the timeout of 0.5 makes 1.5 seconds, or 30 turns: nothing after 29
		// turns, then one run recorded at tick 30.
		new DelayTimerTimer(timer, 1).start(game);
		run(game, 29);
		assertTrue(ran.isEmpty());
		run(game, 5);
		assertEquals(Collections.singletonList(30), ran);
	}

	@Test
	public void theManaCheckTurnsAToggledAbilityOffOnceWhenTheManaRunsLow() {
		final CSimulation game = game();
		final CUnit unit = game.createUnitSimple(GROUND, 0, 100, 100, 0);
		final Map<String, Object> store = new HashMap<>();
		store.put("on", 0);
		// Counts runs of the off action in the store that the timer passes to each action.
		final ABAction off = (g, caster, s, castId) -> s.put("on", ((Integer) s.get("on")) + 1);
		final ManaDepletedCheckTimer check = new ManaDepletedCheckTimer("A001", unit, store,
				Collections.singletonList(off), 1, 10);
		check.start(game);
		// At the starting mana the check never fires; after the mana is set to 9 it fires exactly
		// once, and the timer is then no longer running.
		run(game, 20);
		assertEquals(0, store.get("on"));
		unit.setMana(9);
		run(game, 20);
		assertEquals(1, store.get("on"));
		assertFalse(check.isRunning());
	}

	@Test
	public void aTerrainEffectActsOnTheUnitsInItsAreaEachIntervalUntilItsGroupIsDone() {
		final CSimulation game = game();
		final CUnit inside = game.createUnitSimple(GROUND, 0, 100, 100, 0);
		final CUnit outside = game.createUnitSimple(GROUND, 0, 600, 100, 0);
		final Map<CUnit, Integer> hits = new HashMap<>();
		// Counts hits per unit, read from the store under ABLocalStoreKeys.ENUMUNIT, which the
		// effect sets for each unit it acts on.
		final ABAction hit = (g, caster, store, castId) -> hits.merge((CUnit) store.get(ABLocalStoreKeys.ENUMUNIT), 1,
				Integer::sum);
		final boolean[] artRemoved = new boolean[1];
		// Flags its removal, so the test can see that the effect took down its art when it ended.
		final SimulationRenderComponent art = () -> artRemoved[0] = true;
		// Placed at the inside unit's spot; the outside unit is 500 away along x. Within 25 turns
		// the inside unit is hit twice, then the effect ends and the group leaves the projectile
		// list empty.
		final CEffect area = new ABTerrainEffect(100, 100, 150, 1, 0.5f, "A002", inside, new HashMap<>(),
				Collections.singletonList(hit), 1, art);
		game.getProjectiles().add(new ABGroupEffect(Collections.singletonList(area)));
		run(game, 25);
		assertEquals(Integer.valueOf(2), hits.get(inside));
		assertFalse(hits.containsKey(outside));
		assertTrue(artRemoved[0]);
		assertTrue(game.getProjectiles().isEmpty());
	}

	/** A buff that lasts a second and does nothing else. */
	private static class Timed extends CBuffTimed {
		Timed() {
			// A duration of 1 second is 20 turns; the two type ids are both GROUND and the test
			// never reads them.
			super(0, GROUND, GROUND, 1);
		}

		@Override
		protected void onBuffAdd(final CSimulation game, final CUnit unit) {
		}

		@Override
		protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		}

		@Override
		public boolean isTimedLifeBar() {
			return false;
		}
	}

	/**
	 * Differs from Timed only by the CPausedTickingBuff marker, which decides whether a buff still
	 * ticks while its unit is paused.
	 */
	private static class PausedTicking extends Timed implements CPausedTickingBuff {
	}

	@Test
	public void aPausedUnitTicksOnlyItsPausedTickingBuffs() {
		final CSimulation game = game();
		final CUnit unit = game.createUnitSimple(GROUND, 0, 100, 100, 0);
		final Timed held = new Timed();
		final Timed ticking = new PausedTicking();
		unit.add(game, held);
		unit.add(game, ticking);
		unit.setPaused(true);
		// 30 turns outlast the one second both buffs have, yet only the marked buff expires and is
		// removed; the other is held while the unit is paused.
		run(game, 30);
		assertTrue(unit.getAbilities().contains(held));
		assertFalse(unit.getAbilities().contains(ticking));
	}
}
