/*
 * Builds a two-player simulation whose altar type revives heroes, trains footmen, researches
 * plating and upgrades into a keep, along with a farm type and gameplay constants for revive,
 * upgrade and refund rules. Each test creates units, gives the player resources and orders the
 * altar. It then advances time with run at 20 updates a second and reads gold, lumber, food, unit
 * count, armor or fired trigger events. The fixture is rebuilt for every test, so no state passes
 * between them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/** A building's production queue by the gameplay constants' rules, and its trigger events. */
public class ProductionQueueTest {
	/**
	 * Pairs alternating field names and values into one element and stores it in the table under
	 * id.
	 */
	private static void row(final DataTable table, final String id, final String... fields) {
		final Element element = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			element.setField(fields[i], fields[i + 1]);
		}
		table.put(id, element);
	}

	/**
	 * An altar that revives heroes, trains footmen, making food for one footman, and researches their
	 * plating (2 armor a level); a farm.
	 */
	private static CSimulation game() {
		final DataTable units = new DataTable(null);
		row(units, "Hpal", "HP", "500", "goldcost", "400", "lumbercost", "100", "bldtm", "10", "collision", "16");
		// The altar makes 3 food, enough for one footman using 2 but not two. Its 100 gold is what
		// the 150-gold keep upgrade is priced against.
		row(units, "halt", "HP", "1000", "isbldg", "1", "collision", "48", "abilList", "Arev,Aque", "Trains", "hfoo",
				"Researches", "Rhar", "fmade", "3", "goldcost", "100", "Upgrade", "hkee");
		row(units, "hkee", "HP", "2000", "isbldg", "1", "collision", "48", "bldtm", "3", "goldcost", "150");
		row(units, "hfoo", "HP", "420", "goldcost", "100", "bldtm", "2", "fused", "2", "collision", "16", "def", "2",
				"upgrades", "Rhar");
		// A farm adds 6 food, raising the player's total to 9.
		row(units, "hhou", "HP", "500", "isbldg", "1", "collision", "48", "fmade", "6");
		final DataTable abilities = new DataTable(null);
		row(abilities, "Arev", "code", "Arev");
		row(abilities, "Aque", "code", "Aque");
		final DataTable misc = new DataTable(null);
		// With XP 200 the hero is level 2, refund rates of 1 give back the whole price, and
		// RelativeUpgradeCost 1 charges an upgrade the difference of the two types' gold costs.
		row(misc, "Misc", "MaxHeroLevel", "10", "NeedHeroXP", "200", "NeedHeroXPFormulaA", "1",
				"NeedHeroXPFormulaB", "100", "ReviveBaseFactor", "0.4", "ReviveLevelFactor", "0.1", "ReviveMaxFactor",
				"4", "HeroMaxReviveCostGold", "700", "ReviveBaseLumberFactor", "0.5", "ReviveTimeFactor", "0.65",
				"ReviveMaxTimeFactor", "2", "ReviveRefundRate", "1", "RelativeUpgradeCost", "1", "UpgradeRefundRate", "1");
		final DataTable upgrades = new DataTable(null);
		// Level 1 adds 2 armor to units that list Rhar, taking a footman from def 2 to 4; it costs
		// 100 gold and takes 3 s.
		row(upgrades, "Rhar", "maxlevel", "2", "goldbase", "100", "timebase", "3", "effect1", "rarm", "base1", "2",
				"mod1", "2");
		return new CSimulation(new War3MapConfig(2), units, abilities, new DataTable(null), new DataTable(null),
				upgrades, misc.get("Misc"), null, null, null);
	}

	private static void run(final CSimulation game, final int turns) {
		for (int i = 0; i < turns; i++) {
			game.update();
		}
	}

	@Test
	public void aHeroIsRevivedForThePriceAndTimeOfItsLevel() {
		final CSimulation game = game();
		final CPlayer player = game.getPlayer(0);
		final CUnit hero = game.createUnitSimple(War3ID.fromString("Hpal"), 0, 0, 0, 0);
		final CUnit altar = game.createUnitSimple(War3ID.fromString("halt"), 0, 300, 300, 0);
		// XP equal to NeedHeroXP puts the hero at level 2, the level the revive cost and time
		// below are scaled by.
		hero.getHeroData().setXpQuiet(game, hero, 200);
		hero.kill(game);
		player.setGold(1000);
		player.setLumber(100);
		// Level 2: 400 gold times (0.4 + 0.1), 100 lumber times 0.5; taken back whole on cancel.
		assertTrue(altar.order(game, hero.getHandleId(), null));
		assertEquals(800, player.getGold());
		assertEquals(50, player.getLumber());
		// The player's cancel command takes the first slot out.
		new CPlayerUnitOrderExecutor(game, 0).unitCancelTrainingItem(altar.getHandleId(), 0);
		assertEquals(1000, player.getGold());
		assertTrue(altar.order(game, hero.getHandleId(), null));
		// 10 s of build time times level 2 times 0.65: 13 s, 260 steps.
		run(game, 255);
		assertTrue(hero.isDead());
		run(game, 10);
		assertFalse(hero.isDead());
	}

	@Test
	public void anUpgradeCostsOnlyWhatTheNewTypeCostsMore() {
		final CSimulation game = game();
		final CPlayer player = game.getPlayer(0);
		final CUnit altar = game.createUnitSimple(War3ID.fromString("halt"), 0, 300, 300, 0);
		player.setGold(50);
		// The keep costs 150 against the altar's 100, so exactly the 50 gold on hand is taken.
		assertTrue(altar.order(game, War3ID.fromString("hkee").getValue(), null));
		assertEquals(0, player.getGold());
		// UpgradeRefundRate 1 returns all 50 on cancel, and the altar stays its own type.
		altar.order(game, CAbilityQueue.ORDER_CANCEL, null);
		assertFalse(altar.isUpgrading());
		assertEquals(50, player.getGold());
	}

	@Test
	public void aFootmanWaitingForFoodStartsWhenAFarmIsBuilt() {
		final CSimulation game = game();
		final CPlayer player = game.getPlayer(0);
		final CUnit altar = game.createUnitSimple(War3ID.fromString("halt"), 0, 300, 300, 0);
		final int footman = War3ID.fromString("hfoo").getValue();
		// Holds the trigger threads; runThreads is called on it before fired is read.
		final GlobalScope globalScope = new GlobalScope();
		final List<JassGameEventsWar3> fired = new ArrayList<>();
		for (final JassGameEventsWar3 eventType : new JassGameEventsWar3[] {
				JassGameEventsWar3.EVENT_PLAYER_UNIT_TRAIN_START, JassGameEventsWar3.EVENT_PLAYER_UNIT_TRAIN_FINISH }) {
			final Trigger trigger = new Trigger();
			// The condition serves only to record which event reached the trigger; fired.add
			// returns true.
			trigger.addCondition((scope, triggerScope) -> fired.add(eventType));
			player.addEvent(new CPlayerEvent(globalScope, player, trigger, eventType, null));
		}
		// Enough gold for both footmen, so only food can hold the second back.
		player.setGold(200);
		assertTrue(altar.order(game, footman, null));
		assertTrue(altar.order(game, footman, null));
		// 300 updates are 15 seconds, far past the first footman's 2-second build.
		run(game, 300);
		globalScope.runThreads();
		// The second needs 2 more food than the 3 the altar makes: it waits, unpaid and not started.
		assertEquals(2, game.getUnits().size());
		assertEquals(2, player.getFoodUsed());
		assertEquals("[EVENT_PLAYER_UNIT_TRAIN_START, EVENT_PLAYER_UNIT_TRAIN_FINISH]", fired.toString());
		// Food reaches 9, so the waiting footman starts and its 2 food is counted at once.
		game.createUnitSimple(War3ID.fromString("hhou"), 0, 600, 600, 0);
		assertEquals(4, player.getFoodUsed());
		// 41 updates cover its 40-update build.
		run(game, 41);
		globalScope.runThreads();
		// Altar, farm and two footmen; the second footman adds its own start and finish events.
		assertEquals(4, game.getUnits().size());
		assertEquals(4, fired.size());
	}

	@Test
	public void cancellingAFootmanThatWaitsForFoodGivesNoFoodBack() {
		final CSimulation game = game();
		final CPlayer player = game.getPlayer(0);
		final CUnit altar = game.createUnitSimple(War3ID.fromString("halt"), 0, 300, 300, 0);
		final War3ID footman = War3ID.fromString("hfoo");
		// Two footmen use 4 food of the altar's 3: a third waits for food, and is cancelled.
		game.createUnitSimple(footman, 0, 0, 0, 0);
		game.createUnitSimple(footman, 0, 0, 100, 0);
		player.setGold(100);
		assertTrue(altar.order(game, footman.getValue(), null));
		new CPlayerUnitOrderExecutor(game, 0).unitCancelTrainingItem(altar.getHandleId(), 0);
		// Food stays at the two existing footmen's 4, since the waiting one never took any.
		assertEquals(4, player.getFoodUsed());
	}

	@Test
	public void aBuildingTrainsInTurnItsResearchChangesThePlayersUnitsAndUpgradingDisablesTheRest() {
		final CSimulation game = game();
		final CPlayer player = game.getPlayer(0);
		final CUnit altar = game.createUnitSimple(War3ID.fromString("halt"), 0, 300, 300, 0);
		// 9 food in all, room for both footmen.
		game.createUnitSimple(War3ID.fromString("hhou"), 0, 600, 600, 0);
		player.setGold(1000);
		// Two footmen, one after the other, two seconds each.
		final War3ID footman = War3ID.fromString("hfoo");
		assertTrue(altar.order(game, footman.getValue(), null));
		assertTrue(altar.order(game, footman.getValue(), null));
		// Each 2-second footman needs 40 updates, so 45 finish the first while the second still
		// trains.
		run(game, 45);
		assertEquals(3, game.getUnits().size());
		run(game, 45);
		assertEquals(4, game.getUnits().size());
		// The plating's first level, three seconds on, gives the player's footmen 2 armor more.
		final War3ID plating = War3ID.fromString("Rhar");
		assertTrue(altar.order(game, plating.getValue(), null));
		// 65 updates cover the research's 60.
		run(game, 65);
		assertEquals(1, player.getTechtreeUnlocked(plating));
		// Index 2 is the first footman trained, after the altar and farm; already on the field, it
		// gets the armor too.
		assertEquals(4, game.getUnits().get(2).getDefense(), 0.001f);
		assertEquals(4, game.createUnitSimple(footman, 0, 0, 0, 0).getDefense(), 0.001f);
		// While it turns into a keep, the altar's queue is disabled.
		final CAbilityQueue queue = altar.getFirstAbilityOfType(CAbilityQueue.class);
		assertTrue(altar.order(game, War3ID.fromString("hkee").getValue(), null));
		assertTrue(queue.isDisabled());
		// The keep's 3-second build is 60 updates, so after 65 the upgrade is done and the queue
		// works again.
		run(game, 65);
		assertFalse(altar.isUpgrading());
		assertFalse(queue.isDisabled());
	}
}
