/*
 * Tests how units carry out orders on a real, open pathing grid, from plain moves and fights to
 * spells, transports, orders issued from a map script and group formations. game builds the map,
 * unit and ability rows and Misc guard values that every test shares. Each test creates its units,
 * gives orders through CUnit.order or another entry point, steps the world with run, and checks
 * positions, life and current behaviour. The timings rest on 20 turns to a second, so a speed of
 * 270 covers 13.5 a turn.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.badlogic.gdx.math.Vector2;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.CommonEnvironmentTest;
import com.normerel.zalsalix.parsers.jass.Jass2;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityCargoHold;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.neutral.CAbilityWayGate;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.nightelf.root.CAbilityRoot;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units.CBuffPossessionTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

public class OrderBehaviorsTest {
	private static final War3ID FOOTMAN = War3ID.fromString("hfoo");

	/** An open 64 by 32 cell map and a footman that looks 300 about it for enemies. */
	static CSimulation game() {
		// The buffer is a 16-byte header (four ASCII bytes, then the little-endian ints 0, 64 and
		// 32) followed by one byte per cell; all the cells are zero, which the doc comment calls
		// an open map.
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (64 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(64).putInt(32);
		// flip sets the buffer back to its start, so PathingGrid reads the header and cells from
		// the beginning.
		wpm.put(new byte[64 * 32]).flip();
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		// Footman stats: 420 life, 40 damage, a reach of 90, an attack every second, and an
		// acquire range of 300; the fight, follow and swarm checks below depend on these numbers.
		final String[] fields = { "HP", "420", "spd", "270", "collision", "16", "movetp", "foot", "weapsOn", "1",
				"dmgplus1", "40", "rangeN1", "90", "cool1", "1", "dmgpt1", "0.3", "acquire", "300", "sight", "800" };
		for (int i = 0; i < fields.length; i += 2) {
			footman.setField(fields[i], fields[i + 1]);
		}
		units.put("hfoo", footman);
		final Element wyvern = new Element("owyv", units);
		for (final String[] field : new String[][] { { "HP", "570" }, { "spd", "300" }, { "movetp", "fly" } }) {
			wyvern.setField(field[0], field[1]);
		}
		units.put("owyv", wyvern);
		final Element gate = new Element("nwgt", units);
		gate.setField("HP", "1000");
		gate.setField("collision", "48");
		units.put("nwgt", gate);
		// A transport of two and a hero with a swarm, that walk as the footman does, and their abilities.
		final DataTable abilities = new DataTable(null);
		final String[][] rows = { { "n0tr", "abilList", "A0hd,A0lo,A0dr" }, { "Udre", "abilList", "A0cs" },
				{ "A0hd", "code", "Achd", "DataA1", "2", "Rng1", "100", "Order", "unloadall" },
				{ "A0lo", "code", "Aloa", "Order", "load" }, { "A0dr", "code", "Adro" },
				{ "A0cs", "code", "AUcs", "DataA1", "75", "DataB1", "200", "DataC1", "800", "DataD1", "100", "Area1",
						"100", "Rng1", "700", "Missilespeed", "1000", "Order", "carrionswarm" } };
		for (final String[] row : rows) {
			// Ids starting with A are ability rows; any other row is a unit that first takes every
			// footman field, so it has 420 life and walks at 270, and then its own fields, such as
			// abilList, on top.
			final DataTable table = row[0].startsWith("A") ? abilities : units;
			final Element element = new Element(row[0], table);
			// The table check in the loop condition skips the footman copy for ability rows.
			for (int i = 0; (table == units) && (i < fields.length); i += 2) {
				element.setField(fields[i], fields[i + 1]);
			}
			for (int i = 1; i < row.length; i += 2) {
				element.setField(row[i], row[i + 1]);
			}
			table.put(row[0], element);
		}
		// A unit fights up to 600 from its post, and is sent back after 5 seconds of it past 1000.
		final Element misc = new Element("Misc", new DataTable(null));
		misc.setField("GuardDistance", "600");
		misc.setField("MaxGuardDistance", "1000");
		misc.setField("GuardReturnTime", "5");
		return new CSimulation(new War3MapConfig(2), units, abilities, new DataTable(null), misc,
				new PathingGrid(wpm, new float[] { 0, 0 }));
	}

	static void run(final CSimulation game, final int turns) {
		for (int i = 0; i < turns; i++) {
			game.update();
		}
	}

	@Test
	public void aPatrolWalksBackAndForthBetweenItsTwoPoints() {
		final CSimulation game = game();
		final CUnit footman = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		// A unit of its own player on the way is no enemy.
		game.createUnitSimple(FOOTMAN, 0, 300, 360, 0);
		assertTrue(footman.order(game, 851990, new AbilityPointTarget(505, 300)));
		// 405 at 13.5 a turn: there in 30 turns, back in 30 more (and a turn to turn round), and out again.
		run(game, 31);
		assertEquals(505, footman.getX(), 0.001f);
		run(game, 31);
		assertEquals(100, footman.getX(), 0.001f);
		// 15 turns out again put it past 250, and it still carries the patrol's order id.
		run(game, 15);
		assertTrue(footman.getX() > 250);
		assertEquals(851990, footman.getCurrentBehavior().getHighlightOrderId());
		// A new order ends the patrol for good.
		assertTrue(footman.order(game, 851986, new AbilityPointTarget(300, 500)));
		// From just past 250 on y 300 to (300,500) is about 200, well within 60 turns; with
		// nothing left to do, it ends on its stop behaviour.
		run(game, 60);
		assertEquals(500, footman.getY(), 0.001f);
		assertSame(footman.getStopBehavior(), footman.getCurrentBehavior());
	}

	@Test
	public void anAttackMoveStopsToFightAnEnemyOnTheWayThenWalksOn() {
		final CSimulation game = game();
		final CUnit footman = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		final CUnit enemy = game.createUnitSimple(FOOTMAN, 1, 700, 500, 0);
		// The line along y 300 passes 200 from the enemy, which comes within the acquire range of
		// 300 once x passes about 476 (the square root of 300² − 200² is about 224), near turn 28.
		assertTrue(footman.order(game, 851983, new AbilityPointTarget(1500, 300)));
		assertTrue(footman.getAttackMoveBehavior().isCurrentOrder());
		run(game, 40);
		// Within 300 of the enemy it turned to fight: it walks at it.
		assertSame(footman.getAttackBehavior(), footman.getMoveBehavior().getRangedBehavior());
		assertTrue(footman.getY() > 300);
		run(game, 400);
		assertTrue(enemy.isDead());
		// Then it went on to the point, and stands guard there.
		assertEquals(1500, footman.getX(), 0.001f);
		assertEquals(300, footman.getY(), 0.001f);
		assertSame(footman.getStopBehavior(), footman.getCurrentBehavior());
		assertFalse(footman.getAttackMoveBehavior().isCurrentOrder());
	}

	@Test
	public void aFollowerKeepsNearItsTargetUntilItDies() {
		final CSimulation game = game();
		final CUnit leader = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		final CUnit follower = game.createUnitSimple(FOOTMAN, 0, 100, 100, 0);
		// The follower starts 200 from the leader; on every turn of the leader's walk to
		// (1500,600) it must stay within 250.
		assertTrue(follower.order(game, 851986, leader));
		assertTrue(leader.order(game, 851986, new AbilityPointTarget(1500, 600)));
		for (int i = 0; i < 150; i++) {
			game.update();
			assertTrue(follower.distance(leader.getX(), leader.getY()) < 250);
		}
		assertEquals(1500, leader.getX(), 0.001f);
		assertSame(follower.getFollowBehavior(), follower.getCurrentBehavior());
		// Life set to 0 kills the leader; within two turns the follower drops the follow and
		// stops.
		leader.setLife(game, 0);
		run(game, 2);
		assertSame(follower.getStopBehavior(), follower.getCurrentBehavior());
		// On an enemy, the smart order attacks instead.
		final CUnit enemy = game.createUnitSimple(FOOTMAN, 1, follower.getX() + 300, follower.getY(), 0);
		assertTrue(follower.order(game, 851971, enemy));
		assertSame(follower.getAttackBehavior(), follower.getCurrentBehavior());
	}

	@Test
	public void aStunnedUnitDoesNothingUntilTheStunEndsThenGoesOn() {
		final CSimulation game = game();
		final CUnit footman = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		assertTrue(footman.order(game, 851986, new AbilityPointTarget(1000, 300)));
		run(game, 10);
		final float x = footman.getX();
		// The possession buff is the stun here; adding it replaces the current behaviour with one
		// whose highlight order id is 851973.
		final CBuffPossessionTarget stun = new CBuffPossessionTarget(game.getHandleIdAllocator().createId(),
				War3ID.fromString("BPos"), false, false);
		footman.add(game, stun);
		assertEquals(851973, footman.getCurrentBehavior().getHighlightOrderId());
		run(game, 40);
		// 40 stunned turns leave x where it was.
		assertEquals(x, footman.getX(), 0.001f);
		// An order given meanwhile waits too.
		footman.order(game, 851986, new AbilityPointTarget(x, 600));
		run(game, 20);
		// After 20 turns still stunned, y has not moved from 300.
		assertEquals(300, footman.getY(), 0.001f);
		footman.remove(game, stun);
		// Once the buff is removed, the 300 up to y 600 takes about 22 turns at 13.5, within the
		// 30 run; x stays the same because the newer order replaced the first.
		run(game, 30);
		assertEquals(600, footman.getY(), 0.001f);
		assertEquals(x, footman.getX(), 0.001f);
	}

	@Test
	public void aSpellOrderCastsItWhenItsManaIsAtHand() {
		final DataTable units = new DataTable(null);
		final String[][] rows = { { "ucou", "HP", "500", "spd", "270", "movetp", "foot", "manaN", "100", "abilList",
				"Adec" }, { "ucor", "HP", "250", "manaN", "100" }, { "ucom", "HP", "300" } };
		final DataTable abilities = new DataTable(null);
		final Element decouple = new Element("Adec", abilities);
		// The ability row names the ucor and ucom unit rows and costs 30 mana.
		for (final String[] field : new String[][] { { "code", "Adec" }, { "DataA1", "ucor" }, { "DataB1", "ucom" },
				{ "Cost1", "30" } }) {
			decouple.setField(field[0], field[1]);
		}
		abilities.put("Adec", decouple);
		for (final String[] fields : rows) {
			final Element row = new Element(fields[0], units);
			for (int i = 1; i < fields.length; i += 2) {
				row.setField(fields[i], fields[i + 1]);
			}
			units.put(fields[0], row);
		}
		final CSimulation game = new CSimulation(new War3MapConfig(2), units, abilities, new DataTable(null),
				new Element("Misc", new DataTable(null)));
		final CUnit caster = game.createUnitSimple(War3ID.fromString("ucou"), 0, 100, 300, 0);
		caster.setMana(20);
		// 20 mana is below the cost of 30, so the order is refused.
		assertFalse(caster.order(game, 852509, null));
		caster.setMana(60);
		// The cast begins in the turn of the order: the caster is gone, a rider with its share of
		// mana left stands in its place.
		assertTrue(caster.order(game, 852509, null));
		assertTrue(caster.isRemovedFromGame());
		assertEquals(2, game.getUnits().size());
		// The caster is gone and two units remain; the first of them holds 60 less the 30 cost,
		// which is 30 mana.
		assertEquals(30, game.getUnits().get(0).getMana(), 0.001f);
	}

	@Test
	public void aFlyerOrderedToAWayGateGoesThroughIt() {
		final CSimulation game = game();
		final CUnit gate = game.createUnitSimple(War3ID.fromString("nwgt"), 0, 600, 300, 0);
		final CAbilityWayGate wayGate = new CAbilityWayGate(game.getHandleIdAllocator().createId(),
				War3ID.fromString("Awrp"), War3ID.fromString("Awrp"));
		gate.add(game, wayGate);
		final CUnit wyvern = game.createUnitSimple(War3ID.fromString("owyv"), 0, 100, 300, 0);
		// Leading nowhere, the gate is only walked to.
		assertTrue(wyvern.order(game, 851986, gate));
		assertSame(wyvern.getFollowBehavior(), wyvern.getCurrentBehavior());
		// With a destination set, the same order sends the wyvern through: the gate is 500 away,
		// at 15 a turn for a speed of 300, so it arrives well inside 40 turns, comes out at the
		// destination and stops.
		wayGate.setDestination(new Vector2(1800, 900));
		assertTrue(wyvern.order(game, 851986, gate));
		run(game, 40);
		assertEquals(1800, wyvern.getX(), 0.001f);
		assertEquals(900, wyvern.getY(), 0.001f);
		assertSame(wyvern.getStopBehavior(), wyvern.getCurrentBehavior());
	}

	@Test
	public void aRootedUnitMovesOnlyOnceUprooted() {
		final CSimulation game = game();
		final CUnit ancient = game.createUnitSimple(FOOTMAN, 0, 100, 300, 0);
		final CAbilityRoot root = new CAbilityRoot(game.getHandleIdAllocator().createId(), War3ID.fromString("Aro1"),
				War3ID.fromString("Aro1"));
		ancient.add(game, root);
		// The point order takes it the 200 to (300,300), about 15 turns, and it has rooted within
		// the 20 turns run.
		assertTrue(ancient.order(game, 852164, new AbilityPointTarget(300, 300)));
		run(game, 20);
		assertTrue(root.isRooted());
		assertEquals(300, ancient.getX(), 0.001f);
		// Rooted, it turns down a move and strikes only what is in reach.
		assertFalse(ancient.order(game, 851986, new AbilityPointTarget(600, 300)));
		// This order ends the rooting; two turns later the move is accepted, and the 300 to x 600
		// takes about 22 turns.
		assertTrue(ancient.order(game, 852166, null));
		run(game, 2);
		assertTrue(ancient.order(game, 851986, new AbilityPointTarget(600, 300)));
		run(game, 30);
		assertEquals(600, ancient.getX(), 0.001f);
	}

	@Test
	public void aSwarmHurtsTheEnemiesOnItsWayUpToItsMaximum() {
		final CSimulation game = game();
		final CUnit dreadlord = game.createUnitSimple(War3ID.fromString("Udre"), 0, 100, 300, 0);
		// Three enemies lie within 20 of the line y 300 ahead of the dreadlord, the fourth is 400
		// off that line, and the friend stands on it at x 400.
		final CUnit[] enemies = { game.createUnitSimple(FOOTMAN, 1, 300, 300, 0),
				game.createUnitSimple(FOOTMAN, 1, 500, 320, 0), game.createUnitSimple(FOOTMAN, 1, 700, 280, 0),
				game.createUnitSimple(FOOTMAN, 1, 500, 700, 0) };
		final CUnit friend = game.createUnitSimple(FOOTMAN, 0, 400, 300, 0);
		// The point gives the swarm its direction along y 300; the row gives 75 to each target and
		// 200 in all.
		assertTrue(dreadlord.order(game, 852218, new AbilityPointTarget(300, 300)));
		// Paused, the units standing about fight none of the others meanwhile, and the dreadlord, once
		// its swarm is off, holds its place, out of reach.
		for (final CUnit unit : game.getUnits()) {
			unit.setPaused(unit != dreadlord);
		}
		run(game, 5);
		assertTrue(dreadlord.order(game, 851993, null));
		run(game, 95);
		// 75 each, 200 in all: the third on the line gets what is left; off the line, and friends, none.
		assertEquals(420 - 75, enemies[0].getLife(), 0.001f);
		assertEquals(420 - 75, enemies[1].getLife(), 0.001f);
		// The third gets what remains after 75 twice: 200 − 150 = 50.
		assertEquals(420 - 50, enemies[2].getLife(), 0.001f);
		assertEquals(420, enemies[3].getLife(), 0.001f);
		assertEquals(420, friend.getLife(), 0.001f);
	}

	@Test
	public void unitsBoardATransportRideInItAndComeOutWhereItUnloads() {
		final CSimulation game = game();
		// n0tr takes the footman fields plus the three abilities of its row; getCargoData returns
		// the hold that the loading and unloading fill and empty.
		final CUnit transport = game.createUnitSimple(War3ID.fromString("n0tr"), 0, 100, 300, 0);
		final CAbilityCargoHold hold = transport.getCargoData();
		final CUnit walker = game.createUnitSimple(FOOTMAN, 0, 600, 300, 0);
		final CUnit fetched = game.createUnitSimple(FOOTMAN, 0, 100, 900, 0);
		// One walks in by itself; the transport and the other go to meet each other.
		assertTrue(walker.order(game, 851971, transport));
		assertTrue(transport.order(game, 852046, fetched));
		// Ordering the transport at a unit also gives that unit an order of its own, checked here
		// by its id.
		assertEquals(852043, fetched.getCurrentOrder().getOrderId());
		// The other waits for the transport, which is near enough.
		run(game, 80);
		assertTrue(hold.contains(walker) && hold.contains(fetched));
		assertTrue(walker.isHidden() && fetched.isLoaded());
		// The transport has gone toward the fetched unit at y 900 instead of staying at 300.
		assertTrue(transport.getY() > 320);
		// Unloaded at a point, a unit a turn.
		assertTrue(transport.order(game, 852048, new AbilityPointTarget(transport.getX(), 100)));
		run(game, 80);
		assertTrue(hold.isEmpty());
		assertFalse(walker.isHidden() || fetched.isLoaded());
		// Each comes out at the nearest free spot to the transport's place, beside any out before it.
		for (final CUnit out : new CUnit[] { walker, fetched }) {
			// Each unit comes out within 96 of the transport, and the two are at least 16 apart,
			// so neither lands on the other.
			assertTrue(StrictMath.hypot(out.getX() - transport.getX(), out.getY() - transport.getY()) < 96);
		}
		assertTrue(StrictMath.hypot(walker.getX() - fetched.getX(), walker.getY() - fetched.getY()) >= 16);
	}

	/** A map script orders the transport and the hero by the names that their abilities' rows give. */
	@Test
	public void aScriptLoadsUnloadsAndCastsTheSwarmByTheOrdersNames() throws IOException {
		// The script drives this same simulation through the viewer, so its units appear in
		// game.getUnits in creation order: dreadlord at 0, transport at 1, the enemy footman at 2,
		// and the footman to load at 3, which is created as an argument before the order is
		// issued.
		final CSimulation game = game();
		final War3MapViewer viewer = new War3MapViewer(new War3MapConfig(2));
		viewer.simulation = game;
		final JassProgram program = new JassProgram();
		// Only the types and natives that the script uses are declared before the common
		// environment is set up on the program.
		CommonEnvironmentTest.parse(program, "common.j", "type agent extends handle", "type widget extends agent",
				"type unit extends widget", "type player extends agent", "type ability extends agent",
				"type buff extends ability", "native Player takes integer number returns player",
				"native CreateUnit takes player id, integer unitid, real x, real y, real face returns unit",
				"native IssuePointOrder takes unit whichUnit, string order, real x, real y returns boolean",
				"native IssueTargetOrder takes unit whichUnit, string order, widget targetWidget returns boolean");
		// Built for its effect on the program; the object itself is not kept.
		new Jass2.CommonEnvironment(program, null, viewer, new String[0], null);
		// udg_ok ands together the result of every order, so a single refused order leaves it
		// false at the end.
		CommonEnvironmentTest.parse(program, "war3map.j", "globals", "    unit udg_t = null",
				"    boolean udg_ok = false", "endglobals", "function main takes nothing returns nothing",
				"    local unit dreadlord = CreateUnit(Player(0), 'Udre', 100, 800, 0)",
				"    set udg_t = CreateUnit(Player(0), 'n0tr', 100, 300, 0)",
				"    call CreateUnit(Player(1), 'hfoo', 600, 800, 0)",
				"    set udg_ok = IssueTargetOrder(udg_t, \"load\", CreateUnit(Player(0), 'hfoo', 100, 500, 0))",
				"    set udg_ok = udg_ok and IssuePointOrder(dreadlord, \"carrionswarm\", 600, 800)", "endfunction",
				"function Out takes nothing returns nothing",
				"    set udg_ok = udg_ok and IssuePointOrder(udg_t, \"unloadall\", 100, 100)", "endfunction");
		final GlobalScope scope = program.getGlobalScope();
		// main runs to its end straight away; its orders play out over the updates that follow.
		scope.runThreadUntilCompletion(
				scope.createThread(scope.getUserFunctionInstructionPtr("main"), TriggerExecutionScope.EMPTY));
		final CAbilityCargoHold hold = game.getUnits().get(1).getCargoData();
		run(game, 40);
		// The swarm cast from (100,800) toward (600,800) hits the enemy standing there for 75.
		assertEquals(420 - 75, game.getUnits().get(2).getLife(), 0.001f);
		assertTrue(hold.contains(game.getUnits().get(3)));
		scope.runThreadUntilCompletion(
				scope.createThread(scope.getUserFunctionInstructionPtr("Out"), TriggerExecutionScope.EMPTY));
		run(game, 40);
		// Reads udg_ok by its global id through the boolean visitor, to confirm that all three
		// orders were accepted.
		assertTrue(hold.isEmpty() && scope.getGlobalById(scope.getGlobalIds().get("udg_ok"))
				.visit(BooleanJassValueVisitor.getInstance()));
	}

	@Test
	public void aGroupMovesInFormationWithoutPilingUp() {
		final CSimulation game = game();
		final java.util.List<CUnit> group = new java.util.ArrayList<>();
		// Four footmen in a row along y 300, 40 apart, at x 100, 140, 180 and 220.
		for (int i = 0; i < 4; i++) {
			group.add(game.createUnitSimple(FOOTMAN, 0, 100 + (i * 40), 300, 0));
		}
		// CGroupMove.order gives each unit its own slot through the callback, which here issues a
		// plain move to that slot's point.
		assertTrue(CGroupMove.order(game, group, 851986, 1000, 500,
				(unit, x, y) -> unit.order(game, 851986, new AbilityPointTarget(x, y))));
		run(game, 100);
		// A 2 by 2 block around the point, 48 apart; the left units of the line take the left slots.
		final float[][] slots = { { 976, 476 }, { 976, 524 }, { 1024, 476 }, { 1024, 524 } };
		// Units 0 and 1, the leftmost, end at x 976 and units 2 and 3 at 1024; in each column the
		// lower y comes first.
		for (int i = 0; i < 4; i++) {
			assertEquals(slots[i][0], group.get(i).getX(), 0.001f);
			assertEquals(slots[i][1], group.get(i).getY(), 0.001f);
		}
	}
}
