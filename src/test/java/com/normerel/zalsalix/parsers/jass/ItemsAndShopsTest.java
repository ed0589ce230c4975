/*
 * Builds a simulation from small hand-made data tables and a blank pathing map, registers the game
 * natives against a minimal common.j, and runs war3map.j functions that act on items. It then
 * checks the units, the items and the players' gold. Each test makes its own viewer, simulation
 * and program. Script functions run to completion through run(), and the simulation is then
 * advanced with update(), so that orders that take time, such as walking to a drop point or
 * casting an item's ability, can finish. Handles and values the script set are read back from its
 * globals.
 */
package com.normerel.zalsalix.parsers.jass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

/**
 * A map script makes two items, gives one to a hero and has it drop the other at a point, and
 * stocks a shop that sells to the hero of a player with the gold and refuses one without it.
 */
public class ItemsAndShopsTest {
	/**
	 * Adds an element whose fields come as name and value pairs; an odd number of strings throws
	 * when the last name looks for its value.
	 */
	private static void row(final DataTable table, final String id, final String... fields) {
		final Element element = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			element.setField(fields[i], fields[i + 1]);
		}
		table.put(id, element);
	}

	@Test
	public void scriptGivesAndDropsItemsAndAShopSellsOnlyToAPlayerWhoCanPay() throws IOException {
		final DataTable units = new DataTable(null);
		row(units, "Hpal", "HP", "500", "spd", "270", "collision", "16", "movetp", "foot", "abilList", "AInv");
		row(units, "ngme", "HP", "500", "isbldg", "1");
		final DataTable abilities = new DataTable(null);
		row(abilities, "AInv", "code", "AInv", "DataA1", "6");
		final DataTable items = new DataTable(null);
		// The potion phea costs 150 gold, and the stone ratc has neither a cost nor abilities.
		row(items, "phea", "HP", "75", "goldcost", "150");
		row(items, "ratc", "HP", "75");
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		final War3MapViewer viewer = new War3MapViewer(config);
		// A 32 by 32 cell map, all walkable.
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (32 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		// Writes a header of four magic bytes, a zero int and a width and height of 32, then
		// rewinds with position(0) so PathingGrid reads the header first.
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(32).putInt(32).position(0);
		// No Misc fields are set in this test.
		final CSimulation game = new CSimulation(config, units, abilities, items,
				new Element("Misc", new DataTable(null)), new PathingGrid(wpm, new float[] { 0, 0 }));
		viewer.simulation = game;
		final JassProgram program = new JassProgram();
		// Declares only the types and natives this script calls. The file is parsed before the
		// environment is built and before war3map.j.
		CommonEnvironmentTest.parse(program, "common.j", "type agent extends handle", "type widget extends agent",
				"type unit extends widget", "type item extends widget", "type player extends agent",
				"type playerstate extends handle", "type ability extends agent", "type buff extends ability",
				"constant native ConvertPlayerState takes integer i returns playerstate",
				"native Player takes integer number returns player",
				"native SetPlayerState takes player whichPlayer, playerstate whichPlayerState, integer value returns nothing",
				"native CreateUnit takes player id, integer unitid, real x, real y, real face returns unit",
				"native CreateItem takes integer itemid, real x, real y returns item",
				"native UnitAddItem takes unit whichUnit, item whichItem returns boolean",
				"native UnitDropItemPoint takes unit whichUnit, item whichItem, real x, real y returns boolean",
				"native AddItemToStock takes unit whichUnit, integer itemId, integer currentStock, integer stockMax returns nothing",
				"native IssueNeutralTargetOrderById takes player forWhichPlayer, unit neutralStructure, integer unitId, widget target returns boolean");
		new Jass2.CommonEnvironment(program, null, viewer, new String[0], null);
		// udg_refused starts true and udg_sold starts false, the opposite of what is expected, so
		// each assertion shows that the native's return value was stored. The shop belongs to the
		// last player slot, not to either buyer, and holds one potion; player 0 gets 200 gold and
		// player 1 gets 100.
		CommonEnvironmentTest.parse(program, "war3map.j", "globals", "    unit udg_hero = null",
				"    unit udg_poor = null", "    unit udg_shop = null", "    item udg_kept = null",
				"    item udg_dropped = null", "    boolean udg_refused = true", "    boolean udg_sold = false",
				"endglobals", "function main takes nothing returns nothing",
				"    set udg_hero = CreateUnit(Player(0), 'Hpal', 200, 200, 0)",
				"    set udg_poor = CreateUnit(Player(1), 'Hpal', 200, 400, 0)",
				"    set udg_kept = CreateItem('ratc', 200, 200)", "    set udg_dropped = CreateItem('ratc', 200, 200)",
				"    call UnitAddItem(udg_hero, udg_kept)", "    call UnitAddItem(udg_hero, udg_dropped)",
				"    call UnitDropItemPoint(udg_hero, udg_dropped, 500, 200)", "endfunction",
				"function Shop takes nothing returns nothing",
				"    set udg_shop = CreateUnit(Player(" + (ZalsalixConstants.MAX_PLAYERS - 1) + "), 'ngme', 300, 300, 0)",
				"    call AddItemToStock(udg_shop, 'phea', 1, 1)",
				"    call SetPlayerState(Player(0), ConvertPlayerState(1), 200)",
				"    call SetPlayerState(Player(1), ConvertPlayerState(1), 100)",
				"    set udg_refused = IssueNeutralTargetOrderById(Player(1), udg_shop, 'phea', udg_poor)",
				"    set udg_sold = IssueNeutralTargetOrderById(Player(0), udg_shop, 'phea', udg_hero)", "endfunction");
		final GlobalScope scope = program.getGlobalScope();
		// main gives the hero both items and orders the second one dropped at (500, 200), 300 from
		// where the hero stands. The drop itself only happens as the simulation steps.
		run(scope, "main");
		final CUnit hero = object(scope, "udg_hero");
		final CItem kept = object(scope, "udg_kept");
		final CItem dropped = object(scope, "udg_dropped");
		// The hero walks to the point and leaves the second item there; it keeps the first.
		for (int i = 0; i < 40; i++) {
			game.update();
		}
		// The kept item stays in slot 0 and slot 1 empties once the dropped item leaves. A dropped
		// item has no containing unit and lies at the ordered point.
		assertEquals(kept, hero.getInventoryData().getItemInSlot(0));
		assertNull(hero.getInventoryData().getItemInSlot(1));
		assertNull(dropped.getContainedUnit());
		assertEquals(500, dropped.getX(), 0.01f);
		assertEquals(200, dropped.getY(), 0.01f);

		// Shop makes both purchases inside the script call, so their results are checked without
		// stepping the simulation.
		run(scope, "Shop");
		final CUnit poor = object(scope, "udg_poor");
		// The player without the gold gets nothing and keeps its gold.
		assertEquals(false, scope.getGlobalById(scope.getGlobalIds().get("udg_refused"))
				.visit(BooleanJassValueVisitor.getInstance()));
		assertNull(poor.getInventoryData().getItemInSlot(0));
		// Player 1's 100 gold is below the 150 the potion costs, so the gold is unchanged.
		assertEquals(100, game.getPlayer(1).getGold());
		// The other pays, and the potion goes into its hero's bag.
		assertEquals(true, scope.getGlobalById(scope.getGlobalIds().get("udg_sold"))
				.visit(BooleanJassValueVisitor.getInstance()));
		// Slot 1 is free again after the drop, so the bought potion lands there, and 200 minus 150
		// leaves player 0 with 50.
		assertEquals(War3ID.fromString("phea"), hero.getInventoryData().getItemInSlot(1).getTypeId());
		assertEquals(50, game.getPlayer(0).getGold());
	}

	/**
	 * A script uses the items of a hero: one cast without a target spends a charge each use and
	 * goes with its last, one cast at a unit strikes it, and an item without a usable ability is not
	 * used.
	 */
	@Test
	public void scriptUsesItemsWhoseAbilitiesActAndSpendTheirCharges() throws IOException {
		final DataTable units = new DataTable(null);
		// Sight 800 lets the hero see the foe 100 away once it has looked around.
		row(units, "Hpal", "HP", "500", "sight", "800", "collision", "16", "abilList", "AInv");
		final DataTable abilities = new DataTable(null);
		row(abilities, "AInv", "code", "AInv", "DataA1", "6");
		// AIfk uses the AEfk code with DataA1 40 and Area1 300, and AIfd uses ANfd with DataC1 100
		// and range 600. Starting from the foe's 500 life, two knife uses give 460 and then 420,
		// and the finger gives 320.
		row(abilities, "AIfk", "code", "AEfk", "DataA1", "40", "Area1", "300");
		row(abilities, "AIfd", "code", "ANfd", "DataC1", "100", "Rng1", "600");
		final DataTable items = new DataTable(null);
		// fank has 2 uses and is perishable, so its second use removes it. fdea has 3 uses and is
		// not perishable, and ratc lists no ability, so using it fails.
		row(items, "fank", "HP", "75", "abilList", "AIfk", "uses", "2", "perishable", "1", "usable", "1");
		row(items, "fdea", "HP", "75", "abilList", "AIfd", "uses", "3", "usable", "1");
		row(items, "ratc", "HP", "75");
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		final War3MapViewer viewer = new War3MapViewer(config);
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (32 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(32).putInt(32).position(0);
		final CSimulation game = new CSimulation(config, units, abilities, items,
				new Element("Misc", new DataTable(null)), new PathingGrid(wpm, new float[] { 0, 0 }));
		viewer.simulation = game;
		final JassProgram program = new JassProgram();
		CommonEnvironmentTest.parse(program, "common.j", "type agent extends handle", "type widget extends agent",
				"type unit extends widget", "type item extends widget", "type player extends agent",
				"type ability extends agent", "type buff extends ability",
				"native Player takes integer number returns player",
				"native CreateUnit takes player id, integer unitid, real x, real y, real face returns unit",
				"native CreateItem takes integer itemid, real x, real y returns item",
				"native UnitAddItem takes unit whichUnit, item whichItem returns boolean",
				"native OrderId takes string orderIdString returns integer",
				"native UnitUseItem takes unit whichUnit, item whichItem returns boolean",
				"native UnitUseItemTarget takes unit whichUnit, item whichItem, widget target returns boolean");
		new Jass2.CommonEnvironment(program, null, viewer, new String[0], null);
		// Items are added in the order knives, finger, stone, so the knives take slot 0, which the
		// test expects to be empty once they are used up.
		CommonEnvironmentTest.parse(program, "war3map.j", "globals", "    unit udg_hero = null",
				"    unit udg_foe = null", "    item udg_knives = null", "    item udg_finger = null",
				"    item udg_stone = null", "    integer udg_order = 0", "    boolean udg_used = false", "endglobals",
				"function main takes nothing returns nothing", "    set udg_order = OrderId(\"itemuse00\")",
				"    set udg_hero = CreateUnit(Player(0), 'Hpal', 200, 200, 0)",
				"    set udg_foe = CreateUnit(Player(1), 'Hpal', 300, 200, 0)",
				"    set udg_knives = CreateItem('fank', 200, 200)", "    set udg_finger = CreateItem('fdea', 200, 200)",
				"    set udg_stone = CreateItem('ratc', 200, 200)", "    call UnitAddItem(udg_hero, udg_knives)",
				"    call UnitAddItem(udg_hero, udg_finger)", "    call UnitAddItem(udg_hero, udg_stone)", "endfunction",
				"function Knives takes nothing returns nothing", "    set udg_used = UnitUseItem(udg_hero, udg_knives)",
				"endfunction", "function Finger takes nothing returns nothing",
				"    set udg_used = UnitUseItemTarget(udg_hero, udg_finger, udg_foe)", "endfunction",
				"function Stone takes nothing returns nothing", "    set udg_used = UnitUseItem(udg_hero, udg_stone)",
				"endfunction");
		final GlobalScope scope = program.getGlobalScope();
		run(scope, "main");
		// Checks that OrderId maps the string itemuse00 to 852008.
		assertEquals(852008, (int) scope.getGlobalById(scope.getGlobalIds().get("udg_order"))
				.visit(IntegerJassValueVisitor.getInstance()));
		final CUnit hero = object(scope, "udg_hero");
		final CUnit foe = object(scope, "udg_foe");
		final CItem knives = object(scope, "udg_knives");
		final CItem finger = object(scope, "udg_finger");
		// The hero looks about first, which lets it see the foe.
		step(game);
		// The knives strike the foe near the hero and spend a charge; at the last, the item goes.
		useAndStep(scope, game, "Knives", true);
		assertEquals(460, foe.getLife(), 0.01f);
		// One of the two uses is spent, so one charge remains.
		assertEquals(1, knives.getCharges());
		useAndStep(scope, game, "Knives", true);
		assertEquals(420, foe.getLife(), 0.01f);
		// The second use spends the last charge of a perishable item, so the item is removed and
		// its slot cleared.
		assertTrue(knives.isRemoved());
		assertNull(hero.getInventoryData().getItemInSlot(0));
		// The finger strikes the unit it is used on.
		useAndStep(scope, game, "Finger", true);
		assertEquals(320, foe.getLife(), 0.01f);
		// Three charges less the one spent leaves two, and the finger stays in the bag.
		assertEquals(2, finger.getCharges());
		// An item without an ability to use is not used.
		useAndStep(scope, game, "Stone", false);
		// The foe's life is still 320, so nothing was cast.
		assertEquals(320, foe.getLife(), 0.01f);
	}

	/**
	 * Runs one use function and checks the boolean it stored in udg_used before any stepping, then
	 * gives the cast ten updates to act.
	 */
	private static void useAndStep(final GlobalScope scope, final CSimulation game, final String function,
			final boolean used) {
		run(scope, function);
		assertEquals(used, scope.getGlobalById(scope.getGlobalIds().get("udg_used"))
				.visit(BooleanJassValueVisitor.getInstance()));
		step(game);
	}

	/**
	 * Ten updates per call; the life and charge checks after each use expect its effect to have
	 * landed within them.
	 */
	private static void step(final CSimulation game) {
		for (int i = 0; i < 10; i++) {
			game.update();
		}
	}

	/**
	 * Reads a handle global as its Java object, with T taken from the caller's target type. The
	 * cast is unchecked, so a wrong type fails with ClassCastException where the result is
	 * assigned.
	 */
	private static <T> T object(final GlobalScope scope, final String name) {
		return scope.getGlobalById(scope.getGlobalIds().get(name)).visit(ObjectJassValueVisitor.getInstance());
	}

	/**
	 * Runs the named script function to completion on a new thread with the empty trigger
	 * execution scope.
	 */
	private static void run(final GlobalScope scope, final String function) {
		scope.runThreadUntilCompletion(
				scope.createThread(scope.getUserFunctionInstructionPtr(function), TriggerExecutionScope.EMPTY));
	}
}
