/*
 * Checks worker behavior by building a three-player simulation from hand-filled unit, ability,
 * upgrade and constant tables, creating units directly, giving them orders and advancing whole
 * turns with update. Each test reads results only through public state: gold and lumber, scores,
 * unit life, hidden and invulnerable flags, current behavior and order, and the unit list. Timing
 * asserts rely on 20 turns a second and a walking speed of 270, 13.5 units a turn. Changing a
 * speed, build time, cost or collision size in game() therefore shifts the turn counts and amounts
 * the tests expect.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CComputerWorkers;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.AbstractCAbilityRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityBuildInProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityQueue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityRally;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.harvest.CBehaviorHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerState;

/** Workers harvesting, building and repairing, through the simulation's own steps. */
public class WorkersTest {
	/**
	 * Fields must come in pairs, each key followed by its value; the row is stored under id so
	 * later lookups by that id find it.
	 */
	private static void row(final DataTable table, final String id, final String... fields) {
		final Element element = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			element.setField(fields[i], fields[i + 1]);
		}
		table.put(id, element);
	}

	/**
	 * A human worker that mines 10 gold a load and builds farms and granaries, a gold mine of 25
	 * gold, a hall that takes gold in and trains the worker, and an orc worker that repairs, for
	 * three players; the game's constants have the fields given besides.
	 */
	private static CSimulation game(final String... constants) {
		final DataTable units = new DataTable(null);
		// The worker costs 75 gold, takes 2 s (40 turns) to train and uses 1 food; its abilities
		// are the Ahar, AHbu and Ahrp rows defined below.
		row(units, "hpea", "HP", "220", "spd", "270", "collision", "16", "movetp", "foot", "type", "peon",
				"abilList", "Ahar,AHbu,Ahrp", "Builds", "hhou,hgra", "bldtm", "2", "goldcost", "75",
				"fused", "1");
		row(units, "opeo", "HP", "250", "spd", "270", "collision", "16", "movetp", "foot", "type", "peon",
				"abilList", "Arep,AObu", "Builds", "hhou");
		// The farm costs 80 gold and 20 lumber, takes 10 s to build, makes 6 food, and repairs for
		// 80 gold and 20 lumber over 10 s.
		row(units, "hhou", "HP", "500", "collision", "48", "isbldg", "1", "bldtm", "10", "goldcost", "80",
				"lumbercost", "20", "goldRep", "80", "lumberRep", "20", "reptm", "10", "fmade", "6");
		row(units, "hgra", "HP", "500", "collision", "48", "isbldg", "1", "bldtm", "10", "fmade", "7");
		row(units, "ngol", "HP", "2000", "collision", "48", "isbldg", "1", "abilList", "Agld");
		// The hall trains hpea, researches Rhar and upgrades to hkee; fmade 1 gives food for a
		// single trained worker.
		row(units, "htow", "HP", "1500", "collision", "48", "isbldg", "1", "abilList", "Artn,Aque", "Trains", "hpea", "Researches", "Rhar", "fmade", "1",
				"Upgrade", "hkee");
		row(units, "uaco", "HP", "220", "spd", "270", "collision", "16", "movetp", "foot", "abilList", "Aaha");
		// ugol carries Abgm, whose DataA1 of 5 is the gold paid each interval in the haunted mine
		// test.
		row(units, "ugol", "HP", "800", "collision", "48", "isbldg", "1", "abilList", "Abgm");
		row(units, "hkee", "HP", "2000", "collision", "48", "isbldg", "1", "bldtm", "3", "goldcost", "50");
		final DataTable abilities = new DataTable(null);
		row(abilities, "Ahar", "code", "Ahar", "DataA1", "1", "DataB1", "10", "DataC1", "10");
		// Agld's DataA1 of 25 is the gold in a new mine, matching mine.getGold() before any trip.
		row(abilities, "Agld", "code", "Agld", "DataA1", "25", "DataB1", "1", "DataC1", "1");
		row(abilities, "Artn", "code", "Artn", "DataA1", "1", "DataB1", "1");
		row(abilities, "AHbu", "code", "AHbu");
		row(abilities, "Ahrp", "code", "Ahrp", "DataA1", "0.5", "DataB1", "1", "DataC1", "0.6", "DataD1", "0.6");
		row(abilities, "Arep", "code", "Arep", "DataA1", "0.5", "DataB1", "1");
		row(abilities, "Aque", "code", "Aque");
		row(abilities, "Aaha", "code", "Aaha");
		row(abilities, "Abgm", "code", "Abgm", "DataA1", "5", "DataB1", "1", "DataC1", "1", "DataD1", "100");
		row(abilities, "AObu", "code", "AObu");
		final DataTable misc = new DataTable(null);
		// ConstructionRefundRate 0.75 gives back three quarters of a cancelled structure's cost,
		// and TrainRefundRate 1 gives back all of a cancelled training.
		row(misc, "Misc", "ConstructionRefundRate", "0.75", "TrainRefundRate", "1");
		// Extra constants are set after these defaults, so a test may also override either refund
		// rate by name.
		for (int i = 0; i < constants.length; i += 2) {
			misc.get("Misc").setField(constants[i], constants[i + 1]);
		}
		final DataTable upgrades = new DataTable(null);
		// Level 1 costs goldbase 100 and takes 1 s; level 2 adds goldmod 50 and timemod 1 s, so it
		// costs 150 and takes 2 s; maxlevel 2 allows no level 3.
		row(upgrades, "Rhar", "goldbase", "100", "goldmod", "50", "timebase", "1", "timemod", "1", "maxlevel", "2");
		// War3MapConfig(3) gives the three players that the tax tests share gold between.
		return new CSimulation(new War3MapConfig(3), units, abilities, new DataTable(null), new DataTable(null),
				upgrades, misc.get("Misc"), null, null, null);
	}

	private static void run(final CSimulation game, final int turns) {
		for (int i = 0; i < turns; i++) {
			game.update();
		}
	}

	@Test
	public void aWorkerCarriesGoldFromTheMineToTheHallUntilTheMineCollapses() {
		final CSimulation game = game();
		final CUnit worker = game.createUnitSimple(War3ID.fromString("hpea"), 0, 100, 100, 0);
		final CUnit mine = game.createUnitSimple(War3ID.fromString("ngol"), 0, 700, 100, 0);
		// The worker, the mine 600 units east of it and the hall 200 units north all belong to
		// player 0.
		game.createUnitSimple(War3ID.fromString("htow"), 0, 100, 300, 0);
		final CAbilityHarvest harvest = worker.getFirstAbilityOfType(CAbilityHarvest.class);
		// Nothing to bring back yet, and the hall is no resource.
		assertFalse(worker.order(game, CAbilityHarvest.ORDER_RETURN_RESOURCES, null));
		// A right click (the smart order) on the mine harvests it; it does not follow it.
		assertTrue(worker.order(game, CAbilityHarvest.ORDER_SMART, mine));
		// The smart order on a mine becomes a harvest, so the current behavior is a harvest
		// behavior rather than a follow.
		assertTrue(worker.getCurrentBehavior() instanceof CBehaviorHarvest);
		// 536 units at 13.5 a step (40 steps), then a second inside the mine: the worker comes out with a load.
		run(game, 45);
		// After 45 turns the worker is inside the mine and hidden; 20 turns later it has come out
		// with a full load of 10.
		assertTrue(worker.isHidden());
		run(game, 20);
		assertFalse(worker.isHidden());
		assertEquals(10, harvest.getCarriedResourceAmount());
		// The mine's 25 drops by exactly the load taken, and the player has nothing until the load
		// is delivered.
		assertEquals(15, mine.getGold());
		assertEquals(0, game.getPlayer(0).getGold());
		// Back at the hall the player gets the load, and the worker goes out again for the rest.
		run(game, 1000);
		// Three trips of 10, 10 and 5 empty the mine, the last taking only what was left.
		assertEquals(25, game.getPlayer(0).getGold());
		assertEquals(25, game.getPlayer(0).getScore(CPlayerScore.GOLD_MINED_TOTAL));
		// A mine with no gold left dies, and the worker ends empty-handed in its stop behavior.
		assertTrue(mine.isDead());
		assertEquals(0, harvest.getCarriedResourceAmount());
		assertSame(worker.getStopBehavior(), worker.getCurrentBehavior());
	}

	/**
	 * The gold that a worker brings back pays the upkeep of its player's food used, and half of the
	 * rest goes to the player that the tax rate names; the scores count both.
	 */
	@Test
	public void returnedGoldPaysTheUpkeepAndTheTaxRate() {
		// With these two constants each load pays 20% upkeep: 2 of 10 and 1 of 5.
		final CSimulation game = game("UpkeepUsage", "0", "UpkeepGoldTax", "0,0.2");
		final CPlayer player = game.getPlayer(0);
		final CUnit worker = game.createUnitSimple(War3ID.fromString("hpea"), 0, 100, 100, 0);
		final CUnit mine = game.createUnitSimple(War3ID.fromString("ngol"), 0, 700, 100, 0);
		game.createUnitSimple(War3ID.fromString("htow"), 0, 100, 300, 0);
		// Player 0 sends 50% of its gold income to player 1.
		player.setTaxRate(1, CPlayerState.RESOURCE_GOLD, 50);
		assertTrue(worker.order(game, CAbilityHarvest.ORDER_SMART, mine));
		// 1100 turns are enough for all three trips.
		run(game, 1100);
		// Loads of 10, 10 and 5 lose 2, 2 and 1 to upkeep, then half of what is left to the tax.
		assertEquals(10, player.getGold());
		assertEquals(10, game.getPlayer(1).getGold());
		assertEquals(25, player.getScore(CPlayerScore.GOLD_MINED_TOTAL));
		// GOLD_MINED_UPKEEP counts what was left after upkeep, 8 + 8 + 4 = 20, while
		// GOLD_MINED_TOTAL counts the full 25.
		assertEquals(20, player.getScore(CPlayerScore.GOLD_MINED_UPKEEP));
		assertEquals(5, player.getScore(CPlayerScore.GOLD_LOST_UPKEEP));
		// Half of 8, 8 and 4 goes to player 1: 4 + 4 + 2 = 10 lost to tax by player 0 and received
		// by player 1.
		assertEquals(10, player.getScore(CPlayerScore.GOLD_LOST_TAX));
		assertEquals(10, game.getPlayer(1).getScore(CPlayerScore.GOLD_RECEIVED));
	}

	/**
	 * Two tax rates of 60% take no more than what was brought in, in the order of the players: the
	 * second gets the rest, and the harvester keeps nothing and loses nothing.
	 */
	@Test
	public void taxSharesNeverTakeMoreThanWasBroughtIn() {
		final CSimulation game = game();
		final CPlayer player = game.getPlayer(0);
		final CUnit worker = game.createUnitSimple(War3ID.fromString("hpea"), 0, 100, 100, 0);
		final CUnit mine = game.createUnitSimple(War3ID.fromString("ngol"), 0, 700, 100, 0);
		game.createUnitSimple(War3ID.fromString("htow"), 0, 100, 300, 0);
		// Two rates of 60% add up to more than the whole load.
		player.setTaxRate(1, CPlayerState.RESOURCE_GOLD, 60);
		player.setTaxRate(2, CPlayerState.RESOURCE_GOLD, 60);
		assertTrue(worker.order(game, CAbilityHarvest.ORDER_SMART, mine));
		run(game, 1100);
		// Loads of 10, 10 and 5: 6, 6 and 3 to the first, 4, 4 and 2 to the second.
		assertEquals(0, player.getGold());
		// The second share is cut to what remains rather than refused: player 1 gets 6 + 6 + 3 =
		// 15, and player 2 gets 4 + 4 + 2 = 10.
		assertEquals(15, game.getPlayer(1).getGold());
		assertEquals(10, game.getPlayer(2).getGold());
	}

	@Test
	public void aMinerOnTheRingOfAHauntedMineGetsItsGoldEachInterval() {
		final CSimulation game = game();
		final CUnit mine = game.createUnitSimple(War3ID.fromString("ngol"), 0, 700, 100, 0);
		// The haunted mine is placed on the gold mine's exact spot and takes over its 25 gold.
		final CUnit haunted = game.createUnitSimple(War3ID.fromString("ugol"), 0, 700, 100, 0);
		final CUnit acolyte = game.createUnitSimple(War3ID.fromString("uaco"), 0, 100, 100, 0);
		final CUnit second = game.createUnitSimple(War3ID.fromString("uaco"), 0, 100, 150, 0);
		// The overlay hides the gold mine and hands out its gold.
		assertTrue(mine.isHidden());
		assertEquals(25, haunted.getGold());
		assertTrue(acolyte.order(game, CAbilityHarvest.ORDER_HARVEST, haunted));
		// Both acolytes accept the order, even though the overlay pays only one of them.
		assertTrue(second.order(game, CAbilityHarvest.ORDER_HARVEST, haunted));
		// 436 units to the ring at 13.5 a step, then 5 gold a second; the overlay serves one miner.
		run(game, 33 + 45);
		// 45 turns on the ring are 2.25 s, so two payouts of 5 have arrived: 10 gold, leaving 15.
		assertEquals(10, game.getPlayer(0).getGold());
		assertEquals(15, haunted.getGold());
		// Once the gold is gone the mine and its overlay collapse.
		run(game, 60);
		// Three more seconds bring the last three payouts of 5, emptying the 25.
		assertEquals(25, game.getPlayer(0).getGold());
		assertTrue(haunted.isDead());
		// With the mine gone the acolyte has nothing to harvest and stops.
		assertSame(acolyte.getStopBehavior(), acolyte.getCurrentBehavior());
	}

	@Test
	public void aHumanWorkerBuildsAFarmThatIsThenANormalUnit() {
		final CSimulation game = game();
		final CPlayer player = game.getPlayer(0);
		final CUnit worker = game.createUnitSimple(War3ID.fromString("hpea"), 0, 100, 100, 0);
		final int farm = War3ID.fromString("hhou").getValue();
		// Not without its cost.
		player.setGold(79);
		player.setLumber(20);
		assertFalse(worker.order(game, farm, new AbilityPointTarget(400, 100)));
		player.setGold(100);
		// With 100 gold the same order is accepted; the cost is paid when the farm is placed, not
		// at the order.
		assertTrue(worker.order(game, farm, new AbilityPointTarget(400, 100)));
		// The worker walks there (about 20 steps), pays and places the farm, then builds it.
		run(game, 30);
		// 100 − 80 = 20 gold and 20 − 20 = 0 lumber are left.
		assertEquals(20, player.getGold());
		assertEquals(0, player.getLumber());
		// The new structure is the last unit created, so it is read from the end of the unit list.
		final CUnit building = game.getUnits().get(game.getUnits().size() - 1);
		assertTrue(building.isConstructing());
		assertEquals(worker, building.getWorker());
		// A structure under construction starts with low life and gains it as it is built.
		assertTrue(building.getLife() < 100);
		// Ten seconds of build time are 200 steps.
		run(game, 200);
		assertFalse(building.isConstructing());
		assertNull(building.getFirstAbilityOfType(CAbilityBuildInProgress.class));
		assertNull(building.getWorker());
		// After the 10 s build it has its full 500 life, within 1.
		assertEquals(500, building.getLife(), 1);
		// Once it is built, the farm's fmade of 6 is the player's food cap.
		assertEquals(6, player.getFoodCap());
		// The score counts the structure built, the most food made and used.
		assertEquals(1, player.getScore(CPlayerScore.STRUCT_BUILT));
		assertEquals(6, player.getScore(CPlayerScore.FOOD_MAXPROD));
		// The worker's fused 1 is the 1 food used.
		assertEquals(1, player.getScore(CPlayerScore.FOOD_MAXUSED));
		assertSame(worker.getStopBehavior(), worker.getCurrentBehavior());
	}

	/** The most food made counts a structure once it is built, not when a worker starts it. */
	@Test
	public void theMostFoodMadeCountsAStructureOnceItIsBuilt() {
		final CSimulation game = game();
		final CPlayer player = game.getPlayer(0);
		final CUnit worker = game.createUnitSimple(War3ID.fromString("hpea"), 0, 100, 100, 0);
		// With a cap of 12 before the granary, the score starts from 12, not 0.
		player.setFoodCap(12);
		assertTrue(worker.order(game, War3ID.fromString("hgra").getValue(), new AbilityPointTarget(400, 100)));
		// The worker walks there (about 20 steps) and starts the granary, which makes 7 food once built.
		run(game, 30);
		// Unit 0 is the worker, so unit 1 is the granary being built.
		assertTrue(game.getUnits().get(1).isConstructing());
		// While it is being built the score still shows only the 12 already made.
		assertEquals(12, player.getScore(CPlayerScore.FOOD_MAXPROD));
		run(game, 200);
		// Once it is built its 7 is added: 12 + 7 = 19.
		assertEquals(19, player.getScore(CPlayerScore.FOOD_MAXPROD));
	}

	@Test
	public void anOrcWorkerWaitsInsideTheStructureUntilItIsBuilt() {
		final CSimulation game = game();
		// Exactly the farm's 80 gold and 20 lumber.
		game.getPlayer(0).setGold(80);
		game.getPlayer(0).setLumber(20);
		final CUnit worker = game.createUnitSimple(War3ID.fromString("opeo"), 0, 300, 100, 0);
		// The site is the worker's own spot, so it builds without walking.
		assertTrue(worker.order(game, War3ID.fromString("hhou").getValue(), new AbilityPointTarget(300, 100)));
		// Two turns are enough to place the structure with the worker inside it.
		run(game, 2);
		final CUnit building = game.getUnits().get(1);
		assertTrue(worker.isHidden());
		assertTrue(worker.isInvulnerable());
		// An order given meanwhile waits until the worker comes out.
		assertTrue(worker.order(game, 851986, new AbilityPointTarget(300, 0)));
		// The structure goes up by itself in its build time.
		run(game, 205);
		// After the 10 s build the worker comes out visible and vulnerable and carries out the
		// waiting move to y 0.
		assertFalse(building.isConstructing());
		assertFalse(worker.isHidden());
		assertFalse(worker.isInvulnerable());
		assertEquals(0, worker.getY(), 0.001f);
		assertSame(worker.getStopBehavior(), worker.getCurrentBehavior());
	}

	@Test
	public void aCancelledConstructionGivesBackItsShareAndLetsTheWorkerOut() {
		final CSimulation game = game();
		game.getPlayer(0).setGold(80);
		game.getPlayer(0).setLumber(20);
		final CUnit worker = game.createUnitSimple(War3ID.fromString("opeo"), 0, 300, 100, 0);
		worker.order(game, War3ID.fromString("hhou").getValue(), new AbilityPointTarget(300, 100));
		run(game, 2);
		final CUnit building = game.getUnits().get(1);
		// Order 851976 on the building under construction is accepted and kills it at once, before
		// any update.
		assertTrue(building.order(game, 851976, null));
		assertTrue(building.isDead());
		// At ConstructionRefundRate 0.75, 80 × 0.75 = 60 gold and 20 × 0.75 = 15 lumber come back.
		assertEquals(60, game.getPlayer(0).getGold());
		assertEquals(15, game.getPlayer(0).getLumber());
		// The worker comes out on the next update, not at the moment of the cancel.
		run(game, 1);
		assertFalse(worker.isHidden());
		assertSame(worker.getStopBehavior(), worker.getCurrentBehavior());
	}

	@Test
	public void aRepairRestoresLifeForPartOfTheCost() {
		final CSimulation game = game();
		final CPlayer player = game.getPlayer(0);
		final CUnit worker = game.createUnitSimple(War3ID.fromString("opeo"), 0, 100, 100, 0);
		// The farm is created complete and at full life, 200 units east of the worker.
		final CUnit building = game.createUnitSimple(War3ID.fromString("hhou"), 0, 300, 100, 0);
		// Nothing to repair on an undamaged farm.
		assertFalse(worker.order(game, AbstractCAbilityRepair.ORDER_REPAIR, building));
		// Down to 250 of 500 life, half its maximum.
		building.setLife(game, 250);
		player.setGold(100);
		player.setLumber(100);
		// Once the farm is damaged and the player can pay, the same repair order is accepted.
		assertTrue(worker.order(game, AbstractCAbilityRepair.ORDER_REPAIR, building));
		// Half the life back takes half the repair time, 5 s, and half of half the repair cost.
		run(game, 150);
		// 150 turns cover the walk and the 100 turns of repair, and life stops at the maximum.
		assertEquals(500, building.getLife(), 0.01f);
		// The share of each step adds up to whole coins, give or take one.
		assertEquals(80, player.getGold(), 1);
		// Half of half of goldRep 80 is 20, leaving 80 gold; of lumberRep 20 it is 5, leaving 95
		// lumber.
		assertEquals(95, player.getLumber(), 1);
		assertSame(worker.getStopBehavior(), worker.getCurrentBehavior());
	}

	@Test
	public void aHallTrainsAWorkerThatGoesToTheRallyPointAndResearches() {
		final CSimulation game = game();
		final CPlayer player = game.getPlayer(0);
		final CUnit hall = game.createUnitSimple(War3ID.fromString("htow"), 0, 300, 300, 0);
		final int worker = War3ID.fromString("hpea").getValue();
		player.setGold(100);
		// The rally point is set before training, so the new unit walks there.
		assertTrue(hall.order(game, CAbilityRally.ORDER_SET_RALLY, new AbilityPointTarget(300, 100)));
		// The training order id is the unit type's own value.
		assertTrue(hall.order(game, worker, null));
		// Paid when queued; a second one is more than the player has left.
		assertEquals(25, player.getGold());
		// The 25 gold left is less than the 75 a second worker costs, so nothing more is queued.
		assertFalse(hall.order(game, worker, null));
		// Two seconds of build time, then the worker walks to the rally point.
		run(game, 39);
		// 39 turns are one short of the 40 that 2 s take, so only the hall exists.
		assertEquals(1, game.getUnits().size());
		run(game, 20);
		final CUnit trained = game.getUnits().get(1);
		assertEquals(War3ID.fromString("hpea"), trained.getTypeId());
		// 20 turns at 13.5 cover up to 270 units, enough for the 200 to the rally point.
		assertEquals(100, trained.getY(), 0.001f);
		// The finished entry has left the queue.
		assertNull(hall.getBuildQueue()[0]);
		// The hall makes food for one worker: the next one waits for more.
		assertEquals(1, player.getFoodUsed());
		player.setGold(75);
		// Food used 1 already equals the hall's food made 1, so the second worker is paid and
		// queued but never appears.
		assertTrue(hall.order(game, worker, null));
		run(game, 60);
		assertEquals(2, game.getUnits().size());
		// Cancelling the waiting worker refunds all its 75 at TrainRefundRate 1.
		hall.order(game, CAbilityQueue.ORDER_CANCEL, null);
		assertEquals(75, player.getGold());
		// A research reaches its next level in its time, each level dearer and longer.
		final War3ID research = War3ID.fromString("Rhar");
		player.setGold(300);
		// Level 1 costs 100, leaving 200, and while it runs the same research is refused.
		assertTrue(hall.order(game, research.getValue(), null));
		assertFalse(hall.order(game, research.getValue(), null));
		// 1 s is 20 turns, done within 25.
		run(game, 25);
		assertEquals(1, player.getTechtreeUnlocked(research));
		assertTrue(hall.order(game, research.getValue(), null));
		// Level 2 costs 100 + 50 = 150, leaving 50.
		assertEquals(50, player.getGold());
		// It takes 2 s, 40 turns, done within 45.
		run(game, 45);
		assertEquals(2, player.getTechtreeUnlocked(research));
		// No level is left.
		assertFalse(hall.order(game, research.getValue(), null));
	}

	@Test
	public void aHallTurnsIntoAKeepAfterTheKeepsBuildTime() {
		final CSimulation game = game();
		final CPlayer player = game.getPlayer(0);
		final CUnit hall = game.createUnitSimple(War3ID.fromString("htow"), 0, 300, 300, 0);
		final int keep = War3ID.fromString("hkee").getValue();
		player.setGold(50);
		// The keep's goldcost of 50 is paid at once, leaving 0, and the hall starts upgrading.
		assertTrue(hall.order(game, keep, null));
		assertEquals(0, player.getGold());
		assertTrue(hall.isUpgrading());
		// Three seconds are some 60 steps.
		run(game, 55);
		// After 55 turns the 3 s (60 turns) are not yet up, so the type is unchanged.
		assertEquals(War3ID.fromString("htow"), hall.getTypeId());
		run(game, 10);
		assertEquals(War3ID.fromString("hkee"), hall.getTypeId());
		assertFalse(hall.isUpgrading());
		// The new type's HP of 2000 becomes the maximum life.
		assertEquals(2000, hall.getMaximumLife());
	}

	@Test
	public void aComputerPlayersNewPeonIsSentToTheNearestMine() {
		final CSimulation game = game();
		final CUnit worker = game.createUnitSimple(War3ID.fromString("hpea"), 0, 100, 100, 0);
		game.createUnitSimple(War3ID.fromString("ngol"), 0, 2000, 100, 0);
		// The far mine is created before the near one, so picking the nearest is not the same as
		// taking the first.
		final CUnit nearMine = game.createUnitSimple(War3ID.fromString("ngol"), 0, 600, 100, 0);
		// A user's peon is left alone.
		CComputerWorkers.onScriptUnitGiven(game, worker);
		// Player 0 still has its default controller, so the worker keeps its stop behavior.
		assertSame(worker.getStopBehavior(), worker.getCurrentBehavior());
		game.getPlayer(0).setController(CMapControl.COMPUTER);
		// Once player 0 is a computer, the same call orders a harvest of the mine 500 units away
		// rather than the one 1900 away.
		CComputerWorkers.onScriptUnitGiven(game, worker);
		assertEquals(CAbilityHarvest.ORDER_HARVEST, worker.getCurrentOrder().getOrderId());
		assertEquals(nearMine, worker.getFirstAbilityOfType(CAbilityHarvest.class).getLastHarvestTarget());
	}
}
